/*
 * Drives the app's server jobs end to end through the library screen and the operation factory
 * against the server that the rule runs on 127.0.0.1. It checks sign-in, preview loading, paused,
 * cancelled and resumed downloads, updates, archiving, sign-out, folio info, configuration and
 * error logging. Each test gets a new LibraryScreen before it runs and closes it afterwards, and
 * most tests begin with signInAndUpdate, which returns the free folio. Jobs are watched through a
 * folio's changed signal or an operation's progress signal and awaited with Await.until polling.
 * Between steps the server's content is edited on disk under the rule's content directory, so the
 * server offers new versions.
 */
package pl.welnelix.gdynia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dagger.ObjectGraph;
import pl.welnelix.gdynia.android.auth.AuthenticationFragment;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.library.CoverView;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioDownloadProgress;
import pl.welnelix.gdynia.android.library.operation.FolioUpdate;
import pl.welnelix.gdynia.android.library.operation.LoadPreview;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.library.operation.PartDownload;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.testing.Await;
import pl.welnelix.gdynia.android.testing.LibraryScreen;
import pl.welnelix.gdynia.android.testing.ReadingScreen;
import pl.welnelix.gdynia.android.testing.StandInServerRule;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * The server jobs of the mode without an account id (the settings' AccountId is empty): the app
 * signs in at the distribution service and sends its ticket on every call. Each test starts the
 * app's library screen against the servers' stand-in. Jobs the native library screen has no
 * control for (archive, folio info) are started as the JavaScript library starts them:
 * from the graph's OperationFactory on its BackgroundExecutor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentViewerJobsTest {

    /**
     * Shared by every test: the tests edit its content directory, and its server object holds and
     * releases articles, sets the ticket lifetime and records logged events.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Created anew before each test; the model is read from it once, so tests can poll folios and
     * sign-in state.
     */
    private LibraryScreen _screen;
    private LibraryModel _libraryModel;

    @Before
    public void startLibraryScreen() {
        _screen = new LibraryScreen();
        _libraryModel = _screen.getLibraryModel();
    }

    @After
    public void closeLibraryScreen() throws Exception {
        // Runs after each test, whether it passed or failed, so each screen is closed before the
        // next test opens its own.
        _screen.close();
    }

    @Test
    public void signInRejectsAWrongPasswordThenTheLibraryFillsWithCoverAndPreview() {
        // Signed out, the start's update asks the server nothing.
        assertTrue(_libraryModel.getFolios().isEmpty());

        // The dialog returned by the first, wrong attempt is kept, so its error text and later its
        // removal can be checked.
        AuthenticationFragment dialog = _screen.enterCredentials(StandInServerRule.EMAIL, "wrong");
        TextView error = (TextView) dialog.getDialog().findViewById(R.id.error_text);
        // Polls rather than asserting at once, because the error is shown only after the server
        // has answered.
        Await.until("the wrong password's error", () -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        // A refusal, not the network failure message.
        assertEquals(dialog.getString(R.string.authentication_failed), error.getText().toString());
        // Waits for the library to go idle before reading isSignedIn, so the refused attempt has
        // fully ended.
        _screen.awaitIdleLibrary();
        assertFalse(_libraryModel.isSignedIn());

        // The second attempt uses the right password; the dialog kept from the first attempt no
        // longer being added marks the success.
        _screen.enterCredentials(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        Await.until("the dialog to close", () -> !dialog.isAdded());
        assertTrue(_libraryModel.isSignedIn());
        // The password is not stored: a later start renews the stored ticket.
        assertFalse(MainApplication.getApplication().getSharedPreferences("DistributionPrefs", 0).getAll()
                .containsValue(StandInServerRule.PASSWORD));

        // Showing the screen again runs the library update, which, now signed in, receives two
        // folios: the free one and the paid one.
        _screen.showAgain();
        Await.until("both folios in the library", () -> _libraryModel.getFolios().size() == 2);
        // Without an account only free or installed folios are shown: the free one, with its preview.
        Await.until("the free folio's cover", () -> _screen.coverViews().size() == 1);
        CoverView cover = _screen.coverViews().get(0);
        // The preview ImageView gets a drawable only once the cover's preview has been loaded.
        Await.until("the cover's preview", () -> ((ImageView) cover.findViewById(R.id.cover_preview)).getDrawable() != null);
    }

    @Test
    public void previewTransactionStoresTheServersPreviewImage() throws Exception {
        Folio folio = signInAndUpdate();
        // Builds a portrait preview job for the free folio at 200 by 300 and starts it on the
        // background executor.
        LoadPreview preview = factory().createLoadPreview("preview", folio, Orientation.PORTRAIT, 200, 300);
        start(preview);
        Await.until("the preview", preview::isDone);
        assertEquals(OperationState.COMPLETED, preview.getState());
        // The stored image must match, byte for byte, the folio's portrait preview in the server's
        // content directory.
        byte[] served = Files.readAllBytes(new File(server.getContentDir(), StandInServerRule.FREE_FOLIO_ID + "/preview-portrait.png").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(preview.getPreviewImagePath()).toPath()));
    }

    @Test
    public void coverTapDownloadsTheFreeFolioThroughPauseAndResumeToInstalled() {
        Folio folio = signInAndUpdate();
        assertFalse(folio.isInstalled());

        // Paused at the first change the running download makes to the folio, before it fetches
        // anything.
        AtomicReference<Operation<?>> download = new AtomicReference<>();
        // Runs on every change of the folio; compareAndSet lets only the first change made by an
        // active FolioDownload pause it, so later changes, including those after the resume, leave
        // the download alone.
        Signal.Handler<List<PropertyChange<Folio>>> pauser = changes -> {
            Operation<?> operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof FolioDownload && operation.isActive() && download.compareAndSet(null, operation)) {
                assertTrue(operation.pause());
            }
        };
        folio.getChangedSignal().add(pauser);
        // Tapping the only cover shown starts the download, as a user would.
        _screen.coverViews().get(0).performClick();
        Await.until("the download to pause", () -> download.get() != null && download.get().isPaused());
        assertFalse(folio.isInstalled());
        assertTrue(folio.getArticles().isEmpty());

        // Resume must report success; the same operation then runs on until the folio is
        // installed.
        assertTrue(download.get().resume());
        // Being installed is not enough: the folio must also have no state-changing operation
        // left, so the download has fully ended before its state is read.
        Await.until("the folio installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
        assertTrue(folio.isViewable());
        assertEquals(OperationState.COMPLETED, download.get().getState());
        assertEquals(1, folio.getArticles().size());
        // The single article's root holds the downloaded Folio.xml.
        assertTrue(new File(folio.getArticles().get(0).getRoot(), "Folio.xml").exists());
        folio.getChangedSignal().remove(pauser);
    }

    @Test
    public void downloadCancelledAtItsStartLeavesTheFolioToDownloadAgain() {
        Folio folio = signInAndUpdate();
        AtomicReference<Operation<?>> download = new AtomicReference<>();
        // The same first-change hook as in the pause test, but it cancels the download instead.
        Signal.Handler<List<PropertyChange<Folio>>> canceller = changes -> {
            Operation<?> operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof FolioDownload && operation.isActive() && download.compareAndSet(null, operation)) {
                assertTrue(operation.cancel());
            }
        };
        folio.getChangedSignal().add(canceller);
        _screen.coverViews().get(0).performClick();
        // The folio having no current operation marks the cancelled download as ended.
        Await.until("the download to end", () -> download.get() != null && folio.getCurrentStateChangingOperation() == null);
        assertEquals(OperationState.CANCELLED, download.get().getState());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        assertTrue(folio.canDownload());
        folio.getChangedSignal().remove(canceller);
    }

    @Test
    public void downloadCancelledBeforeItStartsEndsCleanly() {
        // The JavaScript library adds a download transaction and starts it by a later call; it
        // may cancel it in between.
        Folio folio = signInAndUpdate();
        // Created by the factory but never started; cancelling it must still succeed.
        FolioDownload download = factory().createFolioDownload(folio);
        assertTrue(download.cancel());
        assertEquals(OperationState.CANCELLED, download.getState());
        // A download that was never started never became the folio's current operation.
        assertNull(folio.getCurrentStateChangingOperation());
        assertTrue(folio.canDownload());
    }

    @Test
    public void updatesOfAnInstalledTwoArticleFolioInstallTheNewFilesThenArchiveDeletesIt() throws Exception {
        // Gives the server's free folio a second article before the download, so the installed
        // folio has two.
        File folioDir = addSecondArticle();
        Folio folio = download(signInAndUpdate());
        // One base time for all rounds, so each version's files are dated later than those of the
        // version before.
        long now = System.currentTimeMillis();
        // Five rounds, versions 2 to 6; each round makes the server offer the next version and
        // updates the installed folio to it.
        for (int version = 2; version <= 6; version++) {
            // The server gets the next version of the folio and of both articles, each with a new file.
            for (String name : new String[] {"folio.properties", "articles/cover/article.properties", "articles/back/article.properties"}) {
                append(folioDir, name, "serverVersion=" + version);
            }
            for (String article : new String[] {"cover", "back"}) {
                // For version 3, for example, each article gets a one-byte note3.txt dated now
                // plus 6000 ms.
                File note = new File(folioDir, "articles/" + article + "/note" + version + ".txt");
                Files.write(note.toPath(), new byte[] {'v'});
                // Newer than the issue list the app holds, whose date has whole seconds.
                assertTrue(note.setLastModified(now + version * 2000));
            }
            // Keeps the highest progress seen, in thousandths of the total bytes; 512 of 2048
            // bytes gives 250.
            AtomicLong mostPerMille = new AtomicLong();
            // The watcher runs on each progress event; accumulateAndGet with Math::max keeps the
            // largest value atomically.
            update(folio, operation -> mostPerMille.accumulateAndGet(
                    operation.getProgress().getBytesDownloaded() * 1000 / operation.getProgress().getTotalBytes(), Math::max));
            // It must be positive, and the check below keeps it at most 1000, so downloaded bytes
            // never exceed the total.
            assertTrue(mostPerMille.get() > 0);
            assertEquals(version, folio.getInstalledVersion());
            assertTrue(folio.isInstalled());
            assertTrue(mostPerMille.get() + "‰", mostPerMille.get() <= 1000);
            assertEquals(2, folio.getArticles().size());
            // Each article must now hold the note file added in this round.
            for (Article article : folio.getArticles()) {
                assertTrue(new File(article.getRoot(), "note" + version + ".txt").exists());
            }
        }
        // After the last update, archiving removes the installation; the wait ends once the folio
        // is neither installed nor busy.
        start(factory().createFolioArchive(folio));
        Await.until("the archive", () -> !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
    }

    @Test
    public void updatesFetchAnArticleAddedToASectionAndTheNewVersionOfItsLowerVersionedArticle() throws Exception {
        // The free folio gets the back article, and cover is raised to version 2 before the first
        // download.
        File folioDir = addSecondArticle();
        append(folioDir, "articles/cover/article.properties", "serverVersion=2");
        Folio folio = download(signInAndUpdate());

        // The publisher adds "pier" at version 1 beside cover (version 2) and back (version 1).
        File pier = new File(folioDir, "articles/pier");
        assertTrue(pier.mkdir());
        // Pier copies back's files, including back's properties file, which has no version line.
        for (String name : new String[] {"Folio.xml", "page.png", "article.properties"}) {
            Files.copy(new File(folioDir, "articles/back/" + name).toPath(), new File(pier, name).toPath());
        }
        // Newer than the issue list the app holds, whose date has whole seconds.
        assertTrue(new File(pier, "page.png").setLastModified(System.currentTimeMillis() + 2000));
        // Raises the folio to version 2, so the next library update offers an update.
        append(folioDir, "folio.properties", "serverVersion=2");
        update(folio, operation -> {});
        // The added article comes third, after cover and back.
        Article added = folio.getArticles().get(2);
        assertEquals("pier", added.getId());
        assertTrue(new File(added.getRoot(), "page.png").exists());
        // Opens the reading screen on the folio by its id; the screen must not finish at once, and
        // its current folio must include the added article.
        FolioActivity reading = Robolectric.buildActivity(FolioActivity.class, new Intent().putExtra("folioId", folio.getId())).setup().get();
        assertFalse(reading.isFinishing());
        assertTrue(ReadingScreen.get(FolioViewModel.class).getCurrentFolio().getArticles().contains(added));

        // Then only back, below cover's version, gets a new one, with a new file.
        append(folioDir, "articles/back/article.properties", "serverVersion=2");
        // The note is dated 4 s ahead, later than pier's page at 2 s.
        File note = new File(folioDir, "articles/back/note.txt");
        Files.write(note.toPath(), new byte[] {'v'});
        assertTrue(note.setLastModified(System.currentTimeMillis() + 4000));
        // Raises the folio to version 3 for the second update.
        append(folioDir, "folio.properties", "serverVersion=3");
        update(folio, operation -> {});
        assertTrue(new File(folio.getArticles().get(0).getRoot(), note.getName()).exists());
    }

    @Test
    public void cancelWhilePartsAreInFlightLeavesTheFolioUninstalledAndNoThreadThrows() throws Exception {
        addSecondArticle();
        Folio folio = signInAndUpdate();
        // Collects whatever any thread fails with; a copy-on-write list takes additions from
        // several threads.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The previous default handler is kept and restored in finally, so later tests get the
        // usual one.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> uncaught.add(throwable));
        try {
            // Five runs give the timing between the cancel and the ending parts several chances to
            // fail.
            for (int run = 0; run < 5; run++) {
                // Holding both articles keeps their part downloads waiting at the server, so both
                // are still in flight when the folio's download is cancelled.
                server.getServer().holdArticle("cover");
                server.getServer().holdArticle("back");
                // A new download each run, started directly through the factory instead of through
                // the cover.
                FolioDownload download = factory().createFolioDownload(folio);
                start(download);
                Await.until("both parts in flight", () -> folio.getArticles().size() == 2
                        && folio.getArticles().stream().allMatch(article -> article.getCurrentStateChangingOperation() instanceof PartDownload));
                // Captured before the cancel, so the parts can still be awaited afterwards.
                List<Operation<?>> parts = new ArrayList<>();
                folio.getArticles().forEach(article -> parts.add(article.getCurrentStateChangingOperation()));
                assertTrue(download.cancel());
                Await.until("the download to end", () -> download.isDone() && folio.getCurrentStateChangingOperation() == null);

                // The parts end after their folio's download.
                server.getServer().releaseArticles();
                Await.until("the parts to end", () -> parts.stream().allMatch(Operation::isDone));
                assertFalse(folio.isInstalled());
                // The failure message lists the collected throwables.
                assertTrue(uncaught.toString(), uncaught.isEmpty());
            }
        } finally {
            // Releases held articles even when an assertion failed, so no request is left waiting
            // at the server.
            server.getServer().releaseArticles();
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void signOutKeepsTheInstalledFolioWhichArchiveThenDeletes() throws Exception {
        Folio folio = download(signInAndUpdate());
        // Kept so that the deletion of the article's files on disk can be checked after archiving.
        File articleRoot = folio.getArticles().get(0).getRoot();

        // Signed out, the library keeps only what is installed: the paid folio goes.
        _libraryModel.signOut();
        // Also waits for the model to have no current operation, so the sign-out's change to the
        // library is complete.
        Await.until("the sign-out", () -> !_libraryModel.isSignedIn() && _libraryModel.getCurrentStateChangingOperation() == null);
        assertEquals(1, _libraryModel.getFolios().size());
        assertTrue(folio.isInstalled());

        // Archived while signed out, the folio is reset and leaves the library and the database.
        start(factory().createFolioArchive(folio));
        Await.until("the folio out of the library", () -> _libraryModel.getFolios().isEmpty() && folio.getCurrentStateChangingOperation() == null);
        assertFalse(folio.isInstalled());
        assertFalse(articleRoot.exists());
        // The database no longer has a row for the free folio's id.
        assertNull(Folio.getDao().queryForId(StandInServerRule.FREE_FOLIO_ID));
    }

    @Test
    public void folioInfoBringsOneFolioByItsProductId() {
        // Signed in through the model: the screen's sign-in would update the whole library.
        assertNotNull(_libraryModel.signIn(StandInServerRule.EMAIL, StandInServerRule.PASSWORD));
        // Waits for the sign-in to end; the library stays empty because no update was run.
        _screen.awaitIdleLibrary();
        assertTrue(_libraryModel.getFolios().isEmpty());

        // Builds the folio-info job for the paid product id; the job fills the given library
        // model.
        Operation<?> info = factory().createGetFolioInfo("info", StandInServerRule.PAID_PRODUCT_ID, _libraryModel);
        start(info);
        Await.until("the folio info", info::isDone);
        assertEquals(OperationState.COMPLETED, info.getState());
        assertEquals(1, _libraryModel.getFolios().size());
        // The folio is looked up by its folio id, which is a separate constant from its product
        // id.
        Folio folio = _libraryModel.getFolios().get(StandInServerRule.PAID_FOLIO_ID);
        assertEquals(StandInServerRule.PAID_PRODUCT_ID, folio.getProductId());
        assertEquals("1", folio.getFolioNumber());
    }

    @Test
    public void configurationServiceSetsTheEndpointsKeepingTheLocalPaths() {
        // Polls the settings service from the application graph, since the endpoints appear only
        // once the configuration answer has arrived.
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        // Not in the local settings: only the service's answer brings it.
        Await.until("the service's endpoints", () -> settings.getString("Endpoints/ExplodedContentService") != null);
        assertEquals("http://127.0.0.1:8642", settings.getString("Endpoints/ExplodedContentService"));
        assertEquals("http://127.0.0.1:8642/fulfillment", settings.getString("Endpoints/FulfillmentEdge"));
        assertEquals("http://127.0.0.1:8642/entitlement", settings.getString("Endpoints/EntitlementOrigin"));
    }

    @Test
    public void issueListRefusedForAnExpiredTicketIsLoggedAsAClientEvent() {
        // With a zero lifetime, each ticket the server issues is already expired, so the issue
        // list is refused.
        server.getServer().setTicketLifetimeMillis(0);
        _screen.signIn(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);

        _screen.showAgain();
        // The first logged event must be the issue-list error.
        Await.until("a client event", () -> !server.getServer().getLoggedEvents().isEmpty());
        Map<String, String> event = server.getServer().getLoggedEvents().get(0);
        assertEquals("/logging/loggingservice/logClientEvent", event.get("route"));
        assertEquals("ViewerIssueListError", event.get("code"));
        // The description must contain the 401 status; the assertion message shows the full
        // description if it does not.
        assertTrue(event.get("description"), event.get("description").contains("externalErrorCode=401"));
        _screen.awaitIdleLibrary();
        assertTrue(_libraryModel.getFolios().isEmpty());
    }

    /** Signs in, shows the library screen again and returns the free folio, with its cover shown. */
    private Folio signInAndUpdate() {
        // Signs in through the screen; showing it again then runs the update that fetches the
        // issue list.
        _screen.signIn(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        _screen.showAgain();
        Await.until("the free folio", () -> _libraryModel.getFolios().get(StandInServerRule.FREE_FOLIO_ID) != null);
        // Waits for the idle library before counting covers, so the update has ended.
        _screen.awaitIdleLibrary();
        Await.until("its cover", () -> _screen.coverViews().size() == 1);
        return _libraryModel.getFolios().get(StandInServerRule.FREE_FOLIO_ID);
    }

    /** Updates the library, then the folio that the server offers anew, to its end. */
    private void update(Folio folio, Signal.Handler<Operation<FolioDownloadProgress>> watcher) {
        // A library update first, so the folio learns of the server's newer version and canUpdate
        // turns true.
        assertNotNull(_libraryModel.update());
        _screen.awaitIdleLibrary();
        assertTrue(folio.canUpdate());
        FolioUpdate update = factory().createFolioUpdate(folio);
        // The watcher is added before the start, so no progress event is missed.
        update.getProgressSignal().add(watcher);
        start(update);
        Await.until("the update to end", update::isDone);
        // Removed only now: signals hold their handlers weakly.
        update.getProgressSignal().remove(watcher);
        assertEquals(OperationState.COMPLETED, update.getState());
        // The update's own state is done, but the folio is also awaited until it is free, so the
        // next update can start.
        Await.until("the folio free for the next", () -> folio.getCurrentStateChangingOperation() == null);
        assertFalse(folio.canUpdate());
    }

    private static void append(File folioDir, String path, String line) throws Exception {
        // Surrounds the line with newlines, so it stands on its own line even if the file has no
        // final newline; getBytes uses the platform charset.
        Files.write(new File(folioDir, path).toPath(), ("\n" + line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    /** Gives the server's free folio a second article, a copy of its first. */
    private File addSecondArticle() throws Exception {
        // The server-side files of the folio live under its id in the content directory.
        File folioDir = new File(server.getContentDir(), StandInServerRule.FREE_FOLIO_ID);
        File back = new File(folioDir, "articles/back");
        // mkdir fails if back already exists, so the test stops instead of copying over an
        // existing article.
        assertTrue(back.mkdir());
        for (String name : new String[] {"Folio.xml", "page.png"}) {
            Files.copy(new File(folioDir, "articles/cover/" + name).toPath(), new File(back, name).toPath());
        }
        // Only a title is written, with no version line.
        Files.write(new File(back, "article.properties").toPath(), "title=Back\n".getBytes());
        return folioDir;
    }

    /** Taps the folio's cover and waits until the download has installed it. */
    private Folio download(Folio folio) {
        // Taps the only cover shown, which starts the download.
        _screen.coverViews().get(0).performClick();
        Await.until("the folio installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
        return folio;
    }

    private static OperationFactory factory() {
        return MainApplication.getApplication().getApplicationGraph().get(OperationFactory.class);
    }

    private static void start(Operation<?> operation) {
        // Starts the job on the app's BackgroundExecutor; a second start throws
        // DoubleStartException, which is turned into a test failure.
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        try {
            operation.start(graph.get(BackgroundExecutor.class));
        } catch (Operation.DoubleStartException e) {
            throw new AssertionError(e);
        }
    }
}
