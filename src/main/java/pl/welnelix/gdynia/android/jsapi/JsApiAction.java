/*
 * Parses a message from JS into its action, path and data parts. All three are required, so the
 * constructor throws JSONException if one is missing or if data is not an object.
 */
package pl.welnelix.gdynia.android.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for deserializing json data from JS
 */
public class JsApiAction
{
  // Split action path by dot, two cases:
  //    foo.boo - Array[foo, boo]
  //    foo     - Array[foo]
  private static final Pattern _pathPattern = Pattern.compile("\\.");

  public final String action;
  public final String path;
  public final JSONObject data;

  public JsApiAction(JSONObject json) throws JSONException
  {
    action = json.getString("action");
    path = json.getString("path");
    data = json.getJSONObject("data");
  }

  public String getDestination()
  {
    // Returns the text before the first dot, so a plain path such as dialogService comes back
    // whole.
    return _pathPattern.split(path)[0];
  }
}
