/*
 * Test driver for the reading screen: it opens one test article in FolioActivity and then feeds it
 * touches and frames the way a device would. open builds the activity and takes the folio's first
 * article from FolioViewModel. tap, drag and pinch turn a gesture into MotionEvents with a shared
 * down time and move the main looper's clock between them. idle draws a frame after each 16 ms
 * step, because scroll and snap animations only advance when frames are drawn. idleUntil and
 * idleWhile add real-time waits for work that runs on background threads, and find lists the views
 * on screen for the tests to inspect.
 */
package pl.welnelix.gdynia.android.folioview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.model.Article;

/**
 * Opens a folder of src/test/resources/folio that holds one article on the reading screen, as the
 * sdcard browser does: FolioActivity, given the folder as its folio_dir, reads it as a folio of that
 * article. Touches go in through the activity, in screen pixels.
 */
final class ReadingScreen {

    /**
     * These fields are package-visible so tests can read the article's scroll position and the
     * activity's views directly.
     */
    final FolioActivity activity;
    final Article article;

    /**
     * The canvas matches the 768 × 1024 screen in the tests' qualifiers, and every frame idle
     * draws is drawn onto it.
     */
    private final Canvas _canvas = new Canvas(Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888));

    private ReadingScreen(FolioActivity activity, Article article) {
        this.activity = activity;
        this.article = article;
    }

    static ReadingScreen open(String articleFolder) throws Exception {
        // The folder is found through the URL of its Folio.xml, so the test resources must contain
        // that file; if they do not, getResource returns null and toURI throws.
        File root = new File(ReadingScreen.class.getResource("/folio/" + articleFolder + "/Folio.xml").toURI()).getParentFile();
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class,
                new Intent().putExtra("folio_dir", Uri.fromFile(root))).setup().get();
        // A folder opened this way holds a single article, so the current folio's article 0 is the
        // one on screen.
        Article article = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class)
                .getCurrentFolio().getArticles().get(0);
        ReadingScreen screen = new ReadingScreen(activity, article);
        // 100 ms lets the first layout and about seven frames run before any gesture is sent.
        screen.idle(100);
        return screen;
    }

    /**
     * Runs the main looper, its clock moved on by the given time, drawing a frame every 16 ms as
     * the display would (scroll animations advance as frames are drawn).
     */
    void idle(long millis) {
        // The time is split into steps of at most 16 ms with a frame drawn after each; for example
        // 50 ms becomes 16, 16, 16 and 2.
        for (long left = millis; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
            activity.getWindow().getDecorView().draw(_canvas);
        }
    }

    /** Runs the main looper until the condition holds, for work handed to background threads. */
    void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline counts real time, not looper time, so background threads get up to 5 s
        // whatever the fake clock shows.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            idle(16);
            // The short real sleep gives background threads a chance to run between looper steps.
            Thread.sleep(2);
        }
        // If the deadline passed without the condition holding, this check fails the test.
        assertTrue(condition.call());
    }

    /** Runs the main looper for a while of real time, the condition holding throughout. */
    void idleWhile(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // The condition is checked before every step, so a single frame in which it fails is
            // enough to fail the test.
            assertTrue(condition.call());
            idle(16);
            Thread.sleep(2);
        }
        assertTrue(condition.call());
    }

    void tap(float x, float y) {
        // Down and up share one down time; the 50 ms between them keeps the touch short enough to
        // count as a tap, and the 400 ms afterwards lets delayed tap handling run.
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        dispatch(down, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    /**
     * A finger moved from one point to another at the given speed (pixels a second), in steps of
     * 10 pixels; it rests before it lifts, so a slow drag ends without a fling.
     */
    void drag(float fromX, float fromY, float toX, float toY, float speed) {
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
        // The number of steps is the rounded-up distance over 10 pixels; for example 600,500 →
        // 100,540 is about 501.6 pixels, which gives 51 moves.
        int steps = (int) Math.ceil(Math.hypot(toX - fromX, toY - fromY) / 10);
        for (int i = 1; i <= steps; i++) {
            // Each 10 pixel step takes 10000 / speed ms of looper time: 50 ms at 200 pixels a
            // second, round(3.33) = 3 ms at 3000. No frames are drawn between moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(10 * 1000 / speed)));
            dispatch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps);
        }
        // At 1000 pixels a second or more the finger lifts straight after the last move, so the
        // recent speed is still high when the up event arrives.
        if (speed < 1000) {
            idle(150);
        }
        dispatch(down, MotionEvent.ACTION_UP, toX, toY);
        // 500 ms of frames lets the snap or fling animation reach its resting page.
        idle(500);
    }

    /** Two fingers on a horizontal line through (x, y), moved from one distance apart to another. */
    void pinch(float x, float y, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        float[] xs = { x - fromSpan / 2, x + fromSpan / 2 };
        // The first finger goes down alone as a one-pointer ACTION_DOWN at the left point.
        dispatch(down, MotionEvent.ACTION_DOWN, 1, xs, y);
        // The second finger has pointer index 1, which is encoded in the action bits, so the event
        // carries both pointers.
        dispatch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, xs, y);
        for (int step = 1; step <= 10; step++) {
            idle(20);
            // The span grows or shrinks linearly over 10 moves of 20 ms each; for example 100 →
            // 600 has a span of 350 at step 5.
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            xs = new float[] { x - span / 2, x + span / 2 };
            dispatch(down, MotionEvent.ACTION_MOVE, 2, xs, y);
        }
        // The fingers lift in the reverse order they went down, pointer 1 and then pointer 0, both
        // at the last positions.
        dispatch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, xs, y);
        dispatch(down, MotionEvent.ACTION_UP, 1, xs, y);
        idle(500);
    }

    /**
     * Builds a multi-pointer event with pointer ids 0 to pointers − 1, all on one horizontal line,
     * so xs must hold at least that many values.
     */
    private void dispatch(long downTime, int action, int pointers, float[] xs, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the pointers come metaState 0, buttonState 0, precisions of 1, deviceId 0 and
        // edgeFlags 0; the source is set to touchscreen so the event looks like a finger touch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        // obtain takes the event from a shared pool, so it is recycled once dispatch has finished
        // with it.
        event.recycle();
    }

    private void dispatch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The views of the given type on the screen, outermost first. */
    <T extends View> java.util.List<T> find(Class<T> type) {
        // Views are collected in pre-order, so a parent is always listed before anything nested
        // inside it.
        java.util.List<T> found = new java.util.ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
