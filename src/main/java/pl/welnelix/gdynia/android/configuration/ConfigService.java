package pl.welnelix.gdynia.android.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.welnelix.gdynia.android.configuration.exceptions.ConfigParserException;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.HttpUtils;

/**
 * Responsible for accessing viewer roles from the Config Service.
 */
@Singleton
/* package */class ConfigService {

  /**
   * Becomes true only after a successful response is parsed. A 304, an error or a null connection
   * leaves it unchanged, and nothing resets it.
   */
  private boolean _hasRetrievedEndpoints = false;

  @Inject
  public ConfigService(ConfigXmlParser parser, HttpUtils httpUtils) {
    _configParser = parser;
    _httpUtils = httpUtils;
  }

  private ConfigXmlParser _configParser;

  private HttpUtils _httpUtils;

  /**
   * Fetches the latest list of Viewer Role endpoints from the Config Service.
   *
   * @param urlBase
   *          The base URL for the config service (the hostname part).
   * @param accountId
   *          Optional. If not null or empty, it is appended to the request path.
   * @param integratorId
   *          Optional. If not null or empty, it is sent as a request parameter.
   * @param ifModifiedSinceDate
   *          The date and time since the last modified date of the server. No
   *          new data will be returned if the date in this value is the same as
   *          or newer than the server's.
   * @return The wrapped response with the endpoints map and the last modified
   *         date from the server. Will not be null, but may be a new, empty
   *         object.
   */
  public ViewerRoleResponse getViewerRoleEndpoints(String urlBase, String accountId,
      String integratorId, String ifModifiedSinceDate) {
    HttpURLConnection conn = null;
    // Returned as is on every failure path, so callers always get an object, with a null date and
    // an empty map when nothing was fetched.
    ViewerRoleResponse result = new ViewerRoleResponse();

    List<NameValuePair> args = new ArrayList<>();
    args.add(new BasicNameValuePair("role", "viewer"));

    if (!Strings.isNullOrEmpty(integratorId)) {
      args.add(new BasicNameValuePair("integratorId", integratorId));
    }

    try {

      // API version 1
      String url = urlBase + "/1";

      // An account ID "a1" turns base "h" into "h/1/accounts/a1"; without one the path is "h/1".
      if (!Strings.isNullOrEmpty(accountId)) {
        url = url + "/accounts/" + accountId;
      }

      conn = _httpUtils.createConnection(url, args);

      if (conn != null) {
        // Five-second read timeout; only reads are bounded here, not connecting.
        conn.setReadTimeout(5000);

        if (!Strings.isNullOrEmpty(ifModifiedSinceDate)) {
          conn.setRequestProperty("If-Modified-Since", ifModifiedSinceDate);
        }

        // Make the request
        conn.connect();

        int statusCode = conn.getResponseCode();
        if (HttpUtils.isHttpSuccessful(statusCode)) {
          // Kept so it can be sent back as If-Modified-Since on the next call.
          result.lastModifiedDate = conn.getHeaderField("Last-Modified");
          result.endpoints = _configParser.parseViewerRoles(conn.getInputStream());
          _hasRetrievedEndpoints = true;
        } else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode) {
          DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
        }
      }
    } catch (IOException ioe) {
      DpsLog.e(DpsLogCategory.CONFIG, ioe, "Error while fetching config endpoints.");
    } catch (ConfigParserException cpe) {
      DpsLog.e(DpsLogCategory.CONFIG, cpe, "Error while fetching config endpoints.");
    } finally {
      // Runs on every path, including parse errors and unchecked exceptions, which still propagate
      // afterwards.
      if (conn != null) {
        conn.disconnect();
      }
    }
    return result;
  }

  public boolean hasRetrievedEndpoints() {
    return _hasRetrievedEndpoints;
  }

  class ViewerRoleResponse {
    /** The value of the "Last-Modified" header in the config service response. */
    String lastModifiedDate = null;

    /** A map of the endpoint data returned by the config service. */
    Map<String, String> endpoints = new HashMap<>(0);
  }

}
