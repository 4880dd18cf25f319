/*
 * Plays the part of a web page on the JavaScript bridge for tests. open() sends the page's
 * handshake into a JsApiMediator, and call, addTransaction and transaction send action events
 * through that same mediator, then drain the main looper. loadUrl only records what the native
 * side sends back. updates() turns the recorded '_update' scripts into JSON objects, and await,
 * awaitEnd, states and transactionUpdates search those objects by path. open must run before any
 * action, because action reads the mediator and the actions type that open stores.
 */
package pl.welnelix.gdynia.android.jsapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * A test's own page on the JavaScript bridge: it sends the page's messages to a mediator
 * (BridgeInitialized, the API's ready event, then actions) and records every script the native
 * side loads back into it ("javascript:page.bridge.input([...],'<method>')").
 */
public class BridgePage extends WebView {
    /**
     * parse expects every recorded reply to begin with "javascript:" plus this location plus
     * ".input(".
     */
    public static final String LOCATION = "page.bridge";

    /**
     * Copy-on-write, so the loop in updates() never fails with a concurrent modification even if
     * loadUrl adds a script meanwhile; entries stay in arrival order until a test clears the list.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    /**
     * Stays null until open() runs, so an action sent before open throws a NullPointerException.
     */
    private JsApiMediator _mediator;
    private String _actionsType;

    public BridgePage(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String url) {
        // Records the script instead of running it, so every native reply can be inspected later.
        scripts.add(url);
    }

    /** Opens the bridge as a page does: its location, then the API's ready event with id "page". */
    public BridgePage open(JsApiMediator mediator, String apiName) {
        _mediator = mediator;
        // For example, "LibraryAPI" gives "LibraryAPIActions" as the type of every action event.
        _actionsType = apiName + "Actions";
        // The location and the ready event go out as two separate messages, in this order.
        mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"" + LOCATION + "\"}}");
        mediator.out("{\"event\":{\"type\":\"" + apiName + "Ready\",\"version\":\"2.0\",\"id\":\"page\"}}");
        return this;
    }

    public void call(String path, String data) {
        action("call", path, data);
    }

    public void addTransaction(String data) {
        action("add", "transactionManager._allTransactions", data);
    }

    /** Calls a method of a transaction the page added. */
    public void transaction(String id, String method) {
        // For example, id "page-1" with method "start" calls path
        // transactionManager._allTransactions['page-1'] with data {"method":"start"}.
        call("transactionManager._allTransactions['" + id + "']", "{\"method\":\"" + method + "\"}");
    }

    private void action(String action, String path, String data) {
        // The path is placed inside quotes, but data is inserted unquoted, so data must already be
        // a JSON value.
        _mediator.out("{\"event\":{\"type\":\"" + _actionsType + "\",\"actions\":[{\"action\":\"" + action
                + "\",\"path\":\"" + path + "\",\"data\":" + data + "}]}}");
        // Draining the main looper lets replies posted to the main thread reach loadUrl before the
        // caller reads scripts.
        ShadowLooper.idleMainLooper();
    }

    public List<JSONObject> updates() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (String script : scripts) {
            // Only '_update' replies count; others, such as '_initialize', are skipped.
            if (script.endsWith(",'_update')")) {
                JSONArray array = parse(script, LOCATION, "_update");
                // Flattens all arrays into one list, keeping script order and the order within
                // each array, so the last entry is the newest update.
                for (int i = 0; i < array.length(); i++) all.add(array.getJSONObject(i));
            }
        }
        return all;
    }

    public JSONObject lastUpdate() throws Exception {
        List<JSONObject> all = updates();
        assertFalse("no update reached the page", all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** Waits (running the main looper) for an update on the path that holds the key. */
    public JSONObject await(String path, String key) throws Exception {
        // Deadline of 20 seconds; each round drains the looper, rescans every update from the
        // start, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JSONObject json : updates()) {
                // A match on the top level returns the whole object; a match only inside the
                // nested "update" returns just that nested object, as in
                // await("authenticationService", "isUserAuthenticated").
                if (path.equals(json.optString("path")) && json.has(key)) return json;
                JSONObject update = json.optJSONObject("update");
                if (path.equals(json.optString("path")) && update != null && update.has(key)) return update;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + key + " on " + path + " in " + scripts);
    }

    /** Waits until the transaction is removed; gives the states it went through. */
    public List<Integer> awaitEnd(String id) throws Exception {
        JSONObject removed = null;
        long end = System.currentTimeMillis() + 20000;
        while (removed == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JSONObject json : updates()) {
                // A removal is an update on the transaction list whose "remove" field equals the
                // id.
                if ("transactionManager._allTransactions".equals(json.optString("path"))
                        && id.equals(json.optString("remove"))) removed = json;
            }
            if (removed == null) Thread.sleep(10);
        }
        assertNotNull("transaction " + id + " never ended: " + scripts, removed);
        return states(id);
    }

    public List<Integer> states(String id) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (JSONObject update : transactionUpdates(id)) {
            // Only updates that carry "state" are kept, in arrival order, so the last entry is the
            // latest state.
            if (update.has("state")) states.add(update.getInt("state"));
        }
        return states;
    }

    public List<JSONObject> transactionUpdates(String id) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject json : updates()) {
            JSONObject update = json.optJSONObject("update");
            // The path must match exactly, and updates with no nested "update" object, such as
            // removals, are left out.
            if (("transactionManager._allTransactions['" + id + "']").equals(json.optString("path"))
                    && update != null) {
                list.add(update);
            }
        }
        return list;
    }

    public static JSONArray parse(String script, String bridge, String method) throws Exception {
        // For example, "javascript:page.bridge.input([...],'_update')" with bridge "page.bridge"
        // and method "_update" yields the text between the head and the tail, parsed as an array.
        String head = "javascript:" + bridge + ".input(", tail = ",'" + method + "')";
        assertTrue(script, script.startsWith(head) && script.endsWith(tail));
        return new JSONArray(script.substring(head.length(), script.length() - tail.length()));
    }

    public static JSONObject find(JSONArray array, String path) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (path.equals(array.getJSONObject(i).optString("path"))) return array.getJSONObject(i);
        }
        // The first object with the path wins; returns null when none has it.
        return null;
    }

    public static JSONObject update(JSONArray array, String path) throws Exception {
        JSONObject json = find(array, path);
        assertNotNull(path + " missing", json);
        return json.getJSONObject("update");
    }
}
