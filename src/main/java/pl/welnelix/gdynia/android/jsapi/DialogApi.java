/*
 * Handles the JavaScript dialogService. call reads a method and a url from the action data. It
 * then either opens the url in an in-app WebViewActivity started from the current activity, or
 * passes it to ExternalIntentHandler. getInitJson only announces the service path.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.WebViewActivity;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

@Singleton
public class DialogApi extends JsApiService
{
  ExternalIntentHandler _externalIntentHandler;

  /**
   * Constructor
   *
   * @param externalIntentHandler - intent handler used to open external URIs
   */
  @Inject
  public DialogApi(ExternalIntentHandler externalIntentHandler)
  {
    _externalIntentHandler = externalIntentHandler;
  }

  @Override
  public String getName()
  {
    return "dialogService";
  }

  @Override
  protected JSONObject getInitJson()
  {
    JSONObject ret = null;
    try
    {
      ret = new JSONObject();
      ret.put("path", getName());
      // Empty data
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      // Returns null instead of a partly built object when a put fails.
      ret = null;
    }
    return ret;
  }

  @Override
  protected void call(JsApiAction action)
  {
    try
    {
      // Both keys are required: a missing method or url throws JSONException, which is caught
      // below, so no branch runs.
      String methodName = action.data.getString("method");
      String url = action.data.getString("url");
      if (methodName.equals("open")) {
        openUrl(url);
      } else if (methodName.equals("openExternal")) {
        _externalIntentHandler.handleUri(Uri.parse(url));
      } else {
        // Any method name other than open or openExternal is only logged.
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
      }
    }
    catch (JSONException e)
    {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  private void openUrl(String url)
  {
    // The activity is looked up at call time; if none is current, the request is only logged.
    Activity currentActivity = MainApplication.getCurrentActivity();
    if (currentActivity != null)
    {
      Intent intent = new Intent(currentActivity, WebViewActivity.class);
      intent.putExtra("url", url);
      // REORDER_TO_FRONT brings an existing WebViewActivity in the task to the front instead of
      // stacking a new one.
      intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(intent);
    }
    else
    {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }
}
