package pl.welnelix.gdynia.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.AssetView;
import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.toc.TocListItemView;
import pl.welnelix.gdynia.android.folioview.toc.TocListView;
import pl.welnelix.gdynia.android.folioview.view.ArticleInfoView;
import pl.welnelix.gdynia.android.folioview.view.FolioDrawerLayout;
import pl.welnelix.gdynia.android.webview.DpsWebViewJavascriptInterface;
import pl.welnelix.gdynia.android.library.CoverView;
import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.placeholder.SdcardBrowserActivity;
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

    /**
     * The library activity's controller is kept so tests can read the activities it starts and
     * find its cover views.
     */
    private ActivityController<LibraryActivity> _library;
    private LibraryModel _libraryModel;
    private Folio _folio;

    @Before
    public void startTheAppWithTheTestFolioInTheLibrary() throws Exception {
        // The content's rich folio is paid; with no AccountId the app reads no entitlements, so
        // here the copy the server serves is free. Its PDF article is portrait only while the
        // folio reads in both orientations, which FolioParse refuses: the copy keeps one.
        edit("testfolio/folio.properties", "isFree=false", "isFree=true");
        edit("testfolio/articles/pdfpage/Folio.xml", "orientation=\"portrait\"", "orientation=\"always\"");
        // A device with mounted storage and room on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = MainApplication.getAppContext();
        // Both storage directories report 100000 blocks in total, free and available, so checks
        // for free space pass.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);

        _library = Robolectric.buildActivity(LibraryActivity.class).setup();
        _libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        // Every library operation runs in the background; getting a null current operation back
        // means the last one has finished.
        waitFor("the first library update", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        // signIn and update must return non-null, otherwise no operation started and the wait that
        // follows would prove nothing.
        assertNotNull(_libraryModel.signIn(StandInServerRule.EMAIL, StandInServerRule.PASSWORD));
        waitFor("the sign-in", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        assertNotNull(_libraryModel.update());
        waitFor("the library update", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        // The folio is looked up by its paid id; the edit of folio.properties above is what makes
        // the server's copy free.
        _folio = _libraryModel.getFolios().get(StandInServerRule.PAID_FOLIO_ID);
    }

    /** A tap on the cover downloads the folio. */
    private void download() throws Exception {
        // On a cover that is not yet installed, a click starts the download; the wait needs both
        // the install and the end of the operation.
        testFolioCover().performClick();
        waitFor("the download", () -> _folio.isInstalled() && _folio.getCurrentStateChangingOperation() == null);
    }

    // ___ Opening ___

    @Test
    public void aTapOnTheDownloadedCoverOpensTheFolio() throws Exception {
        download();
        // Once the folio is installed, the second click on the same cover starts FolioActivity,
        // and the library's shadow records that start.
        testFolioCover().performClick();
        FolioActivity activity = open(shadowOf(_library.get()).getNextStartedActivity());

        assertFalse(activity.isFinishing());
        assertEquals("Gdynia Test", activity.getActionBar().getTitle());
        // articleView finds article views by an id equal to the article's index.
        assertNotNull(articleView(activity, 0));
    }

    @Test
    public void theDownloadCompleteNotificationOpensTheFolio() throws Exception {
        download();
        NotificationManager manager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may appear before its content intent is attached, so the wait checks
        // for both.
        waitFor("the download-complete notification", () -> shadowOf(manager).getNotification(0) != null
                && shadowOf(manager).getNotification(0).contentIntent != null);
        // The shadow of the PendingIntent returns the intent it wraps, and that intent is opened
        // directly.
        Intent intent = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();

        FolioActivity activity = open(intent);

        assertFalse(activity.isFinishing());
        assertEquals("Gdynia Test", activity.getActionBar().getTitle());
    }

    @Test
    public void theDownloadedFoliosFolderOpensTheFolio() throws Exception {
        download();
        // Opening the folio by its root folder starts FolioActivity from the library context, so
        // the library's shadow holds the intent.
        MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class).openFolio(_folio.getRoot());
        FolioActivity activity = open(shadowOf(_library.get()).getNextStartedActivity());

        assertFalse(activity.isFinishing());
        assertEquals("Gdynia Test", activity.getActionBar().getTitle());
    }

    /** A folder of one's own that holds an article: the sdcard browser lists it, a tap reads it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anArticlesFolderOpensFromTheSdcardBrowserAsAFolioOutsideTheLibrary() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "mine");
        // mkdirs returns false when the folder already exists, so this check also proves that the
        // folder starts out missing.
        assertTrue(folder.mkdirs());
        for (String name : new String[] {"Folio.xml", "page.png"}) {
            Files.copy(getClass().getResourceAsStream("/folio/pages/" + name), new File(folder, name).toPath());
        }
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ((ListView) browser.findViewById(pl.welnelix.gdynia.android.R.id.sdcard_browser_list)).performItemClick(null, 0, 0);
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();

        assertFalse(activity.isFinishing());
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
        assertEquals(1, folio.getArticles().size());
        // The wait succeeds once the middle pixel of page.png is the colour that image has at its
        // centre.
        waitFor("the article's page", () -> showsPage(articleView(activity, 0), 0xFFC8C8C8));
        // A folder opened this way is neither added to the library's folios nor stored in the
        // database.
        assertFalse(_libraryModel.getFolios().containsValue(folio));
        assertTrue("stored for the library's next start", Folio.getDao().queryForEq("id", folio.getId()).isEmpty());
    }

    @Test
    public void anArticlesFolderShowsTheArticlesTitleInTheBar() throws Exception {
        // Only the Folio.xml is written to this folder; the test checks only the title it gives.
        FolioActivity activity = open(folder("titled", "<folio id=\"titled\" orientation=\"portrait\" targetDimensions=\"1024x768\""
                + " title=\"My article\"><portraitAssets><asset><content type=\"raster\" source=\"page.png\" width=\"768\" height=\"1024\"/>"
                + "</asset></portraitAssets></folio>"));

        assertEquals("My article", activity.getActionBar().getTitle());
    }

    /** A folio's own Folio.xml, naming its articles, is no article's: the reading screen closes. */
    @Test
    public void aFoldersFolioXmlThatNamesSeveralArticlesClosesTheReadingScreen() throws Exception {
        // This Folio.xml lists two content stacks instead of assets, which is the form a whole
        // folio's manifest takes.
        folder("issue", "<folio id=\"issue\" targetDimensions=\"1024x768\"><contentStacks>"
                + "<contentStack id=\"pages\"/><contentStack id=\"pdfpage\"/></contentStacks></folio>");
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ((ListView) browser.findViewById(pl.welnelix.gdynia.android.R.id.sdcard_browser_list)).performItemClick(null, 0, 0);
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();

        // The reading screen finishes by itself while the browser stays open behind it.
        assertTrue(activity.isFinishing());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void theServersDescriptionAndAuthorStayForAnArticleWhoseFolioXmlHasNone() throws Exception {
        // The extra properties are appended after "index=1", so the article keeps its index.
        edit("testfolio/articles/pdfpage/article.properties", "index=1", "index=1\ndescription=One PDF page\nauthor=Tests");
        openFromLibrary();

        Article pdfPage = _folio.getArticles().get(1);
        assertEquals("One PDF page", pdfPage.getDescription());
        assertEquals("Tests", pdfPage.getAuthor());
    }

    // ___ Pages ___

    @Test
    public void aPdfPageShowsThePageTheRendererDrew() throws Exception {
        FolioActivity activity = openFromLibrary();
        navTo("navto://pdfpage");

        // The list of views is taken once; the wait then polls their drawings until a bitmap is
        // drawn.
        List<AssetView> views = findAll(articleView(activity, 1), AssetView.class);
        // Robolectric's canvas describes a drawn bitmap with the rectangle it filled.
        waitFor("the PDF page's bitmap", () -> {
            for (AssetView view : views) {
                // The AssetView's toString ends with its source file name, and " with height="
                // appears in the description only once a bitmap has been drawn.
                if (view.toString().endsWith("page.pdf") && drawing(view).contains(" with height=")) return true;
            }
            return false;
        });
    }

    @Test
    public void eachPageOfATwoPagePdfShowsThePageTheRendererDrew() throws Exception {
        // Doubling the height to 2048 at a width of 768 makes the PDF article two pages of 1024.
        edit("testfolio/articles/pdfpage/Folio.xml", "height=\"1024\" paginated", "height=\"2048\" paginated");
        FolioActivity activity = openFromLibrary();

        // Each link brings another page's view to the screen, the renderer's bitmap filling it.
        Set<AssetView> pages = new HashSet<>();
        for (String link : new String[] {"navto://pdfpage", "navto://pdfpage#last"}) {
            navTo(link);
            waitFor(link + " drawn", () -> drawsANewPdfPage(articleView(activity, 1), pages));
        }
    }

    @Test
    public void eachPageOfAPdfArticleWithoutThumbnailShowsThePageTheRendererDrew() throws Exception {
        // Each round uses its own folder name, pdf1 or pdf2, because folder() asserts that the
        // folder is new.
        for (int pages = 1; pages <= 2; pages++) {
            FolioActivity activity = open(folder("pdf" + pages, "<folio id=\"pdf\" orientation=\"portrait\" targetDimensions=\"1024x768\">"
                    + "<portraitAssets><asset><content type=\"pdf\" source=\"page.pdf\" width=\"768\" height=\"" + 1024 * pages
                    + "\" paginated=\"true\"/></asset></portraitAssets></folio>", "pdfpage/page.pdf"));

            Set<AssetView> drawn = new HashSet<>();
            for (int page = 0; page < pages; page++) {
                // relative/current with #first or #last moves within the open article to its first
                // or last page.
                navTo("navto://relative/current#" + (page == 0 ? "first" : "last"));
                waitFor("page " + page + " drawn", () -> drawsANewPdfPage(articleView(activity, 0), drawn));
            }
        }
    }

    /** Raster pages decode into reused bitmaps, which only Robolectric's native graphics honour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRasterPageShowsItsImage() throws Exception {
        FolioActivity activity = openFromLibrary();

        // The wait succeeds once the middle pixel of page.png in article 0 is the colour that
        // image has at its centre.
        waitFor("the raster page's pixels", () -> showsPage(articleView(activity, 0), 0xFFF0F0F0));
    }

    // ___ Reading while downloading ___

    @Test
    public void anArticleStillDownloadingShowsItsProgressUntilItArrives() throws Exception {
        // Holding pdfpage leaves article 1 without content, so its info view is shown with the
        // download state label.
        FolioActivity activity = openWhileDownloading("pdfpage");
        navTo("navto://pdfpage");

        List<ArticleInfoView> info = findAll(articleView(activity, 1), ArticleInfoView.class);
        assertEquals(1, info.size());
        assertEquals(View.VISIBLE, info.get(0).findViewById(pl.welnelix.gdynia.android.R.id.downloadStateLabel).getVisibility());

        // When the server releases the held articles, the download finishes and the article's
        // content takes the place of the info view.
        _server.getServer().releaseArticles();
        waitFor("the article's content in place of its info", () -> _folio.isInstalled()
                && findAll(articleView(activity, 1), ArticleInfoView.class).isEmpty());
    }

    /** The thumbnail decodes into a reused bitmap, which only Robolectric's native graphics honour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTocThumbnailOfAnArticleStillDownloadingShowsOnceItArrives() throws Exception {
        // The edit gives the held article a TOC thumbnail, which cannot exist until the article
        // arrives.
        edit("testfolio/articles/pdfpage/article.properties", "index=1", "index=1\ntocThumbnail=thumb.png");
        FolioActivity activity = openWhileDownloading("pdfpage");
        ShadowLooper.idleMainLooper();

        // Item 1 belongs to article 1; until the article arrives, its only text is the title.
        TocListItemView item = findAll(activity.getWindow().getDecorView(), TocListItemView.class).get(1);
        ImageView thumbnail = item.findViewById(pl.welnelix.gdynia.android.R.id.TocListItemThumbnail);
        assertEquals("|PDF page|", texts(item));
        // Before the article arrives, the thumbnail is a BitmapDrawable that holds no bitmap.
        assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        _server.getServer().releaseArticles();
        waitFor("the thumbnail once the article is there", () -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
    }

    @Test
    public void anArticleReadWhileDownloadingMovesToTheFrontOfTheDownload() throws Exception {
        // Holding both articles keeps them downloading together until the server releases them.
        openWhileDownloading("pdfpage", "webpage");
        Article pdfPage = _folio.getArticles().get(1);
        Article webPage = _folio.getArticles().get(2);

        waitFor("both held articles downloading", () -> pdfPage.getCurrentStateChangingOperation() != null
                && webPage.getCurrentStateChangingOperation() != null);

        // The article in focus for a moment goes first: the part downloading beside it waits.
        navTo("navto://webpage");
        // Navigating to the web page suspends the PDF article's download, which leaves it not
        // installed, while the web article's download stays active.
        waitFor("the PDF article's download set aside", () -> pdfPage.getCurrentStateChangingOperation().isSuspended());
        assertFalse(pdfPage.isInstalled());
        assertEquals(OperationState.ACTIVE, webPage.getCurrentStateChangingOperation().getState());

        _server.getServer().releaseArticles();
        waitFor("both articles installed", () -> _folio.isInstalled() && _folio.getCurrentStateChangingOperation() == null);
    }

    // ___ HTML articles ___

    @Test
    public void anHtmlArticleLoadsItsFileWithTheBridgeScriptsAndItsLinksNavigate() throws Exception {
        FolioActivity activity = openFromLibrary();
        navTo("navto://webpage");

        HtmlAssetView web = findAll(articleView(activity, 2), HtmlAssetView.class).get(0);
        // The page's URL is loaded after the view appears, so the test waits until a URL is
        // recorded.
        waitFor("the article's page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.endsWith("index.html"));

        // The WebView reports the page's start and end; the client injects the bridge scripts.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(asset("webview/adobe_event_bridge_early.js")));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(asset("webview/adobedps_new_windows.js")));

        // A navto link the page opens goes through the overlay bridge to the folio's navigation.
        ((DpsWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("_adobedps_native_overlay"))
                .openInNewWindow("navto://pages");
        ShadowLooper.idleMainLooper();
        assertEquals(0, focus());
    }

    @Test
    public void plainNavtoAndGotoLinksInAnHtmlArticleNavigate() throws Exception {
        FolioActivity activity = openFromLibrary();
        navTo("navto://webpage");
        HtmlAssetView web = findAll(articleView(activity, 2), HtmlAssetView.class).get(0);
        waitFor("the article's page", () -> shadowOf(web).getJavascriptInterface("_adobedps_native_overlay") != null);
        // The bridge is the object registered under _adobedps_native_overlay, and it is waited for
        // before use.
        Object overlay = shadowOf(web).getJavascriptInterface("_adobedps_native_overlay");

        click(overlay, "navto://pages");
        assertEquals(0, focus());
        // lastview returns to article 2, where the preceding navto link left the reader.
        click(overlay, "goto://FolioNavigation/lastview");
        assertEquals(2, focus());
    }

    /**
     * A click on a plain link (no target) in the page, as the injected adobedps_new_windows.js
     * sees it, run by Rhino with the page's overlay bridge.
     */
    private static void click(Object overlay, String href) throws Exception {
        // enter and exit are paired in finally, so the thread's Rhino context is released even if
        // a script throws.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            // At optimisation level −1, Rhino interprets scripts instead of compiling them to
            // bytecode.
            js.setOptimizationLevel(-1);
            Scriptable page = js.initStandardObjects();
            ScriptableObject.putProperty(page, "overlay", org.mozilla.javascript.Context.javaToJS(overlay, page));
            // The stub document records whatever listener the script registers into click, and
            // window exposes the bridge under the name the script looks up.
            js.evaluateString(page, "var click, window = {_adobedps_native_overlay: overlay}, document = {"
                    + "addEventListener: function (type, listener) { click = listener; } };", "page", 1, null);
            js.evaluateString(page, asset("webview/adobedps_new_windows.js"), "adobedps_new_windows.js", 1, null);
            // The fake event's target is an A element whose getAttribute returns null, so the link
            // has no target; the href is placed inside single quotes and therefore must not
            // contain one.
            js.evaluateString(page, "click({target: {tagName: 'A', href: '" + href + "', getAttribute: function () { return null; }},"
                    + " preventDefault: function () {}});", "click", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // The navigation the bridge posts runs on the main looper, so the looper is idled before
        // the focus is checked.
        ShadowLooper.idleMainLooper();
    }

    // ___ Navigation ___

    @Test
    public void relativeLinksStepToTheNextAndPreviousArticleAndPage() throws Exception {
        openFromLibrary();
        Article pages = _folio.getArticles().get(0);

        // relative/next and relative/previous move the folio's focus between articles.
        navTo("navto://relative/next");
        assertEquals(1, focus());
        navTo("navto://relative/previous");
        assertEquals(0, focus());

        // relative/current with #next or #previous moves between the pages of the article in
        // focus, here article 0.
        navTo("navto://relative/current#next");
        assertEquals(1, pages.getScrollPosition().getFocusIndex());
        navTo("navto://relative/current#previous");
        assertEquals(0, pages.getScrollPosition().getFocusIndex());
    }

    @Test
    public void backAndTheLastviewLinkReturnToWhereALinkLeftTheReader() throws Exception {
        FolioActivity activity = openFromLibrary();

        navTo("navto://webpage");
        assertEquals(2, focus());
        // lastview returns to article 0, where the navto link was followed from.
        goTo("goto://FolioNavigation/lastview");
        assertEquals(0, focus());

        navTo("navto://pdfpage");
        assertEquals(1, focus());
        // The first back press undoes the link to the PDF page and keeps the activity open; the
        // second one, with no link left to undo, finishes the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, focus());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLibraryLinkReturnsToTheLibrary() throws Exception {
        FolioActivity activity = openFromLibrary();

        goTo("goto://ApplicationViewState/library");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
        // The library is started with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theHudHidesAfterThreeSecondsAndATapShowsIt() throws Exception {
        FolioActivity activity = openFromLibrary();
        assertTrue(activity.getActionBar().isShowing());

        // Moving the looper's clock 3 s ahead runs the timer that hides the bar.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(activity.getActionBar().isShowing());

        // This single tap is on the page area, and it brings the bar back.
        tap(activity, 160, 300);
        assertTrue(activity.getActionBar().isShowing());
    }

    // ___ Table of contents ___

    @Test
    public void anEdgeSwipeOpensTheContentsWhichListTheArticlesAndJumpToOne() throws Exception {
        FolioActivity activity = openFromLibrary();
        FolioDrawerLayout drawer = findAll(activity.getWindow().getDecorView(), FolioDrawerLayout.class).get(0);
        TocListView toc = findAll(drawer, TocListView.class).get(0);

        // The swipe starts 2 pixels from the left edge, which makes it an edge swipe that pulls
        // out the drawer.
        swipe(activity, 2, 300, 250);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // texts adds a '|' for every TextView, including empty ones, which is where the doubled
        // bars come from.
        assertEquals("|Pages||PDF page||HTML page|", texts(toc));

        toc.performItemClick(toc.getChildAt(2), 2, toc.getItemIdAtPosition(2));
        // The drawer closes and the focus settles only as frames are drawn, so a second of frames
        // runs before the checks.
        frames(activity, 1000);
        assertEquals(2, focus());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    // ___ helpers ___

    private FolioActivity openFromLibrary() throws Exception {
        // The first click downloads the folio and the second one opens it.
        download();
        testFolioCover().performClick();
        return open(shadowOf(_library.get()).getNextStartedActivity());
    }

    /** Holds the articles back at the stand-in, starts the download and opens the folio while it runs. */
    private FolioActivity openWhileDownloading(String... held) throws Exception {
        // The articles are held before the click that starts the download, so they are already
        // held when it begins.
        for (String article : held) {
            _server.getServer().holdArticle(article);
        }
        testFolioCover().performClick();
        // The folio becomes viewable before its held articles arrive; a second click then opens
        // it.
        waitFor("the folio readable while downloading", () -> _folio.isViewable());
        testFolioCover().performClick();
        // The activity is built directly, without open(Intent)'s wait for every article's
        // manifest.
        return Robolectric.buildActivity(FolioActivity.class, shadowOf(_library.get()).getNextStartedActivity()).setup().get();
    }

    private FolioActivity open(Intent intent) throws Exception {
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        // The test waits for every article's manifest to load, then idles once more so that views
        // posted after the load are in place.
        waitFor("the articles' manifests", () -> {
            for (Article article : _folio.getArticles()) {
                if (!article.isArticleManifestLoaded()) return false;
            }
            return true;
        });
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Opens a folder on the reading screen, as the sdcard browser hands it. */
    private static FolioActivity open(File folder) {
        // Unlike open(Intent), this waits for nothing once the activity is set up.
        return Robolectric.buildActivity(FolioActivity.class, new Intent().putExtra("folio_dir", Uri.fromFile(folder))).setup().get();
    }

    /** A navto link, as the links of articles and overlays hand it to the reading screen. */
    private static void navTo(String uri) {
        // Links are handled by NavigationController itself, and idling runs whatever it posts.
        navigation().handleNavToUri(Uri.parse(uri));
        ShadowLooper.idleMainLooper();
    }

    private static void goTo(String uri) {
        navigation().handleGoToUri(Uri.parse(uri));
        ShadowLooper.idleMainLooper();
    }

    private static NavigationController navigation() {
        return MainApplication.getApplication().getApplicationGraph().get(NavigationController.class);
    }

    private int focus() {
        // The folio's focus index is the index of the article on screen.
        return _folio.getScrollPosition().getFocusIndex();
    }

    private static void tap(FolioActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // The up event is stamped 50 ms after the down event, but the clock does not move between
        // them; the second of idling afterwards runs delayed handlers such as showing the bar.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void swipe(FolioActivity activity, float fromX, float y, float toX) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // The swipe uses 10 moves, with 10 ms of looper time between them.
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        frames(activity, 1000);
    }

    /** Frames as a device draws them; a drawer's settling moves on each drawing. */
    private static void frames(FolioActivity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One second gives 63 frames, drawn at 0, 16, …, 992 ms.
        for (int time = 0; time < millis; time += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    private static String asset(String name) throws Exception {
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private View articleView(FolioActivity activity, int index) {
        return activity.getWindow().getDecorView().findViewById(index);
    }

    /** The test folio's cover, once the library grid shows it. */
    private CoverView testFolioCover() throws InterruptedException {
        CoverView[] found = new CoverView[1];
        waitFor("the test folio's cover", () -> {
            for (CoverView cover : findAll(_library.get().getWindow().getDecorView(), CoverView.class)) {
                // A cover matches when its texts begin with the magazine title and then the folio
                // number, each followed by '|'.
                if (texts(cover).startsWith(_folio.getMagazineTitle() + "|" + _folio.getFolioNumber() + "|")) {
                    // The single-element array lets the lambda pass the found cover back out.
                    found[0] = cover;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether a page.pdf view of the article, not among the given ones, is on screen with the renderer's bitmap filling it. */
    private static boolean drawsANewPdfPage(View article, Set<AssetView> pages) {
        for (AssetView view : findAll(article, AssetView.class)) {
            // The view must be shown, have a visible rectangle on screen, and have a bitmap drawn
            // at exactly its own height and width; Set.add returns false for a view already
            // counted.
            if (view.toString().endsWith("page.pdf") && view.isShown() && view.getGlobalVisibleRect(new Rect())
                    && drawing(view).contains(" with height=" + view.getHeight() + " and width=" + view.getWidth())
                    && pages.add(view)) return true;
        }
        return false;
    }

    /** A folder at the top of external storage, as the sdcard browser lists it: the Folio.xml and files of the test folio's articles. */
    private static File folder(String name, String folioXml, String... articleFiles) throws Exception {
        // The folder must not exist yet, so each name can be used only once per test.
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "Folio.xml").toPath(), folioXml.getBytes(StandardCharsets.UTF_8));
        for (String file : articleFiles) {
            // Article files are copied from the content folder into the top of the new folder
            // under their bare file names.
            Files.copy(ReadingTest.class.getResourceAsStream("/content/testfolio/articles/" + file), new File(folder, new File(file).getName()).toPath());
        }
        return folder;
    }

    /** Whether a page.png of the article view shows the colour in its middle. */
    private static boolean showsPage(View article, int colour) {
        for (AssetView view : findAll(article, AssetView.class)) {
            // A width of 0 means the view has not been laid out yet, so it is skipped.
            if (view.toString().endsWith("page.png") && view.getWidth() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                if (bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) == colour) return true;
            }
        }
        return false;
    }

    /** What the view draws, as Robolectric's canvas describes it (a bitmap by its file). */
    private static String drawing(View view) {
        // Each side is at least 1, because createBitmap refuses a width or height of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private void edit(String path, String from, String to) throws Exception {
        File file = new File(_server.getContentDir(), path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // If the text is missing, the test fails here instead of running on unedited content;
        // every occurrence is replaced.
        assertTrue(path, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline counts real time, and the condition is checked before any idling.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            // Posts with a delay (renders, the HUD timer) come due as the main looper's clock moves.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The real sleep gives downloads and other background work time to make progress.
            Thread.sleep(10);
        }
    }

    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Views are collected in pre-order, so outer views come before the ones nested in them.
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
