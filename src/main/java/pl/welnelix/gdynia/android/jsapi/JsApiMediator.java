/*
 * Bridges a WebView's JavaScript side to a set of named services. Page JavaScript calls out with
 * JSON events, and processJson handles three kinds. BridgeInitialized records the name of the
 * bridge object. The ready event stores the API version and id, then gathers each service's init
 * payload and sends it back. Action events are routed to the service registered under each
 * action's destination. Outgoing data goes through sendToBridge, which runs a script calling input
 * on the bridge object, so BridgeInitialized must arrive before anything is sent.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.Version;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class JsApiMediator
{
    /**
     * Threshold in characters, 1024*1024 = 1,048,576, compared with the length of the serialized
     * message; it is public and non-final, so it can be changed at runtime.
     */
    public static int MESSAGE_CHUNK_SIZE = 1024*1024;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Keyed by the name each action gives as its destination; the LinkedHashMap keeps insertion
     * order, which sets the order of the init payloads sent on the ready event.
     */
    protected Map<String, JsApiService> _services;

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;

    /**
     * Null until first asked for, then cached for the life of the mediator.
     */
    private Boolean _canSendPartialInput = null;

    private WebView _webView = null;

    public JsApiMediator(WebView webView)
    {
        _services = new LinkedHashMap<String, JsApiService>();
        _webView = webView;
        // Injection fills _threadUtils here, so it is set before any message can be sent.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Called from page JavaScript and accepts one event object or an array of them. A
     * JSONException anywhere, including from a malformed element, logs the raw text and skips the
     * rest of the batch; top-level values that are neither arrays nor objects are ignored.
     */
    @JavascriptInterface
    public void out(String jsonData)
    {
        try
        {
            Object packet = new JSONTokener(jsonData).nextValue();
            if(packet instanceof JSONArray)
            {
                JSONArray jsonArray = (JSONArray)packet;
                for(int i = 0, size = jsonArray.length(); i < size; i++)
                {
                    JSONObject json = jsonArray.getJSONObject(i);
                    processJson(json);
                }
            }
            else if(packet instanceof JSONObject)
            {
                processJson((JSONObject)packet);
            }
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", jsonData);
        }
    }

    public void sendJsonUpdate(JSONObject json, String path)
    {
        try
        {
            // Writes the path into the caller's own object, then wraps that object as a
            // one-element array for the _update method.
            json.put("path", path);
            JSONArray array = new JSONArray();
            array.put(json);
            sendToBridge(array, "_update");
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Subclasses can override these to name the event types that processJson treats as ready and
     * actions.
     */
    protected String getJsApiReadyEventType()
    {
        return "";
    }

    protected String getJsApiActionsEventType()
    {
        return "";
    }

    private void initializeServices()
    {
        JSONArray updatesArray = new JSONArray();
        for(JsApiService service : _services.values())
        {
            // Null payloads are skipped, and the batch is sent even when it is empty.
            JSONObject json = service.activate(this);
            if(json != null)
            {
                updatesArray.put(json);
            }
        }

        sendToBridge(updatesArray, "_initialize");
    }

    public void deactivateServices()
    {
        for(JsApiService service : _services.values())
        {
            service.deactivate(this);
        }
    }

    private void processJson(JSONObject json) throws JSONException
    {
        JSONObject eventJson = json.getJSONObject("event");
        String type = eventJson.getString("type");
        if(type.equals("BridgeInitialized"))
        {
            // Names the JavaScript object that sendToBridge calls input on.
            _bridgeLocation = eventJson.getString("bridgeLocation");
        }
        else if(type.equals(getJsApiReadyEventType()))
        {
            _apiVersion = Version.fromString(eventJson.getString("version"));
            _apiId = eventJson.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
            initializeServices();
        }
        else if(type.equals(getJsApiActionsEventType()))
        {
            JSONArray actions = eventJson.getJSONArray("actions");
            for(int i = 0, size = actions.length(); i < size; i++)
            {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                // Actions whose destination has no registered service are dropped silently.
                if(_services.containsKey(action.getDestination()))
                {
                    _services.get(action.getDestination()).processAction(action);
                }
            }
        }
    }

    private boolean canSendPartialInput()
    {
        // True only when the API version compares greater than Version(1,0); it is computed once,
        // so a later change to the version is not seen.
        if (_canSendPartialInput == null)
            _canSendPartialInput = _apiVersion.compareTo(new Version(1,0)) > 0;
        return _canSendPartialInput;

    }

    private void sendToBridge(JSONArray jsonArray, final String method)
    {
        final String messageString = jsonArray.toString();
        // Chunked sending is not implemented; the whole message is sent in one call.
        if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE)
        {

        }

        // WebView methods must be called on the UI thread, so the script load is posted there
        // whichever thread sends.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With bridge object b, array [{"x":1}] and method _update, this loads
                // javascript:b.input([{"x":1}],'_update'); the JSON text is embedded as a literal.
                _webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')",
                        _bridgeLocation, messageString, method));
            }
        });
    }

    /**
     * Null until the ready event supplies an id.
     */
    public String getId()
    {
        return _apiId;
    }
}
