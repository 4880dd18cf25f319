package pl.welnelix.gdynia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import dagger.ObjectGraph;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pl.welnelix.gdynia.android.auth.AuthenticationFragment;
import pl.welnelix.gdynia.android.library.CoverView;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.testing.AppStatics;
import pl.welnelix.gdynia.android.testing.Await;
import pl.welnelix.gdynia.android.testing.StandInServerRule;

/**
 * The server jobs of the mode without an account id (the settings' AccountId is empty): the app
 * signs in at the distribution service and sends its ticket on every call. Each test starts the
 * app's library screen against the servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentViewerJobsTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private ActivityController<LibraryActivity> _controller;
    private LibraryModel _libraryModel;

    @Before
    public void startLibraryScreen() {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        // A device with its storage mounted and free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        _controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        _libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        Await.until("the start's library update", () -> _libraryModel.getCurrentStateChangingOperation() == null);
    }

    @After
    public void stopLibraryScreen() throws Exception {
        Await.until("the library's operations", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        _controller.pause().stop().destroy();
        AppStatics.reset();
    }

    @Test
    public void signInThroughTheDialogRejectsAWrongPasswordThenFillsTheLibrary() {
        assertTrue(_libraryModel.getFolios().isEmpty());

        AuthenticationFragment dialog = enterCredentials(StandInServerRule.EMAIL, "wrong");
        TextView error = (TextView) dialog.getDialog().findViewById(R.id.error_text);
        Await.until("the wrong password's error", () -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        System.out.println("T " + System.currentTimeMillis() + " error shown");
        assertFalse(_libraryModel.isSignedIn());

        enterCredentials(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        Await.until("the dialog to close", () -> !dialog.isAdded());
        assertTrue(_libraryModel.isSignedIn());

        // The library screen shown again updates the library with the new ticket.
        _controller.pause().resume();
        Await.until("both folios in the library", () -> _libraryModel.getFolios().size() == 2);
        // Without an account only free or installed folios are shown: the free one.
        Await.until("the free folio's cover in the grid", () -> coverViews().size() == 1);
        Await.until("the covers' previews", () -> {
            for (CoverView cover : coverViews()) {
                if (((ImageView) cover.findViewById(R.id.cover_preview)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void coverTapDownloadsTheFreeFolioThroughPauseAndResumeToInstalled() throws Exception {
        Folio folio = signInAndUpdate(StandInServerRule.FREE_FOLIO_ID);
        assertFalse(folio.isInstalled());

        // Paused by the first change the running download makes to the folio, before it fetches
        // anything.
        AtomicReference<Operation<?>> paused = new AtomicReference<>();
        Signal.Handler<List<PropertyChange<Folio>>> pauser = changes -> {
            Operation<?> operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof FolioDownload && operation.isActive() && paused.compareAndSet(null, operation)) {
                assertTrue(operation.pause());
            }
        };
        folio.getChangedSignal().add(pauser);
        coverViews().get(0).performClick();
        Await.until("the download to pause", () -> paused.get() != null && paused.get().isPaused());
        assertFalse(folio.isInstalled());
        assertTrue(folio.getArticles().isEmpty());

        assertTrue(paused.get().resume());
        Await.until("the folio installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
        assertTrue(folio.isViewable());
        assertEquals(OperationState.COMPLETED, paused.get().getState());
        assertEquals(1, folio.getArticles().size());
        assertTrue(new File(folio.getArticles().get(0).getRoot(), "Folio.xml").exists());
        folio.getChangedSignal().remove(pauser);
    }

    @Test
    public void downloadCancelledAtItsStartLeavesTheFolioToDownloadAgain() {
        Folio folio = signInAndUpdate(StandInServerRule.FREE_FOLIO_ID);
        AtomicReference<Operation<?>> cancelled = new AtomicReference<>();
        Signal.Handler<List<PropertyChange<Folio>>> canceller = changes -> {
            Operation<?> operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof FolioDownload && operation.isActive() && cancelled.compareAndSet(null, operation)) {
                assertTrue(operation.cancel());
            }
        };
        folio.getChangedSignal().add(canceller);
        coverViews().get(0).performClick();
        Await.until("the download to end", () -> cancelled.get() != null && folio.getCurrentStateChangingOperation() == null);
        assertEquals(OperationState.CANCELLED, cancelled.get().getState());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        assertTrue(folio.canDownload());
        folio.getChangedSignal().remove(canceller);
    }

    @Test
    public void installedFolioUpdatesToTheServersNewVersion() throws Exception {
        Folio folio = download(signInAndUpdate(StandInServerRule.FREE_FOLIO_ID));
        assertEquals(1, folio.getInstalledVersion());

        // The server gets version 2 of the folio, whose article has one file more.
        File folioDir = new File(server.getContentDir(), StandInServerRule.FREE_FOLIO_ID);
        File articleDir = new File(folioDir, "articles/cover");
        append(new File(folioDir, "folio.properties"), "serverVersion=2\n");
        append(new File(articleDir, "article.properties"), "serverVersion=2\n");
        append(new File(articleDir, "note.txt"), "version 2\n");
        // Newer than the issue list the app holds, whose date has whole seconds.
        assertTrue(new File(articleDir, "note.txt").setLastModified(System.currentTimeMillis() + 2000));

        _controller.pause().resume();
        Await.until("the new version in the library", () -> folio.getCurrentServerVersion() == 2 && _libraryModel.getCurrentStateChangingOperation() == null);
        assertTrue(folio.canUpdate());

        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        graph.get(OperationFactory.class).createFolioUpdate(folio).start(graph.get(BackgroundExecutor.class));
        Await.until("the update installed", () -> folio.getCurrentStateChangingOperation() == null && folio.getInstalledVersion() == 2);
        assertTrue(folio.isInstalled());
        assertTrue(new File(folio.getArticles().get(0).getRoot(), "note.txt").exists());
    }

    @Test
    public void signOutKeepsTheInstalledFolioWhichArchiveThenDeletes() throws Exception {
        Folio folio = download(signInAndUpdate(StandInServerRule.FREE_FOLIO_ID));
        File articleRoot = folio.getArticles().get(0).getRoot();

        // Signed out, the library keeps only what is installed.
        _libraryModel.signOut();
        Await.until("the sign-out", () -> !_libraryModel.isSignedIn() && _libraryModel.getCurrentStateChangingOperation() == null);
        assertEquals(1, _libraryModel.getFolios().size());
        assertTrue(folio.isInstalled());

        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        graph.get(OperationFactory.class).createFolioArchive(folio).start(graph.get(BackgroundExecutor.class));
        Await.until("the folio out of the library", () -> _libraryModel.getFolios().isEmpty() && folio.getCurrentStateChangingOperation() == null);
        assertFalse(folio.isInstalled());
        assertFalse(articleRoot.exists());
        assertNull(Folio.getDao().queryForId(StandInServerRule.FREE_FOLIO_ID));
    }

    @Test
    public void folioInfoBringsOneFolioByItsProductId() {
        enterCredentials(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        Await.until("the sign-in", () -> _libraryModel.isSignedIn() && _libraryModel.getCurrentStateChangingOperation() == null);
        assertTrue(_libraryModel.getFolios().isEmpty());

        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        Operation<?> info = graph.get(OperationFactory.class).createGetFolioInfo("info", StandInServerRule.PAID_PRODUCT_ID, _libraryModel);
        startOn(info, graph.get(BackgroundExecutor.class));
        Await.until("the folio info", () -> info.isDone());
        assertEquals(OperationState.COMPLETED, info.getState());
        assertEquals(1, _libraryModel.getFolios().size());
        Folio folio = _libraryModel.getFolios().get(StandInServerRule.PAID_FOLIO_ID);
        assertEquals(StandInServerRule.PAID_PRODUCT_ID, folio.getProductId());
        assertEquals("1", folio.getFolioNumber());
    }

    @Test
    public void configurationServiceSetsTheEndpointsKeepingTheLocalPaths() {
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        // Not in the local settings: only the service's answer brings it.
        Await.until("the service's endpoints", () -> settings.getString("Endpoints/ExplodedContentService") != null);
        assertEquals("http://127.0.0.1:8642", settings.getString("Endpoints/ExplodedContentService"));
        assertEquals("http://127.0.0.1:8642/fulfillment", settings.getString("Endpoints/FulfillmentEdge"));
        assertEquals("http://127.0.0.1:8642/entitlement", settings.getString("Endpoints/EntitlementOrigin"));
    }

    @Test
    public void issueListRefusedWithAnExpiredTicketIsLoggedAsAClientEvent() {
        server.getServer().setTicketLifetimeMillis(0);
        enterCredentials(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        Await.until("the sign-in", () -> _libraryModel.isSignedIn() && _libraryModel.getCurrentStateChangingOperation() == null);

        _controller.pause().resume();
        Await.until("a client event", () -> !server.getServer().getLoggedEvents().isEmpty());
        Map<String, String> event = server.getServer().getLoggedEvents().get(0);
        assertEquals("/logging/loggingservice/logClientEvent", event.get("route"));
        assertEquals("ViewerIssueListError", event.get("code"));
        assertTrue(event.get("description"), event.get("description").contains("externalErrorCode=401"));
        assertTrue(_libraryModel.getFolios().isEmpty());
    }

    /** Taps the folio's cover and waits until the download has installed it. */
    private Folio download(Folio folio) {
        coverViews().get(0).performClick();
        Await.until("the folio installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
        return folio;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void startOn(Operation operation, java.util.concurrent.Executor executor) {
        try {
            operation.start(executor);
        } catch (Operation.DoubleStartException e) {
            throw new AssertionError(e);
        }
    }

    private static void append(File file, String text) throws java.io.IOException {
        java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** Signs in through the dialog, shows the library screen again and returns the folio. */
    private Folio signInAndUpdate(String folioId) {
        enterCredentials(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        Await.until("the sign-in", () -> _libraryModel.isSignedIn());
        _controller.pause().resume();
        Await.until("the folio " + folioId, () -> _libraryModel.getFolios().get(folioId) != null && _libraryModel.getCurrentStateChangingOperation() == null);
        Await.until("its cover", () -> coverViews().size() == 1);
        return _libraryModel.getFolios().get(folioId);
    }

    private AuthenticationFragment enterCredentials(String email, String password) {
        LibraryActivity activity = _controller.get();
        AuthenticationFragment dialog = (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
        if (dialog == null) {
            activity.showAuthentication();
            dialog = (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
        }
        assertNotNull(dialog);
        View content = dialog.getDialog().findViewById(R.id.sign_in_button).getRootView();
        ((EditText) content.findViewById(R.id.auth_id_input)).setText(email);
        ((EditText) content.findViewById(R.id.auth_password_input)).setText(password);
        content.findViewById(R.id.sign_in_button).performClick();
        return dialog;
    }

    private List<CoverView> coverViews() {
        List<CoverView> covers = new ArrayList<>();
        collectCovers(_controller.get().getWindow().getDecorView(), covers);
        return covers;
    }

    private static void collectCovers(View view, List<CoverView> covers) {
        if (view instanceof CoverView) {
            if (((TextView) view.findViewById(R.id.cover_title)).getText().length() > 0) {
                covers.add((CoverView) view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCovers(((ViewGroup) view).getChildAt(i), covers);
            }
        }
    }
}
