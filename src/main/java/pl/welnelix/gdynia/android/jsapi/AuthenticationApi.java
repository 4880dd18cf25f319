/*
 * Exposes the user's sign-in state to JavaScript and lets a script open the sign-in screen.
 * getInitJson reports the current state under this service's path. onActivate subscribes to the
 * provider's authentication signal, and also to its token signal when the provider is an
 * EntitlementService, pushing each change through sendUpdate. Every payload is built by
 * getUpdateJson, so init messages and change messages share one shape.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.signal.Signal;

@Singleton
public class AuthenticationApi extends JsApiService {

    private AuthenticationProvider _authenticationProvider;
    /**
     * Both handlers are created in onActivate. The token handler stays null unless the provider is
     * an EntitlementService.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @SuppressWarnings("unused")
    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        super();
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                JSONObject json;
                try {
                    // With a null path, put removes the key, so change messages carry only
                    // "update". The authentication flag is taken from the signal, not from the
                    // provider.
                    json = getUpdateJson(null, isAuthenticated);
                    sendUpdate(json);
                } catch (JSONException err) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, err);
                }
            }
        };

        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService glider = (EntitlementService) _authenticationProvider;
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String sessionId) {
                    JSONObject json;
                    try {
                        // A token change sends only the token; isUserAuthenticated and userName
                        // are left out.
                        json = getTokenUpdateJson(null);
                        sendUpdate(json);
                    } catch (JSONException err) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, err);
                    }
                }
            };

            glider.getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {

        JSONObject json = null;

        try {
            // For example, an authenticated EntitlementService with token "t1" and user "u1" gives
            // {"path":"authenticationService","update":{"isUserAuthenticated":true,"userName":"u1","token":"t1"}}.
            json = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException err) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, err);
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {

        try {
            // A missing method key throws and is logged. Any method other than displaySignIn is
            // ignored without a warning.
            String method = action.data.getString("method");

            if (method.equals("displaySignIn")) {
                // Nothing happens when the user is already signed in, or when the current activity
                // is not a LibraryActivity; instanceof also rejects null.
                if (!_authenticationProvider.isAuthenticated()) {
                    Activity activity = MainApplication.getCurrentActivity();

                    if (activity instanceof LibraryActivity) {
                        final Activity currentActivity = activity;

                        // runOnUiThread runs showAuthentication on the UI thread. The final copy
                        // lets the anonymous Runnable capture the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        return getUpdateJson(path, null);
    }

    /**
     * userName and token come only from an EntitlementService provider; for any other provider
     * they are sent as "". A null isAuthenticated leaves out isUserAuthenticated and userName,
     * while token is always present.
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        String userName = null;
        String token = null;

        JSONObject json = new JSONObject();
        JSONObject update = new JSONObject();
        EntitlementService glider;

        if (_authenticationProvider instanceof EntitlementService) {
            glider = (EntitlementService) _authenticationProvider;
            token = glider.getToken();
            userName = glider.getUserName();
        }

        json.put("path", path);
        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", userName == null ? "" : userName);
        }
        update.put("token", token == null ? "" : token);
        json.put("update", update);

        return json;
    }
}
