/*
 * Polls a condition from the test thread. Before each check it runs the main looper, so callbacks
 * the app's threads posted can change state. It sleeps 5 ms between checks until the condition
 * holds or 20 seconds pass.
 */
package pl.welnelix.gdynia.android.testing;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for work the app runs on its own threads: runs what they posted to the main looper and
 * checks the condition again every few milliseconds, up to a deadline.
 */
public final class Await {

    private static final long TIMEOUT_MILLIS = 20000;

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // The condition was checked just before this, after the looper last ran; fail
                // throws, which ends the loop.
                fail("Timed out waiting for: " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
