package pl.welnelix.gdynia.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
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

/**
 * The JavaScript library API from the started app: a test's own page talks to LibraryApiMediator
 * with the bridge messages (BridgeInitialized, LibraryAPIReady, LibraryAPIActions) and reads what
 * the native side loads back into it ("javascript:<bridge>.input([...],'<method>')").
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryApiBridgeTest {

    /** The test's page: records every script the native side loads into it. */
    static class Page extends WebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            scripts.add(url);
        }
    }

    private LibraryActivity _activity;
    private Page _page;
    private JsApiMediator _bridge;

    @Before
    public void startAppAndOpenBridge() throws Exception {
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        _page = new Page(_activity);
        _bridge = new LibraryApiMediator(_page);
        _bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"page.bridge\"}}");
        _bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}");
    }

    @Test
    public void libraryViewRegistersTheBridgeThatAnswersReadyWithEveryService() throws Exception {
        HtmlLibraryView view = (HtmlLibraryView) LayoutInflater.from(_activity)
                .inflate(R.layout.fragment_htmllibrary, null);
        ShadowWebView shadow = shadowOf((WebView) view);
        JsApiMediator bridge = (JsApiMediator) shadow.getJavascriptInterface("_adobedps_native_bridge");
        assertTrue(bridge instanceof LibraryApiMediator);
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"lib.b\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"lib\"}}]");

        JSONArray init = parse(shadow.getLastLoadedUrl(), "lib.b", "_initialize");
        JSONObject auth = update(init, "authenticationService");
        assertFalse(auth.getBoolean("isUserAuthenticated"));
        assertEquals("", auth.getString("token"));
        assertEquals(0, update(init, "libraryService").getJSONArray("folioMap").length());
        assertEquals(0, update(init, "transactionManager").getJSONArray("_allTransactions").length());
        JSONObject device = update(init, "deviceService");
        assertFalse(device.getString("deviceId").isEmpty());
        assertEquals(device.getString("deviceId"), device.getString("omnitureVisitorId"));
        assertTrue(device.getBoolean("isPurchasingEnabled"));
        assertTrue(device.getString("os").startsWith("Android "));
        JSONObject config = update(init, "configurationService");
        assertEquals(MainApplication.VIEWER_VERSION.toString(), config.getString("adobeApplicationVersion"));
        assertTrue(config.has("applicationID"));
        JSONObject analytics = update(init, "settingsService").getJSONObject("analytics").getJSONObject("update");
        assertFalse(analytics.getBoolean("isEnabled"));
        assertTrue(analytics.getBoolean("isSupported"));
        assertNotNull(find(init, "dialogService"));
        assertNotNull(find(init, "analyticsService"));
    }

    @Test
    public void canOpenUrlAnswersTheCallbackFromThePackageManager() throws Exception {
        installBrowserFor("https://example.org/");

        call("configurationService", "{\"method\":\"canOpenURL\",\"url\":\"https://example.org/\",\"callbackId\":\"c1\"}");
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
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/terms", started.getStringExtra("url"));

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

        _page.scripts.clear();
        preferences().setBoolean(R.string.key_analyticsEnabled, true);
        ShadowLooper.idleMainLooper();
        JSONObject pushed = lastUpdate();
        assertEquals("settingsService.analytics", pushed.getString("path"));
        assertTrue(pushed.getJSONObject("update").getBoolean("isEnabled"));
    }

    @Test
    public void analyticsServiceEventsReachTheAnalyticsSdkOnceEnabled() throws Exception {
        int before = ADMS_Measurement.sharedInstance(_activity).getHits().size();
        String event = "{\"method\":\"trackCustomEvent\",\"event\":{\"analyticsEvent\":\"customEvent3\","
                + "\"variables\":{\"productId\":\"com.example.issue1\",\"customVariable2\":\"v2\"}}}";
        call("analyticsService", event);
        assertEquals("nothing is tracked before the user agrees",
                before, ADMS_Measurement.sharedInstance(_activity).getHits().size());

        preferences().setBoolean(R.string.key_analyticsEnabled, true);
        call("analyticsService", event);
        List<ADMS_Measurement.Hit> hits = ADMS_Measurement.sharedInstance(_activity).getHits();
        assertEquals(before + 1, hits.size());
        String hit = describe(hits.get(hits.size() - 1));
        assertTrue(hit, hit.contains("com.example.issue1"));
        assertTrue(hit, hit.contains("v2"));
    }

    @Test
    public void authenticationServiceShowsTheSignInDialog() throws Exception {
        call("authenticationService", "{\"method\":\"displaySignIn\"}");
        ShadowLooper.idleMainLooper();
        assertNotNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));
    }

    @Test
    public void libraryUpdateTransactionStartsAndCompletes() throws Exception {
        add("{\"type\":\"LibraryUpdateTransaction\",\"id\":\"page-1\"}");
        JSONObject props = lastUpdate();
        assertEquals("transactionManager._allTransactions['page-1']", props.getString("path"));
        assertEquals(0, props.getJSONObject("update").getInt("state"));

        call("transactionManager._allTransactions['page-1']", "{\"method\":\"start\"}");
        JSONObject removed = await("transactionManager._allTransactions", "remove");
        assertEquals("page-1", removed.getString("remove"));
        List<Integer> states = states("page-1");
        assertTrue(states.toString(), states.contains(200));
        assertEquals(states.toString(), 400, (int) states.get(states.size() - 1));
    }

    @Test
    public void transactionOnAnUnknownFolioIsRemovedAtOnce() throws Exception {
        add("{\"type\":\"DownloadTransaction\",\"id\":\"page-2\",\"folio\":\"no-such-folio\"}");
        JSONObject removed = lastUpdate();
        assertEquals("transactionManager._allTransactions", removed.getString("path"));
        assertEquals("page-2", removed.getString("remove"));
    }

    @Test
    public void connectivityChangeReachesThePageThroughNetworkUtils() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        _page.scripts.clear();
        _activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        JSONObject update = lastUpdate().getJSONObject("update");
        assertFalse(update.getBoolean("isOnline"));
        assertEquals("unknown", update.getString("networkType"));
    }

    /** Another app on the device that views the given address. */
    static void installBrowserFor(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
    }

    // --- the page's side of the bridge ---

    private void call(String path, String data) {
        _bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":\""
                + path + "\",\"data\":" + data + "}]}}");
        ShadowLooper.idleMainLooper();
    }

    private void add(String data) {
        _bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"add\",\"path\":"
                + "\"transactionManager._allTransactions\",\"data\":" + data + "}]}}");
        ShadowLooper.idleMainLooper();
    }

    private PreferencesService preferences() {
        return MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
    }

    private List<JSONObject> updates() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (String script : _page.scripts) {
            if (script.endsWith(",'_update')")) {
                JSONArray array = parse(script, "page.bridge", "_update");
                for (int i = 0; i < array.length(); i++) all.add(array.getJSONObject(i));
            }
        }
        return all;
    }

    private JSONObject lastUpdate() throws Exception {
        List<JSONObject> all = updates();
        assertFalse("no update reached the page", all.isEmpty());
        return all.get(all.size() - 1);
    }

    private JSONObject await(String path, String key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JSONObject json : updates()) {
                if (path.equals(json.optString("path")) && json.has(key)) return json;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + key + " on " + path + " in " + _page.scripts);
    }

    private List<Integer> states(String id) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (JSONObject json : updates()) {
            JSONObject update = json.optJSONObject("update");
            if (("transactionManager._allTransactions['" + id + "']").equals(json.optString("path"))
                    && update != null && update.has("state")) {
                states.add(update.getInt("state"));
            }
        }
        return states;
    }

    static JSONArray parse(String script, String bridge, String method) throws Exception {
        String head = "javascript:" + bridge + ".input(", tail = ",'" + method + "')";
        assertTrue(script, script.startsWith(head) && script.endsWith(tail));
        return new JSONArray(script.substring(head.length(), script.length() - tail.length()));
    }

    static JSONObject find(JSONArray array, String path) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (path.equals(array.getJSONObject(i).optString("path"))) return array.getJSONObject(i);
        }
        return null;
    }

    static JSONObject update(JSONArray array, String path) throws Exception {
        JSONObject json = find(array, path);
        assertNotNull(path + " missing", json);
        return json.getJSONObject("update");
    }

    private static String describe(ADMS_Measurement.Hit hit) {
        return hit.vars + " " + hit.contextData + " " + hit.evars + " " + hit.props + " " + hit.products + " " + hit.events;
    }
}
