/*
 * Starts the app the way a launcher does and checks that the library activity shows its native
 * library fragment with a cover grid. It then walks the view tree from the decor view to print
 * every visible non-empty text. Finally it draws that tree into a PNG under target. find and
 * collectTexts are depth-first recursions over ViewGroup children, and writeScreenshot renders the
 * root view.
 */
package pl.welnelix.gdynia.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import pl.welnelix.gdynia.android.library.CoverGridView;

/**
 * The app's start as a device makes it: the application from the manifest, then the launcher's
 * intent. Also the README's start command: it prints the texts on the screen and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherIntentShowsTheNativeLibrary() throws Exception {
        // The test uses no @Config, so this checks that the application class declared in the
        // manifest is the one running.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertNotNull(MainApplication.getApplication().getApplicationGraph());

        // The intent comes from the package manager, so the test opens the activity the manifest
        // marks as the launcher, not one named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LibraryActivity> controller =
                Robolectric.buildActivity(LibraryActivity.class, launch).setup();
        // Runs the tasks the activity posted to the main thread during setup, so work they do,
        // such as adding fragments and views, is finished before the checks.
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();

        assertSame(activity, MainApplication.getCurrentActivity());
        // The fragment is looked up by the tag the activity uses when it adds it.
        assertTrue(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, CoverGridView.class));

        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen texts: " + texts);
        writeScreenshot(root, new File("target/start-screen.png"));
    }

    /**
     * Visits the view first and then each child in order, depth first. It returns the first match
     * or null. A ViewGroup that matches returns itself without searching its children.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Skipping a view that is not VISIBLE also skips its whole subtree, so text inside hidden
        // or gone containers is left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static void writeScreenshot(View root, File file) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, and a root that was never laid out
        // would measure 0, so each side is at least 1 pixel.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when needed. The relative path resolves against the test's
        // working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
