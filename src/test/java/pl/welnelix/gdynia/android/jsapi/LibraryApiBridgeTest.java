/*
 * Checks each service of LibraryApiMediator through a BridgePage placed on a started
 * LibraryActivity. Each test sends an action to a service path and then checks one of three
 * things: the last update the page recorded, the next activity started, or state the app shares,
 * such as preferences and analytics hits. Before each test, setup starts the activity, drains the
 * main looper and only then opens the bridge, so startup work has already run. One test skips the
 * page and drives the mediator that the inflated library view registered, checking its
 * '_initialize' reply.
 */
package pl.welnelix.gdynia.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.welnelix.gdynia.android.jsapi.BridgePage.find;
import static pl.welnelix.gdynia.android.jsapi.BridgePage.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import com.adobe.adms.measurement.ADMS_Measurement;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.WebViewActivity;
import pl.welnelix.gdynia.android.library.HtmlLibraryView;
import pl.welnelix.gdynia.android.library.settings.SettingsActivity;
import pl.welnelix.gdynia.android.utils.PreferencesService;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;

/**
 * The JavaScript library API from the started app: a test's own page talks to LibraryApiMediator
 * with the bridge messages (BridgeInitialized, LibraryAPIReady, LibraryAPIActions) and reads what
 * the native side loads back into it ("javascript:<bridge>.input([...],'<method>')").
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryApiBridgeTest {

    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    private LibraryActivity _activity;
    private BridgePage _page;

    @Before
    public void startAppAndOpenBridge() throws Exception {
        // setup() takes the activity through create, start and resume before the test gets it.
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Runs work that startup posted, so it doesn't run later, mid-test, on the main looper.
        ShadowLooper.idleMainLooper();
        _page = new BridgePage(_activity);
        // A fresh mediator is bound to this page for each test, so its replies land in
        // _page.scripts.
        _page.open(new LibraryApiMediator(_page), "LibraryAPI");
    }

    @Test
    public void libraryViewRegistersTheBridgeThatAnswersReadyWithEveryService() throws Exception {
        HtmlLibraryView view = (HtmlLibraryView) LayoutInflater.from(_activity)
                .inflate(R.layout.fragment_htmllibrary, null);
        ShadowWebView shadow = shadowOf((WebView) view);
        // Fetches the object the view registered as a JavaScript interface under this name; the
        // cast fails unless it is a JsApiMediator.
        JsApiMediator bridge = (JsApiMediator) shadow.getJavascriptInterface("_adobedps_native_bridge");
        assertTrue(bridge instanceof LibraryApiMediator);
        // Both handshake messages arrive here as one JSON array, while BridgePage.open sends them
        // one by one. The location "lib.b" then prefixes the reply.
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"lib.b\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"lib\"}}]");

        // The answer to the ready event is a single '_initialize' script loaded into the view,
        // with one entry per service path.
        JSONArray init = BridgePage.parse(shadow.getLastLoadedUrl(), "lib.b", "_initialize");
        JSONObject auth = update(init, "authenticationService");
        assertFalse(auth.getBoolean("isUserAuthenticated"));
        assertEquals("", auth.getString("token"));
        assertEquals(0, update(init, "libraryService").getJSONArray("folioMap").length());
        assertEquals(0, update(init, "transactionManager").getJSONArray("_allTransactions").length());
        JSONObject device = update(init, "deviceService");
        assertFalse(device.getString("deviceId").isEmpty());
        // The device id and the Omniture visitor id are expected to be the same string.
        assertEquals(device.getString("deviceId"), device.getString("omnitureVisitorId"));
        assertTrue(device.getBoolean("isPurchasingEnabled"));
        assertTrue(device.getString("os").startsWith("Android "));
        JSONObject config = update(init, "configurationService");
        assertEquals(MainApplication.VIEWER_VERSION.toString(), config.getString("adobeApplicationVersion"));
        assertTrue(config.has("applicationID"));
        // The analytics entry of settingsService nests its own "update" object, so the switch sits
        // two levels down.
        JSONObject analytics = update(init, "settingsService").getJSONObject("analytics").getJSONObject("update");
        assertFalse(analytics.getBoolean("isEnabled"));
        assertTrue(analytics.getBoolean("isSupported"));
        assertNotNull(find(init, "dialogService"));
        assertNotNull(find(init, "analyticsService"));
    }

    @Test
    public void canOpenUrlAnswersTheCallbackFromThePackageManager() throws Exception {
        // Robolectric's package manager resolves nothing by default, so the URL can be opened only
        // after a handler is registered for it.
        installBrowserFor("https://example.org/");

        call("configurationService", "{\"method\":\"canOpenURL\",\"url\":\"https://example.org/\",\"callbackId\":\"c1\"}");
        // callbackId ties each reply to its question. c1 gets true because a handler was
        // registered for that exact URL; c2 gets false because nothing handles "nothing:here".
        JSONObject reply = lastUpdate().getJSONObject("update");
        assertEquals("c1", reply.getString("callbackId"));
        assertTrue(reply.getBoolean("urlCanBeOpened"));

        call("configurationService", "{\"method\":\"canOpenURL\",\"url\":\"nothing:here\",\"callbackId\":\"c2\"}");
        reply = lastUpdate().getJSONObject("update");
        assertEquals("c2", reply.getString("callbackId"));
        assertFalse(reply.getBoolean("urlCanBeOpened"));
    }

    @Test
    public void dialogServiceOpensTheWebViewActivityAndOutsideLinks() throws Exception {
        call("dialogService", "{\"method\":\"open\",\"url\":\"https://example.org/terms\"}");
        // getNextStartedActivity takes the intent off the queue, so the next call returns the
        // activity started after it.
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/terms", started.getStringExtra("url"));

        // Registers a handler for the shop URL before openExternal sends its ACTION_VIEW intent.
        installBrowserFor("https://example.org/shop");
        call("dialogService", "{\"method\":\"openExternal\",\"url\":\"https://example.org/shop\"}");
        started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/shop", started.getDataString());
    }

    @Test
    public void settingsServiceOpensSettingsAndPushesTheAnalyticsSwitch() throws Exception {
        call("settingsService", "{\"method\":\"displaySettingsDialog\"}");
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // Clearing first means lastUpdate shows only what the preference change pushed.
        _page.scripts.clear();
        preferences().setBoolean(R.string.key_analyticsEnabled, true);
        // The push goes through the main looper, so the looper is drained before reading.
        ShadowLooper.idleMainLooper();
        JSONObject pushed = lastUpdate();
        assertEquals("settingsService.analytics", pushed.getString("path"));
        assertTrue(pushed.getJSONObject("update").getBoolean("isEnabled"));
    }

    @Test
    public void analyticsServiceEventsReachTheAnalyticsSdkOnceEnabled() throws Exception {
        // Counts hits beforehand, because the SDK's shared instance may already hold some; the
        // test compares counts instead of expecting zero.
        int before = ADMS_Measurement.sharedInstance(_activity).getHits().size();
        String event = "{\"method\":\"trackCustomEvent\",\"event\":{\"analyticsEvent\":\"customEvent3\","
                + "\"variables\":{\"productId\":\"com.example.issue1\",\"customVariable2\":\"v2\"}}}";
        call("analyticsService", event);
        assertEquals("nothing is tracked before the user agrees",
                before, ADMS_Measurement.sharedInstance(_activity).getHits().size());

        // Turns the preference on directly; the second, identical event must now add exactly one
        // hit.
        preferences().setBoolean(R.string.key_analyticsEnabled, true);
        call("analyticsService", event);
        List<ADMS_Measurement.Hit> hits = ADMS_Measurement.sharedInstance(_activity).getHits();
        assertEquals(before + 1, hits.size());
        // describe joins every field of the hit, so the product id and the variable value are
        // found wherever the SDK stored them.
        String hit = describe(hits.get(hits.size() - 1));
        assertTrue(hit, hit.contains("com.example.issue1"));
        assertTrue(hit, hit.contains("v2"));
    }

    @Test
    public void authenticationServiceShowsTheSignInDialog() throws Exception {
        call("authenticationService", "{\"method\":\"displaySignIn\"}");
        // Fragment transactions commit asynchronously; draining the looper lets findFragmentByTag
        // see the dialog.
        ShadowLooper.idleMainLooper();
        assertNotNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));
    }

    @Test
    public void libraryUpdateTransactionStartsAndCompletes() throws Exception {
        // The added transaction first shows up as an update on its own bracketed path, with state
        // 0.
        add("{\"type\":\"LibraryUpdateTransaction\",\"id\":\"page-1\"}");
        JSONObject props = lastUpdate();
        assertEquals("transactionManager._allTransactions['page-1']", props.getString("path"));
        assertEquals(0, props.getJSONObject("update").getInt("state"));

        call("transactionManager._allTransactions['page-1']", "{\"method\":\"start\"}");
        // start returns before the work ends; awaitEnd polls until the removal arrives, and the
        // states must include 200 and end with 400.
        List<Integer> states = _page.awaitEnd("page-1");
        assertTrue(states.toString(), states.contains(200));
        assertEquals(states.toString(), 400, (int) states.get(states.size() - 1));
    }

    @Test
    public void transactionOnAnUnknownFolioIsRemovedAtOnce() throws Exception {
        // The folio id matches no folio, and the last update is already the removal of page-2 from
        // the transaction list.
        add("{\"type\":\"DownloadTransaction\",\"id\":\"page-2\",\"folio\":\"no-such-folio\"}");
        JSONObject removed = lastUpdate();
        assertEquals("transactionManager._allTransactions", removed.getString("path"));
        assertEquals("page-2", removed.getString("remove"));
    }

    @Test
    public void connectivityChangeReachesThePageThroughNetworkUtils() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as disconnected Wi-Fi before broadcasting, so the receiver
        // reads an offline state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Clearing first keeps older updates out of lastUpdate.
        _page.scripts.clear();
        _activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it is drained before the page is read.
        ShadowLooper.idleMainLooper();
        JSONObject update = lastUpdate().getJSONObject("update");
        assertFalse(update.getBoolean("isOnline"));
        assertEquals("unknown", update.getString("networkType"));
    }

    /** Another app on the device that views the given address. */
    static void installBrowserFor(String url) {
        // Only an ACTION_VIEW intent for this exact URI resolves to the entry below, so other URLs
        // stay unresolved.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers the entry on the application's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
    }

    private void call(String path, String data) {
        _page.call(path, data);
    }

    private void add(String data) {
        _page.addTransaction(data);
    }

    private JSONObject lastUpdate() throws Exception {
        return _page.lastUpdate();
    }

    private PreferencesService preferences() {
        // Takes PreferencesService from the app's application graph.
        return MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
    }

    private static String describe(ADMS_Measurement.Hit hit) {
        // Concatenates every field, whatever its type, into one string to search.
        return hit.vars + " " + hit.contextData + " " + hit.evars + " " + hit.props + " " + hit.products + " " + hit.events;
    }
}
