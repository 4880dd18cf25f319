/*
 * Answers JavaScript with app configuration and with whether a URL can be opened on the device.
 * getInitJson sends the application id, the marketing version and the viewer version under this
 * service's path. call handles only canOpenURL, replying through sendUpdate with the callbackId
 * the script supplied. Unlike the other services in this package, it carries no @Singleton
 * annotation.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

public class ConfigurationApi extends JsApiService {

    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "configurationService";
    }

    @Override
    protected JSONObject getInitJson() {

        JSONObject json = null;

        try {
            json = new JSONObject();
            JSONObject update = new JSONObject();

            json.put("path", getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // The viewer version comes from a static field on MainApplication, not from
            // DeviceUtils.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            json.put("update", update);

        } catch (JSONException err) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, err);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");

            if (method.equals("canOpenURL")) {
                // Both url and callbackId are required. A missing one throws JSONException, which
                // the catch block logs.
                final String url = action.data.getString("url");
                final String callbackId = action.data.getString("callbackId");

                // An empty url or callbackId produces no reply at all, so the script's callback is
                // never answered.
                if (!(Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(callbackId))) {
                    JSONObject json = new JSONObject();
                    JSONObject update = new JSONObject();

                    // The reply echoes the callbackId next to the boolean result. No path key is
                    // set on this message, unlike the init JSON.
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));

                    json.put("update", update);

                    sendUpdate(json);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Any exception from Uri.parse or canHandleUri counts as false, so the reply always holds a
     * boolean.
     */
    private boolean canUrlBeOpened(String urlString) {
        boolean urlCanBeOpened = false;
        try {
            Uri uri = Uri.parse(urlString);
            urlCanBeOpened = _externalIntentHandler.canHandleUri(uri);
        } catch (Exception e) {
            urlCanBeOpened = false;
        }
        return urlCanBeOpened;
    }
}
