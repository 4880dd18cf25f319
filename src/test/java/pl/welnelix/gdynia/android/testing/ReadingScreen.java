/*
 * Static helpers around the application graph and the main looper. openTestFolio edits two content
 * files in the server's directory and starts LibraryActivity from the launch intent. It polls
 * sign-in and library updates with waitFor, runs a FolioDownload on the BackgroundExecutor, and
 * builds FolioActivity from the intent the open controller started. The touch helpers find a
 * view's centre on screen, dispatch MotionEvents to the activity and run the looper after each
 * event. They then advance the looper's clock 400 ms so delayed gesture callbacks fire.
 */
package pl.welnelix.gdynia.android.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Test support: brings a folio to the reading screen the way a reader does. The app starts from
 * the launcher, signs in with the test account, updates its library from the servers' stand-in,
 * downloads the folio and opens it in FolioActivity from the library. Also waits with the main
 * looper running and taps or drags on the screen through the activity.
 */
public final class ReadingScreen {

    /**
     * Upper bound for each waitFor.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    private ReadingScreen() {}

    /**
     * Looks up in the current application's graph, so each test's application start gets its own
     * instances.
     */
    public static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /** Runs the main looper, its clock following the wall clock, until the condition holds. */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            T value = condition.call();
            // Done when the value is not null and not Boolean.FALSE, so both true/false conditions
            // and conditions that find an object work: for example, model.signIn returning false
            // keeps the wait going.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Sleeping 10 ms of real time, then advancing the looper's clock by 10 ms, keeps the
            // two clocks in step, so delayed posts run close to when they would on a device.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Installs the stand-in's test folio and opens it; returns the reading screen. With no
     * account the app reads no entitlements, so the server's copy of the folio is made free; its
     * PDF article, portrait only in a folio read in both orientations (which FolioParse refuses),
     * is made to read in both.
     */
    public static ActivityController<FolioActivity> openTestFolio(StandInServerRule server) throws Exception {
        // Made before the app starts, so its first requests already see the changed files.
        edit(server, "testfolio/folio.properties", "isFree=false", "isFree=true");
        edit(server, "testfolio/articles/pdfpage/Folio.xml", "orientation=\"portrait\"", "orientation=\"always\"");

        // The device's shared storage, where folios are kept, is mounted and has room.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks, all free and available, for the root path.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Built from the launcher's intent, so the activity starts as it would from the home
        // screen.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class, launch).setup();
        final LibraryModel model = get(LibraryModel.class);

        // Retried until signIn returns true; a false return keeps polling.
        waitFor("the sign-in to start", () -> model.signIn(StandInServerRule.EMAIL, StandInServerRule.PASSWORD));
        // Each miss calls model.update() and returns null, so the library is updated again until
        // the paid folio is listed and can be downloaded.
        final Folio folio = waitFor("the test folio in the library", () -> {
            Folio f = model.getFolios().get(StandInServerRule.PAID_FOLIO_ID);
            if (f != null && f.canDownload()) {
                return f;
            }
            model.update();
            return null;
        });

        final FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
        // Runs on the app's BackgroundExecutor; waitFor polls isDone while running the main
        // looper.
        download.start(get(BackgroundExecutor.class));
        waitFor("the download", () -> download.isDone());
        // isViewable is the success check; on failure the message carries the download's
        // throwable.
        assertTrue("download failed: " + download.getThrowable(), folio.isViewable());

        get(FolioOpenController.class).openFolio(folio);
        // Robolectric records the intent that openFolio started instead of launching it, so the
        // intent is taken here and FolioActivity is built from it.
        Intent open = shadowOf(library.get()).getNextStartedActivity();
        assertNotNull(open);
        return Robolectric.buildActivity(FolioActivity.class, open).setup();
    }

    /**
     * At a test's end: lets go of the database helper that ORMLite's OpenHelperManager keeps for
     * the whole process, so the next test's application opens its own database, not this one.
     */
    public static void releaseDatabase() {
        // Releases once, unlike FreshDatabaseRule.reset, which releases until no helper is held.
        OpenHelperManager.releaseHelper();
    }

    /** Changes the server's copy of a content file. */
    public static void edit(StandInServerRule server, String path, String from, String to) throws Exception {
        File file = new File(server.getContentDir(), path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails when the text is absent, so a changed content file is reported instead of silently
        // left unedited; every occurrence is then replaced.
        assertTrue(path + " holds " + from, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the overlay view of the given id to be on the screen. */
    public static <T extends View> T overlay(final Activity activity, final String id, final Class<T> type) throws Exception {
        // The tree is searched again on each poll, since an overlay may be added or shown later.
        return waitFor("overlay " + id, () -> find(activity.getWindow().getDecorView(), id, type));
    }

    private static <T extends View> T find(View view, String id, Class<T> type) {
        // A match must be of the requested type, an IOverlayView, shown on screen, and have an
        // overlay data id equal to id; the first match in depth-first order wins.
        if (type.isInstance(view) && view instanceof IOverlayView && view.isShown()
                && id.equals(((IOverlayView) view).getData().id)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap at the middle of the view, then the double-tap wait. */
    public static void tap(Activity activity, View view) {
        int[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        send(activity, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        send(activity, down + 50, MotionEvent.ACTION_UP, at[0], at[1]);
        // 400 ms is longer than Android's double-tap timeout, so the tap is reported as a single
        // tap rather than held for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A finger's drag from the middle of the view by dx, dy in steps. */
    public static void drag(Activity activity, View view, int dx, int dy) {
        int[] at = centre(view);
        long time = SystemClock.uptimeMillis();
        send(activity, time, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Ten moves 20 ms apart, each a tenth further along: with dx = 100, step 3 is at +30.
        // Integer division rounds toward zero.
        for (int step = 1; step <= 10; step++) {
            time += 20;
            send(activity, time, MotionEvent.ACTION_MOVE, at[0] + dx * step / 10, at[1] + dy * step / 10);
        }
        // The up lands on the full offset, 20 ms after the last move.
        send(activity, time + 20, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * getLocationOnScreen gives the top-left corner; adding half the width and height gives the
     * middle, so a 200x100 view at (10, 40) gives (110, 90).
     */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        at[0] += view.getWidth() / 2;
        at[1] += view.getHeight() / 2;
        return at;
    }

    private static void send(Activity activity, long time, int action, float x, float y) {
        // Down time and event time are both set to time, with no modifier keys. The event is
        // recycled after dispatch, and the looper then runs so work posted by the touch is done
        // before the next event.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
