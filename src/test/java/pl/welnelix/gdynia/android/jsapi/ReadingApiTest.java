/*
 * Builds an installed folio by hand from one HTML article, opens it in FolioActivity and exchanges
 * messages with the bridge that the article's web view exposes. The test writes the article's
 * Folio.xml with isTrustedContent set, parses it with FolioXmlReader, then creates and persists
 * the folio and its article. It sends page events and a call through the mediator's out method and
 * reads the answers from the last URL the web view loaded, parsed with BridgePage. The find helper
 * searches the view tree depth first, and awaitTrue polls a condition while idling the main
 * looper.
 */
package pl.welnelix.gdynia.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import dagger.ObjectGraph;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;

/**
 * The reading API from a trusted HTML article: an installed folio whose one article is the test
 * content's HTML page, marked trusted, opened on the reading screen. The article's web view offers
 * the reading bridge; the page's ready event is answered with the reading services, and
 * folioDataService answers the page's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingApiTest {

    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    @Rule
    public final TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void trustedHtmlArticleAnswersTheReadingApi() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // The article directory sits inside a folio directory, which becomes the folio's root
        // further down.
        File root = new File(_temp.getRoot(), "folio/webpage");
        assertTrue(root.mkdirs());
        File page = new File(getClass().getResource("/content/testfolio/articles/webpage/index.html").toURI());
        Files.copy(page.toPath(), new File(root, "index.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Portrait assets only: one web content item of 768 by 1024, matching the portrait-only
        // folio built below.
        Files.write(new File(root, "Folio.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<folio id=\"webpage\" formatVersion=\"2.0\" targetViewerVersion=\"20.0\" orientation=\"always\""
                + " targetDimensions=\"1024x768\" title=\"HTML page\" isTrustedContent=\"true\">"
                + "<portraitAssets><asset><content type=\"web\" source=\"index.html\" width=\"768\" height=\"1024\"/>"
                + "</asset></portraitAssets></folio>").getBytes("UTF-8"));

        ArticleDescriptor articleDescriptor = graph.get(FolioXmlReader.class)
                .readArticleFolioXml(new FileInputStream(new File(root, "Folio.xml")), root, false);
        // Index 0 makes it the folio's first and only article.
        articleDescriptor.index = 0;
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        folioDescriptor.id = "trusted";
        folioDescriptor.orientation = SupportedOrientations.PORTRAIT_ONLY;
        folioDescriptor.targetDimensions = articleDescriptor.targetDimensions;
        folioDescriptor.root = root.getParentFile();
        Folio folio = graph.get(FolioFactory.class).createFolio(folioDescriptor);
        Article article = graph.get(FolioFactory.class).createArticle(articleDescriptor, folio);
        // Links the article to the folio after creating it; persist then stores the folio, so
        // FolioActivity can load it by the id in its intent.
        article.associateFolio(folio);
        folio.persist();

        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class,
                new Intent().putExtra("folioId", "trusted")).setup().get();
        HtmlAssetView[] view = new HtmlAssetView[1];
        // The view appears only after the activity has set up its content, so it is polled for;
        // the one-element array lets the lambda store what it finds.
        awaitTrue(() -> (view[0] = find(activity.getWindow().getDecorView(), HtmlAssetView.class)) != null);
        ShadowWebView shadow = shadowOf(view[0]);
        // The object registered on the web view under this name must be a ReadingApiMediator; the
        // assertion message shows what was found.
        Object bridge = shadow.getJavascriptInterface("_adobedps_native_bridge");
        assertTrue(String.valueOf(bridge), bridge instanceof ReadingApiMediator);
        JsApiMediator mediator = (JsApiMediator) bridge;

        // Sends the page's two events, naming page.bridge as the bridge's location;
        // ReadingAPIReady is answered with the reading services.
        mediator.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"page.bridge\"}},"
                + "{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}]");
        // The answer is read from the last URL loaded into the web view, a call to _initialize on
        // page.bridge.
        JSONArray init = BridgePage.parse(shadow.getLastLoadedUrl(), "page.bridge", "_initialize");
        assertEquals("trusted", BridgePage.update(init, "readingService").getJSONObject("currentFolio").getString("id"));
        assertEquals(1, BridgePage.update(init, "folioDataService").getInt("totalArticlesInFolio"));
        assertNotNull(BridgePage.find(init, "transactionManager"));
        assertNotNull(BridgePage.find(init, "deviceService"));

        // Calls getArticleMetaData for the current article, relativeIndex 0, with callbackId 7, so
        // the reply can be matched.
        mediator.out("{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":"
                + "\"folioDataService\",\"data\":{\"method\":\"getArticleMetaData\",\"relativeIndex\":0,\"callbackId\":7}}]}}");
        // Runs pending main-looper work, so the reply has been loaded before the URL is read.
        ShadowLooper.idleMainLooper();
        JSONObject reply = BridgePage.parse(shadow.getLastLoadedUrl(), "page.bridge", "_update")
                .getJSONObject(0).getJSONObject("update");
        // The reply carries the matching callback id, status 1 and the title written in Folio.xml.
        assertEquals(7, reply.getInt("callbackId"));
        assertEquals(1, reply.getInt("status"));
        assertEquals("HTML page", reply.getString("title"));

        // Unloaded, the page's bridge leaves the services until its page is ready again.
        view[0].unloadContent();
        assertFalse(graph.get(ReadingApi.class)._mediators.contains(mediator));
    }

    /**
     * Depth-first search that returns the first view of the type, the root itself included, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between tries; the
        // final assertion fails if time ran out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
