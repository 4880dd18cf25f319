/*
 * Bridges analytics calls from JavaScript to the TrackerService. The init JSON only announces the
 * service path. For each call action, the method in action.data selects a purchase-start,
 * purchase-complete or custom-event tracking call, and the fields of event.variables are passed
 * through as strings. If method, event or variables is missing, org.json throws, and the call is
 * dropped with a logged warning. The service is a singleton, built by its Dagger adapter with the
 * tracker injected.
 */
package pl.welnelix.gdynia.android.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.analytics.PurchaseType;
import pl.welnelix.gdynia.android.analytics.TrackEventType;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

@Singleton
public class AnalyticsApi extends JsApiService {

    /**
     * Receives every tracked event; it is set once in the constructor.
     */
    TrackerService _trackerService;

    @SuppressWarnings("unused")
    @Inject
    AnalyticsApi(TrackerService trackerService) {
        super();
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        // getInitJson also writes this as the "path" value.
        return "analyticsService";
    }

    @Override
    protected JSONObject getInitJson() {

        // The method returns {"path":"analyticsService"}, or null if building the object throws
        // JSONException.
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("path", getName());
        } catch (JSONException err) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, err);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action) {

        try {
            // getString and getJSONObject throw JSONException on a missing key, so method, event
            // and event.variables are all required before the method is even checked. A call
            // without event therefore ends in the catch block, not in the unsupported-method
            // warning.
            String method = action.data.getString("method");
            JSONObject event = action.data.getJSONObject("event");
            // optString returns an empty string for an absent key, so missing variables reach the
            // tracker as "" rather than null.
            JSONObject variables = event.getJSONObject("variables");

            if (method.equals("trackPurchaseStart")) {
                // Passes "" in the sixth argument, where the trackPurchaseComplete branch passes
                // purchasePrice. Every other argument is filled the same way in both branches.
                _trackerService.trackFolioPurchaseExtra(
                        TrackEventType.FOLIO_PURCHASE_START,
                        PurchaseType.fromString(variables.optString("entitlementCategory")),
                        variables.optString("productId"),
                        "",
                        variables.optString("folioManifestId"),
                        "",
                        null,
                        null,
                        variables.optString("screenId"),
                        variables.optString("stackId"),
                        variables.optString("stackTitle"),
                        variables.optString("customVariable1"),
                        variables.optString("customVariable2"),
                        variables.optString("customVariable3"),
                        variables.optString("customVariable4"),
                        variables.optString("customVariable5"),
                        variables.optString("customVariable6"),
                        variables.optString("customVariable7"),
                        variables.optString("customVariable8"),
                        variables.optString("customVariable9"),
                        variables.optString("customVariable10")
                );
            } else if (method.equals("trackPurchaseComplete")) {
                _trackerService.trackFolioPurchaseExtra(
                        TrackEventType.FOLIO_PURCHASE_COMPLETE,
                        PurchaseType.fromString(variables.optString("entitlementCategory")),
                        variables.optString("productId"),
                        "",
                        variables.optString("folioManifestId"),
                        variables.optString("purchasePrice"),
                        null,
                        null,
                        variables.optString("screenId"),
                        variables.optString("stackId"),
                        variables.optString("stackTitle"),
                        variables.optString("customVariable1"),
                        variables.optString("customVariable2"),
                        variables.optString("customVariable3"),
                        variables.optString("customVariable4"),
                        variables.optString("customVariable5"),
                        variables.optString("customVariable6"),
                        variables.optString("customVariable7"),
                        variables.optString("customVariable8"),
                        variables.optString("customVariable9"),
                        variables.optString("customVariable10")
                );
            } else if (method.equals("trackCustomEvent")) {
                // The event name sits on event itself, not on variables. When it is absent,
                // optString gives "", which maps to no type.
                String eventString = event.optString("analyticsEvent");
                // For example,
                // {"method":"trackCustomEvent","event":{"analyticsEvent":"customEvent3","variables":{"productId":"p1"}}}
                // gives CUSTOM_EVENT3, so trackCustom receives "p1" and then "" for every other
                // variable.
                TrackEventType customEventType = getCustomEventType(eventString);
                // An unknown name such as "customEvent11" yields null, and the event is dropped
                // without any log, unlike an unknown method.
                if (customEventType != null) {
                    _trackerService.trackCustom(
                            customEventType,
                            variables.optString("productId"),
                            variables.optString("folioManifestId"),
                            variables.optString("purchasePrice"),
                            variables.optString("screenId"),
                            variables.optString("stackId"),
                            variables.optString("stackTitle"),
                            variables.optString("customVariable1"),
                            variables.optString("customVariable2"),
                            variables.optString("customVariable3"),
                            variables.optString("customVariable4"),
                            variables.optString("customVariable5"),
                            variables.optString("customVariable6"),
                            variables.optString("customVariable7"),
                            variables.optString("customVariable8"),
                            variables.optString("customVariable9"),
                            variables.optString("customVariable10")
                    );
                }
            } else {
                // An unsupported method name is only logged; nothing is tracked.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Maps the exact, case-sensitive names "customEvent1" through "customEvent10" to the matching
     * TrackEventType. Every other string, and null, returns null.
     */
    private TrackEventType getCustomEventType(String eventString) {
        TrackEventType type = null;
        if (eventString != null) {
            if (eventString.equals("customEvent1")) {
                type = TrackEventType.CUSTOM_EVENT1;
            } else if (eventString.equals("customEvent2")) {
                type = TrackEventType.CUSTOM_EVENT2;
            } else if (eventString.equals("customEvent3")) {
                type = TrackEventType.CUSTOM_EVENT3;
            } else if (eventString.equals("customEvent4")) {
                type = TrackEventType.CUSTOM_EVENT4;
            } else if (eventString.equals("customEvent5")) {
                type = TrackEventType.CUSTOM_EVENT5;
            } else if (eventString.equals("customEvent6")) {
                type = TrackEventType.CUSTOM_EVENT6;
            } else if (eventString.equals("customEvent7")) {
                type = TrackEventType.CUSTOM_EVENT7;
            } else if (eventString.equals("customEvent8")) {
                type = TrackEventType.CUSTOM_EVENT8;
            } else if (eventString.equals("customEvent9")) {
                type = TrackEventType.CUSTOM_EVENT9;
            } else if (eventString.equals("customEvent10")) {
                type = TrackEventType.CUSTOM_EVENT10;
            }
        }
        return type;
    }
}
