/*
 * Taps a button repeatedly and checks which of a multi-state overlay's children is visible after
 * each tap. shownState turns "which child is visible" into a single index, and the test waits on
 * that index after each tap. Each wait has a time limit, so a tap that never steps the overlay
 * fails the test instead of hanging it.
 */
package pl.welnelix.gdynia.android.folioview;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.welnelix.gdynia.android.content.overlays.MultiStateOverlayView;

/**
 * A multi-state overlay on the reading screen, stepped by a button's tap binding
 * (&lt;nextState target="slides" stopAtEnd="true"/&gt;): the binding service runs the action on
 * the overlay, which shows one state view at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class MultiStateOverlayActionTest {

    /**
     * Returns the index of the only visible child, or -1 if none is visible; a second visible
     * child fails the assertion inside the loop.
     */
    private static int shownState(MultiStateOverlayView overlay) {
        int shown = -1;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals("one state at a time", -1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void eachTapOfTheButtonStepsToTheNextStateAndStopsAtTheEnd() throws Exception {
        ReadingScreen screen = ReadingScreen.open("states");
        final MultiStateOverlayView overlay = screen.find(MultiStateOverlayView.class).get(0);
        // The overlay starts on its first state before any tap.
        assertEquals(0, shownState(overlay));

        // The same button position is tapped for each expected state; the lambda captures the loop
        // variable, which is why it is final.
        for (final int expected : new int[] { 1, 2 }) {
            screen.tap(450, 450);
            screen.idleUntil(() -> shownState(overlay) == expected);
        }
        // At the last state a further tap leaves it there.
        screen.tap(450, 450);
        // For 300 ms of real time the overlay must stay on state 2 after the extra tap, checked
        // before every 16 ms step and once more at the end.
        screen.idleWhile(() -> shownState(overlay) == 2, 300);
    }
}
