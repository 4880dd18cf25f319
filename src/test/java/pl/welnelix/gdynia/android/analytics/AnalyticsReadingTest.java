/*
 * Builds an installed folio by hand and checks that opening it reaches analytics. The test copies
 * the bundled test content into a temporary folder, parses its Folio.xml with the graph's
 * FolioXmlReader and creates the folio and its article through FolioFactory. It then persists the
 * folio so FolioActivity can open it by id. The test turns analytics on first, then polls the
 * SDK's recorded hits until a content-view hit appears or ten seconds pass.
 */
package pl.welnelix.gdynia.android.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import dagger.ObjectGraph;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.adobe.adms.measurement.ADMS_Measurement;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.utils.PreferencesService;

/**
 * Folio analytics: with tracking agreed to, an installed folio (the test content's page with an
 * overlay of each kind) opened on the reading screen sends its content view, named by folio and
 * article, to the analytics SDK's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReadingTest {

    /**
     * A JUnit rule field, so it runs around the test.
     */
    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    /**
     * Holds the copied folio; JUnit deletes it after the test.
     */
    @Rule
    public final TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void folioContentViewReachesTheSdk() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // Tracking must be enabled before the screen opens, or no content view would be sent.
        graph.get(PreferencesService.class).setBoolean(R.string.key_analyticsEnabled, true);
        // Layout is <temp>/folio/pages: the article's files live in pages, and its parent is used
        // as the folio root below.
        File root = new File(_temp.getRoot(), "folio/pages");
        assertTrue(root.mkdirs());
        // The bundled Folio.xml is located only to find its folder; every file beside it is
        // copied.
        File content = new File(getClass().getResource("/content/testfolio/articles/pages/Folio.xml").toURI()).getParentFile();
        for (File file : content.listFiles()) Files.copy(file.toPath(), new File(root, file.getName()).toPath());

        // The parsed descriptor carries the article's target dimensions, which the folio reuses
        // below.
        ArticleDescriptor articleDescriptor = graph.get(FolioXmlReader.class)
                .readArticleFolioXml(new FileInputStream(new File(root, "Folio.xml")), root, false);
        // Index 0 makes this the folio's first article.
        articleDescriptor.index = 0;
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        // The id is what the activity is opened with below ("folioId"), and the issueId "Tracked"
        // is the text the expected hit name carries.
        folioDescriptor.id = "tracked";
        folioDescriptor.issueId = "Tracked";
        folioDescriptor.orientation = SupportedOrientations.PORTRAIT_ONLY;
        folioDescriptor.targetDimensions = articleDescriptor.targetDimensions;
        folioDescriptor.root = root.getParentFile();
        Folio folio = graph.get(FolioFactory.class).createFolio(folioDescriptor);
        Article article = graph.get(FolioFactory.class).createArticle(articleDescriptor, folio);
        // The article is associated with the folio before persisting, so the saved folio includes
        // it.
        article.associateFolio(folio);
        folio.persist();

        ADMS_Measurement sdk = ADMS_Measurement.sharedInstance(MainApplication.getAppContext());
        // Baseline so that only hits sent after the activity opens are examined.
        int before = sdk.getHits().size();
        // Only the "folioId" extra is given; the activity loads the persisted folio by that id.
        Robolectric.buildActivity(FolioActivity.class, new Intent().putExtra("folioId", "tracked")).setup();
        List<String> pages = awaitHits(sdk, before, "Content View");
        // has matches by prefix, so any appState beginning with "Content View | Tracked" passes,
        // whatever follows.
        assertTrue(pages.toString(), has(pages, "Content View | Tracked"));
    }

    /**
     * Polls for up to 10 000 ms of wall-clock time. Each round advances the main looper by 16 ms,
     * sleeps 5 ms for other threads and rebuilds the list from scratch out of the hits after the
     * baseline. The loop ends as soon as one entry starts with the name. The final assertion
     * prints the list on a timeout, and the list is returned for further checks.
     */
    private static List<String> awaitHits(ADMS_Measurement sdk, int before, String name) throws Exception {
        List<String> pages = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (!has(pages, name) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
            pages.clear();
            for (ADMS_Measurement.Hit hit : sdk.getHits().subList(before, sdk.getHits().size())) pages.add(hit.appState);
        }
        assertTrue(pages.toString(), has(pages, name));
        return pages;
    }

    /**
     * Advances the main looper's clock by 16 ms and runs every task due within that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * True when any entry starts with the name; null entries are skipped.
     */
    private static boolean has(List<String> pages, String name) {
        for (String page : pages) {
            if (page != null && page.startsWith(name)) return true;
        }
        return false;
    }
}
