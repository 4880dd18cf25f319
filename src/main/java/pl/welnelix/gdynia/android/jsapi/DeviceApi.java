/*
 * Publishes device and network facts to JavaScript. getInitJson sends a snapshot under this
 * service's path: device id, OS, device name, purchasing availability and network state.
 * onActivate subscribes to the network-changed signal, so each change pushes a new isOnline and
 * networkType pair through sendUpdate. The singleton instance is built by its Dagger adapter.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.NetworkType;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

@Singleton
public class DeviceApi extends JsApiService {

    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    PurchasingServiceFactory _purchasingServiceFactory;
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @SuppressWarnings("unused")
    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        super();
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson() {

        JSONObject json = null;

        try {
            json = new JSONObject();
            JSONObject update = new JSONObject();

            json.put("path", getName());
            update.put("deviceId", _deviceUtils.getDeviceId());
            // Example: a release string of "9" is sent as "Android 9".
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());
            // This is true when the factory returns a purchasing service and false when it returns
            // null.
            update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            update.put("isOnline", _networkUtils.isOnline());
            update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The device id is sent a second time, under the visitor-id key.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId());

            json.put("update", update);

        } catch (JSONException err) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, err);
            json = null;
        }

        return json;
    }

    @Override
    public JSONObject onActivate() {
        // The handler turns each NetworkInfo from the signal into an {"update":{...}} message with
        // no path key.
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo info) {
                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();
                // A null info, or one that is not connected, counts as offline. networkType is
                // then NetworkType.UNKNOWN's string and isOnline is false.
                boolean isConnected = false;

                if (info != null) {
                    if (info.isConnected()) {
                        isConnected = true;
                    }
                }
                try {
                    update.put("networkType", (isConnected ? NetworkType.getNetworkType(info).toString() : NetworkType.UNKNOWN.toString()));

                    update.put("isOnline", isConnected);
                    json.put("update", update);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                // sendUpdate runs even when a put failed, in which case the message may lack some
                // or all update fields.
                sendUpdate(json);
            }
        };

        // The handler is registered before the base activation result is returned.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        return super.onActivate();
    }
}
