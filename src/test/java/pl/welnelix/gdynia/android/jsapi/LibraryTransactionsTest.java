/*
 * Runs the library's transactions from start to finish through a BridgePage, against the server
 * that StandInServerRule provides. Before each test, the app starts with mounted storage, waits
 * until LibraryModel has no state-changing operation, and opens the bridge. It then signs in and
 * runs a library update, and both must end in state 400. Tests add transactions with ids page-1,
 * page-2 and so on, drive them with start, pause, resume, cancel or suspend, and check the states
 * the page saw and LibraryModel afterwards. Tests that rewrite server files restore them in
 * finally, because one server serves the whole class.
 */
package pl.welnelix.gdynia.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import com.android.vending.billing.IInAppBillingService;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.testing.StandInServerRule;

/**
 * The library's transactions through the JavaScript library API, from the started app against the
 * servers' stand-in: the page signs in and updates the library, then adds transactions on its
 * folios and starts, pauses, resumes and cancels them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTransactionsTest {

    /**
     * One server for every test in the class, so a test that changes its content files must put
     * them back.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    private LibraryActivity _activity;
    private BridgePage _page;
    /**
     * JUnit makes a new instance for every test method, so ids restart at page-1 in each test.
     */
    private int _ids = 0;

    @Before
    public void signInAndUpdateTheLibrary() throws Exception {
        // The device's shared storage, where folios are kept, is there, with room to spare.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers stats for "/" with total, free and available blocks all set to 100000.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Waits for any operation that startup began, so the sign-in below starts on an idle
        // library.
        awaitIdleLibrary();
        _page = new BridgePage(_activity);
        _page.open(new LibraryApiMediator(_page), "LibraryAPI");

        // Signs in with the server rule's account; run inserts the id and waits for the removal.
        List<Integer> signIn = run("{\"type\":\"UserSigninTransaction\",\"username\":\""
                + StandInServerRule.EMAIL + "\",\"password\":\"" + StandInServerRule.PASSWORD + "\"}");
        assertEquals(signIn.toString(), 400, last(signIn));
        // The library update runs only after sign-in has ended, since run blocks until removal.
        List<Integer> update = run("{\"type\":\"LibraryUpdateTransaction\"}");
        assertEquals(update.toString(), 400, last(update));
    }

    @After
    public void restoreTheStore() {
        // Clears the billing service after every test, so PayingStore set by one test doesn't
        // carry over into the next.
        IInAppBillingService.Stub.setServiceForTest(null);
    }

    @Test
    public void signInAndUpdateBringTheAccountsFoliosToThePage() throws Exception {
        // await returns the nested update object, the one that holds isUserAuthenticated.
        JSONObject signedIn = _page.await("authenticationService", "isUserAuthenticated");
        assertTrue(signedIn.getBoolean("isUserAuthenticated"));

        JSONObject paid = null, free = null;
        for (JSONObject json : _page.updates()) {
            // Folios arrive as "add" arrays on libraryService.folioMap, possibly spread over
            // several updates, so all are scanned and the last match for each id is kept.
            JSONArray added = "libraryService.folioMap".equals(json.optString("path")) ? json.optJSONArray("add") : null;
            for (int i = 0; added != null && i < added.length(); i++) {
                JSONObject folio = added.getJSONObject(i);
                if (folio.getString("id").equals(StandInServerRule.PAID_FOLIO_ID)) paid = folio;
                if (folio.getString("id").equals(StandInServerRule.FREE_FOLIO_ID)) free = folio;
            }
        }
        assertNotNull(paid);
        assertNotNull(free);
        assertEquals(StandInServerRule.PAID_PRODUCT_ID, paid.getString("productId"));
        assertEquals("Gdynia Test", paid.getString("title"));
        // The free folio's price is the app's own free-price string.
        assertEquals(_activity.getString(R.string.folio_price_free), free.getString("price"));
        assertTrue(free.getBoolean("isDownloadable"));
        assertFalse(free.getBoolean("isViewable"));
    }

    @Test
    public void downloadIsPausedResumedAndFinishes() throws Exception {
        String id = add("{\"type\":\"DownloadTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}");
        // pause goes out before start; right after start, with no wait, the last state must be
        // 100, because each action already drains the looper.
        _page.transaction(id, "pause");
        _page.transaction(id, "start");
        assertEquals(100, last(_page.states(id)));
        _page.transaction(id, "resume");
        // After resume, the states must include both 100 and 200 and end with 400.
        List<Integer> states = _page.awaitEnd(id);
        assertTrue(states.toString(), states.containsAll(Arrays.asList(100, 200)));
        assertEquals(states.toString(), 400, last(states));
        // The downloaded folio's own map entry must get an update carrying isViewable; await
        // throws if it never comes.
        JSONObject viewable = _page.await("libraryService.folioMap['" + StandInServerRule.FREE_FOLIO_ID + "']", "isViewable");
        assertNotNull(viewable);
    }

    @Test
    public void cancelledOrSuspendedDownloadEndsInError() throws Exception {
        String id = add("{\"type\":\"DownloadTransaction\",\"folio\":\"" + StandInServerRule.PAID_FOLIO_ID + "\"}");
        // cancel is sent straight after add, without start, and the last state must be -1.
        _page.transaction(id, "cancel");
        List<Integer> states = _page.awaitEnd(id);
        assertEquals(states.toString(), -1, last(states));

        String suspended = add("{\"type\":\"DownloadTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}");
        // suspend takes the same path as cancel and must end on -1 as well.
        _page.transaction(suspended, "suspend");
        states = _page.awaitEnd(suspended);
        assertEquals(states.toString(), -1, last(states));
    }

    @Test
    public void updateTransactionBringsTheDownloadedFolioToTheServersNewVersion() throws Exception {
        // Downloads the first version, so the later update has an installed folio to bring
        // forward.
        assertEquals(400, last(run("{\"type\":\"DownloadTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}")));

        // The server gets version 2 of the folio, whose article has one file more; the class's
        // other tests get the server's first version back.
        File folioDir = new File(SERVER.getContentDir(), StandInServerRule.FREE_FOLIO_ID);
        File articleDir = new File(folioDir, "articles/cover");
        // Both properties files get appended to; their first bytes are saved below for the finally
        // block.
        File[] changed = {new File(folioDir, "folio.properties"), new File(articleDir, "article.properties")};
        byte[][] first = {Files.readAllBytes(changed[0].toPath()), Files.readAllBytes(changed[1].toPath())};
        File note = new File(articleDir, "note.txt");
        try {
            for (File file : changed) {
                // APPEND keeps each file's first content and adds the new version line at the end.
                Files.write(file.toPath(), "serverVersion=2\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            }
            Files.write(note.toPath(), "version 2\n".getBytes(StandardCharsets.UTF_8));
            // Newer than the issue list the app holds, whose date has whole seconds.
            assertTrue(note.setLastModified(System.currentTimeMillis() + 2000));

            // A fresh library update must notice the new version on the server, so canUpdate turns
            // true.
            assertEquals(400, last(run("{\"type\":\"LibraryUpdateTransaction\"}")));
            Folio folio = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class)
                    .getFolios().get(StandInServerRule.FREE_FOLIO_ID);
            assertTrue(folio.canUpdate());
            List<Integer> states = run("{\"type\":\"UpdateTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}");
            assertEquals(states.toString(), 400, last(states));
            // After the update transaction, the installed version is 2 and the new file sits in
            // the first article's folder.
            assertEquals(2, folio.getInstalledVersion());
            assertTrue(new File(folio.getArticles().get(0).getRoot(), "note.txt").exists());
        } finally {
            // Restored even when an assertion fails, so the class's other tests see the first
            // version.
            Files.write(changed[0].toPath(), first[0]);
            Files.write(changed[1].toPath(), first[1]);
            // Removes the added file, leaving the folder as it was.
            note.delete();
        }
    }

    @Test
    public void viewOpensTheDownloadedFolioAndArchiveRemovesIt() throws Exception {
        // View and archive both need an installed folio, so the download runs first.
        assertEquals(400, last(run("{\"type\":\"DownloadTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}")));

        assertEquals(400, last(run("{\"type\":\"ViewTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}")));
        // The view transaction starts FolioActivity with the folio's id in the "folioId" extra.
        Intent opened = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(StandInServerRule.FREE_FOLIO_ID, opened.getStringExtra("folioId"));

        assertEquals(400, last(run("{\"type\":\"ArchiveTransaction\",\"folio\":\"" + StandInServerRule.FREE_FOLIO_ID + "\"}")));
        // After archiving, the folio stays in LibraryModel but is no longer viewable.
        assertFalse(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios()
                .get(StandInServerRule.FREE_FOLIO_ID).isViewable());
    }

    @Test
    public void previewImageTransactionGivesALocalImage() throws Exception {
        // Asks for a portrait preview 120 wide and 160 high of the paid folio.
        String id = add("{\"type\":\"PreviewImageTransaction\",\"folio\":\"" + StandInServerRule.PAID_FOLIO_ID
                + "\",\"isPortrait\":true,\"width\":120,\"height\":160}");
        _page.transaction(id, "start");
        assertEquals(400, last(_page.awaitEnd(id)));
        String url = null;
        for (JSONObject update : _page.transactionUpdates(id)) {
            if (update.has("previewImageURL")) url = update.getString("previewImageURL");
        }
        assertNotNull(url);
        assertTrue(url, new File(url.replaceFirst("^file://", "")).length() > 0);
    }

    @Test
    public void folioInfoTransactionAnswersTheProductsFolio() throws Exception {
        // Asks by product id; the answer lists folio ids, and the first must be the free folio.
        String id = add("{\"type\":\"FolioInfoTransaction\",\"productId\":\"" + StandInServerRule.FREE_PRODUCT_ID + "\"}");
        _page.transaction(id, "start");
        assertEquals(400, last(_page.awaitEnd(id)));
        JSONArray folios = null;
        for (JSONObject update : _page.transactionUpdates(id)) {
            if (update.has("folios")) folios = update.getJSONArray("folios");
        }
        assertNotNull(folios);
        assertEquals(StandInServerRule.FREE_FOLIO_ID, folios.getString(0));

        // Once the server has only a rendition that the app doesn't support, the folio leaves
        // the library.
        File properties = new File(SERVER.getContentDir(), StandInServerRule.FREE_FOLIO_ID + "/folio.properties");
        // Keeps the first bytes so finally can restore them.
        byte[] first = Files.readAllBytes(properties.toPath());
        try {
            // With the appended line, the FolioInfo run must still end at 400 while the folio
            // drops out of LibraryModel.
            Files.write(properties.toPath(), "targetDimensions=2048x1536\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            List<Integer> states = run("{\"type\":\"FolioInfoTransaction\",\"productId\":\"" + StandInServerRule.FREE_PRODUCT_ID + "\"}");
            assertEquals(states.toString(), 400, last(states));
            assertNull(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios()
                    .get(StandInServerRule.FREE_FOLIO_ID));
        } finally {
            Files.write(properties.toPath(), first);
        }
    }

    @Test
    public void signOutEndsTheSessionThatASignInWithAWrongPasswordDoesNotStart() throws Exception {
        // Signs out of the session that setup opened.
        assertEquals(400, last(run("{\"type\":\"UserSignoutTransaction\"}")));
        assertFalse(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).isSignedIn());

        // The right account with a wrong password must end at -100 and leave the user signed out.
        String id = add("{\"type\":\"UserSigninTransaction\",\"username\":\"" + StandInServerRule.EMAIL + "\",\"password\":\"wrong\"}");
        _page.transaction(id, "start");
        List<Integer> states = _page.awaitEnd(id);
        assertEquals(states.toString(), -100, last(states));
        // Takes the first update that carries an error; get() throws, failing the test, when there
        // is none.
        assertEquals(-150, _page.transactionUpdates(id).stream().filter(update -> update.has("error")).findFirst()
                .get().getJSONObject("error").getInt("code"));
        assertFalse(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).isSignedIn());
    }

    @Test
    public void unpaidPurchaseEndsOnTheBillingAlertAndFails() throws Exception {
        // No store is set in this test, so the purchase ends at -100 with error code -210 and a
        // billing alert.
        String id = add("{\"type\":\"PurchaseTransaction\",\"folio\":\"" + StandInServerRule.PAID_FOLIO_ID + "\"}");
        _page.transaction(id, "start");
        List<Integer> states = _page.awaitEnd(id);
        assertEquals(states.toString(), -100, last(states));
        int code = 0;
        for (JSONObject update : _page.transactionUpdates(id)) {
            if (update.has("error")) code = update.getJSONObject("error").getInt("code");
        }
        assertEquals(-210, code);
        // The alert is shown through the main looper, so the looper is drained before looking for
        // it.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(_activity.getString(R.string.purchase_result_alert_billing_unavailable),
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void paidPurchaseRegistersTheReceipt() throws Exception {
        // Set before the transaction starts, so the purchase finds PayingStore.
        IInAppBillingService.Stub.setServiceForTest(new PayingStore(_activity));
        String id = add("{\"type\":\"PurchaseTransaction\",\"folio\":\"" + StandInServerRule.PAID_FOLIO_ID + "\"}");
        _page.transaction(id, "start");

        // Polls for up to 20 seconds, draining the looper, until the activity records an
        // IntentSender launch, meaning the buy intent that PayingStore hands out.
        ShadowActivity.IntentSenderRequest request = null;
        long end = System.currentTimeMillis() + 20000;
        while (request == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            request = shadowOf(_activity).getLastIntentSenderRequest();
            Thread.sleep(10);
        }
        assertNotNull("the store's buy screen was never started", request);
        // A successful store result: RESPONSE_CODE 0, purchase data for the paid product with an
        // order id and token, and a signature.
        Intent paid = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-1\",\"packageName\":\""
                        + _activity.getPackageName() + "\",\"productId\":\"" + StandInServerRule.PAID_PRODUCT_ID
                        + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature-1");
        // Feeds the result back under the request code the activity used, as the store's screen
        // would.
        shadowOf(_activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, paid);

        List<Integer> states = _page.awaitEnd(id);
        assertEquals(states.toString(), 400, last(states));
        // The registered purchase turns the paid folio's entitlement type into "receipt".
        assertEquals("receipt", MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class)
                .getFolios().get(StandInServerRule.PAID_FOLIO_ID).getEntitlementType());
    }

    /** The test's own store: it offers a buy screen for every product. */
    static class PayingStore extends IInAppBillingService.Stub {
        /**
         * Needed only to create the buy screen's PendingIntent.
         */
        private final Activity _activity;

        PayingStore(Activity activity) {
            _activity = activity;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Returns 0, Play Billing's OK code, for every version and type.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // An empty detail list: the store offers no product details.
            bundle.putStringArrayList("DETAILS_LIST", new java.util.ArrayList<String>());
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // Robolectric only records the launch of this PendingIntent, so its action doesn't
            // have to match any installed activity.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_activity, 0,
                    new Intent("org.example.store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // No owned purchases: all three lists are empty.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new java.util.ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new java.util.ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new java.util.ArrayList<String>());
            return bundle;
        }
    }

    // --- helpers ---

    private String add(String data) throws Exception {
        // Pre-increment, so the first id in each test is page-1.
        String id = "page-" + (++_ids);
        // Replaces the first opening brace to make the id the first field; for example,
        // {"type":"ViewTransaction"} becomes {"id":"page-1","type":"ViewTransaction"}.
        _page.addTransaction(data.replaceFirst("\\{", "{\"id\":\"" + id + "\","));
        return id;
    }

    /** Adds a transaction, starts it and waits for its end; gives its states. */
    private List<Integer> run(String data) throws Exception {
        String id = add(data);
        // start is sent only after add has drained the looper, so the transaction already exists.
        _page.transaction(id, "start");
        List<Integer> states = _page.awaitEnd(id);
        return states;
    }

    private static int last(List<Integer> states) {
        // Fails with a message instead of an index error when no state arrived.
        assertFalse("no state reached the page", states.isEmpty());
        return states.get(states.size() - 1);
    }

    private void awaitIdleLibrary() throws Exception {
        LibraryModel model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, draining the main looper so the running operation can
        // finish.
        while (model.getCurrentStateChangingOperation() != null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails if an operation is still running when the deadline passes.
        assertTrue(model.getCurrentStateChangingOperation() == null);
    }
}
