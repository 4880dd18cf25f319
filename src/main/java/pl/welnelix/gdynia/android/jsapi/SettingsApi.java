/*
 * JavaScript-bridge service named "settingsService" that reports and tracks whether analytics
 * tracking is enabled, and opens the settings screen on request. getInitJson() builds the initial
 * state from TrackerService. onActivate() subscribes to the tracker's enabled signal and pushes
 * each new value through sendUpdate(). call() handles the one supported method,
 * "displaySettingsDialog".
 */
package pl.welnelix.gdynia.android.jsapi;

import android.app.Activity;
import android.content.Intent;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.settings.SettingsActivity;
import pl.welnelix.gdynia.android.signal.Signal;

public class SettingsApi extends JsApiService
{
  /**
   * Constructor injection: SettingsApi$$InjectAdapter.get() supplies the TrackerService.
   */
  @Inject
  public SettingsApi(TrackerService trackerService)
  {
    _trackerService = trackerService;
  }

  @Override
  public String getName()
  {
    return "settingsService";
  }

  @Override
  protected JSONObject getInitJson()
  {
    // Stays null when JSON building fails, so callers can receive null instead of a partly built
    // object.
    JSONObject metaJson = null;

    try
    {
      // Builds, for example,
      // {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":true,"isSupported":true}}}}
      // when tracking is on.
      metaJson = new JSONObject();

      // Output update data
      JSONObject updateAttributes = new JSONObject();

      // Output FunctionName and updateAttributes object
      metaJson.put("path", getName());

      JSONObject analyticsObject = new JSONObject();

      analyticsObject.put("isEnabled", _trackerService.getTrackerEnabled());
      // Support is always reported as true; only the enabled flag varies.
      analyticsObject.put("isSupported", true);

      JSONObject dataObject = new JSONObject();

      dataObject.put("update", analyticsObject);

      updateAttributes.put("analytics", dataObject);

      metaJson.put("update", updateAttributes);
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      metaJson = null;
    }

    return metaJson;
  }

  @Override
  public JSONObject onActivate()
  {
    // The handler is kept in a field so the same instance that is added to the signal stays
    // reachable.
    _changeHandler = new Signal.Handler<Boolean>()
    {

      @Override
      public void onDispatch(Boolean isEnabled)
      {
        JSONObject metaJson = new JSONObject();
        JSONObject updateAttributes = new JSONObject();

        try
        {
          // Output FunctionName and updateAttributes object
          metaJson.put("path", getName());

          // Unlike the init JSON, the update only carries the new flag, for example
          // {"path":"settingsService","update":{"isEnabled":false}}, and "analytics" is passed
          // separately to sendUpdate().
          updateAttributes.put("isEnabled", isEnabled);

          metaJson.put("update", updateAttributes);

          sendUpdate(metaJson, "analytics");
        }
        catch (JSONException e)
        {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

      }
    };

    // From here on, every change to the tracker's enabled flag is pushed to the page.
    _trackerService.getTrackerEnabledSignal()
        .add(_changeHandler);

    // The subscription is made before the superclass's activation result is returned.
    return super.onActivate();
  }

  @Override
  protected void call(JsApiAction action)
  {
    try
    {
      // getString throws JSONException when "method" is absent or null, which lands in the catch
      // below.
      String method = action.data.getString("method");

      if (method.equals("displaySettingsDialog"))
      {
        Activity curActivity = MainApplication.getCurrentActivity();
        Intent intentSettings = new Intent(curActivity, SettingsActivity.class);

        // Bring an already running settings activity to the front
        intentSettings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Uses request code 0; no result handling is shown in this class.
        curActivity.startActivityForResult(intentSettings, 0);
      }
      else
      {
        // Any method name other than "displaySettingsDialog" only logs a warning; nothing is sent
        // back to the page.
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
      }
    }
    catch (JSONException ex)
    {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Method not found on call action");
    }
  }

  private TrackerService _trackerService;

  /**
   * Null until onActivate() runs.
   */
  private Signal.Handler<Boolean> _changeHandler = null;
}
