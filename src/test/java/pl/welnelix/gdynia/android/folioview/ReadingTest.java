package pl.welnelix.gdynia.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.AssetView;
import pl.welnelix.gdynia.android.library.CoverView;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.testing.StandInServerRule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reading screen from the app's start: the library downloads the test folio from the servers'
 * stand-in, and FolioActivity shows it as a reader reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Rule public final StandInServerRule _server = new StandInServerRule();
    @Rule public final FreshDatabaseRule _database = new FreshDatabaseRule();

    private ActivityController<LibraryActivity> _library;
    private LibraryModel _libraryModel;
    private Folio _folio;

    @Before
    public void downloadTheTestFolio() throws Exception {
        // The content's rich folio is paid; with no AccountId the app reads no entitlements, so
        // here the copy the server serves is free. Its PDF article is portrait only while the
        // folio reads in both orientations, which FolioParse refuses: the copy keeps one.
        edit("testfolio/folio.properties", "isFree=false", "isFree=true");
        edit("testfolio/articles/pdfpage/Folio.xml", "orientation=\"portrait\"", "orientation=\"always\"");
        // A device with mounted storage and room on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = MainApplication.getAppContext();
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);

        _library = Robolectric.buildActivity(LibraryActivity.class).setup();
        _libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        waitFor("the first library update", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        assertNotNull(_libraryModel.signIn(StandInServerRule.EMAIL, StandInServerRule.PASSWORD));
        waitFor("the sign-in", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        assertNotNull(_libraryModel.update());
        waitFor("the library update", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        _folio = _libraryModel.getFolios().get(StandInServerRule.PAID_FOLIO_ID);

        testFolioCover().performClick();
        waitFor("the download", () -> _folio.isInstalled() && _folio.getCurrentStateChangingOperation() == null);
    }

    // ___ Opening ___

    @Test
    public void aTapOnTheDownloadedCoverOpensTheFolio() throws Exception {
        testFolioCover().performClick();
        FolioActivity activity = open(shadowOf(_library.get()).getNextStartedActivity());

        assertFalse(activity.isFinishing());
        assertEquals("Gdynia Test", activity.getActionBar().getTitle());
        assertNotNull(articleView(activity, 0));
    }

    @Test
    public void theDownloadCompleteNotificationOpensTheFolio() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();

        FolioActivity activity = open(intent);

        assertFalse(activity.isFinishing());
        assertEquals("Gdynia Test", activity.getActionBar().getTitle());
    }

    // ___ helpers ___

    private FolioActivity openFromLibrary() throws Exception {
        testFolioCover().performClick();
        return open(shadowOf(_library.get()).getNextStartedActivity());
    }

    private FolioActivity open(Intent intent) throws Exception {
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        waitFor("the articles' manifests", () -> {
            for (Article article : _folio.getArticles()) {
                if (!article.isArticleManifestLoaded()) return false;
            }
            return true;
        });
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private void navigate(FolioActivity activity, String uri) {
        MainApplication.getApplication().getApplicationGraph().get(pl.welnelix.gdynia.android.folioview.controller.NavigationController.class)
                .handleNavToUri(android.net.Uri.parse(uri));
        ShadowLooper.idleMainLooper();
    }

    private View articleView(FolioActivity activity, int index) {
        return activity.getWindow().getDecorView().findViewById(index);
    }

    private CoverView testFolioCover() {
        ShadowLooper.idleMainLooper();
        for (CoverView cover : findAll(_library.get().getWindow().getDecorView(), CoverView.class)) {
            if (texts(cover).contains(_folio == null ? "" : _folio.getFolioNumber())) {
                return cover;
            }
        }
        throw new AssertionError("no cover for " + _folio);
    }

    /** What the view draws, as Robolectric's canvas describes it (a bitmap by its file). */
    private static String drawing(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private void edit(String path, String from, String to) throws Exception {
        File file = new File(_server.getContentDir(), path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(path, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            // Posts with a delay (renders, the HUD timer) come due as the main looper's clock moves.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), type));
        }
        return found;
    }

    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView textView : findAll(view, TextView.class)) text.append(textView.getText()).append('|');
        return text.toString();
    }
}
