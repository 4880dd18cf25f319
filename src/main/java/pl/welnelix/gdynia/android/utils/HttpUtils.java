/*
 * Builds HttpURLConnections for network calls. The public createConnection overloads fill in
 * defaults (GET, no headers, offset 0, form-urlencoded content type), and each one ends in the
 * private eight-argument method. That method appends URL-encoded query parameters, sets timeouts,
 * adds an optional byte Range header and custom headers, and writes any non-empty body. The
 * connection object itself comes from the injected HttpUrlConnectionFactory. Static helpers
 * classify response codes.
 */
package pl.welnelix.gdynia.android.utils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.net.HttpUrlConnectionFactory;

@Singleton
public class HttpUtils {

  @Inject
  HttpUrlConnectionFactory _httpFactory;

  @Inject
  public HttpUtils() {
    // field injection
  }

  /**
   * Accepts only the 2xx range: 200 passes, while 199 and 300 do not.
   */
  public static boolean isHttpSuccessful(int responseCode) {
    return responseCode >= 200 && responseCode < 300;
  }

  /**
   * Covers client and server errors, 400 through 599.
   */
  public static boolean isHttpError(int responseCode) {
    return responseCode >= 400 && responseCode < 600;
  }

  /**
   * Only 206 Partial Content counts, which is the reply to an honoured Range request.
   */
  public static boolean canSupportRange(int responseCode) {
    return responseCode == 206;
  }

  /**
   * Resume variant: addRange is true, so a Range header is sent even at offset 0, as bytes=0-.
   */
  public HttpURLConnection createConnection(String url, List<NameValuePair> urlParams, long offset) {
    return createConnection(url, urlParams, null, null, null, "GET", offset, true);
  }

  /**
   * The given list becomes body parameters with no URL parameters; for GET the next step moves
   * them into the query string.
   */
  public HttpURLConnection createConnection(String url, List<NameValuePair> urlParams) {
    return createConnection(url, null, urlParams, "GET");
  }

  public HttpURLConnection createConnection(String url, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, List<Header> headers, String method) {
    return createConnection(url, urlParams, bodyParams, headers, method, 0);
  }

  public HttpURLConnection createConnection(String url, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, String method) {
    return createConnection(url, urlParams, bodyParams, method, 0);
  }

  public HttpURLConnection createConnection(String url, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, String method, long offset) {
    return createConnection(url, urlParams, bodyParams, null, method, offset);
  }

  public HttpURLConnection createConnection(String url, List<NameValuePair> urlParams, List<NameValuePair> bodyParams, List<Header> headers, String method, long offset) {
    HttpURLConnection result;
    // For POST, or when there are no body parameters, those parameters are encoded into the
    // request body (an empty string when null, so nothing is written). Otherwise both lists are
    // merged into the query with an empty body. For example, GET with body [a=1] and URL params
    // [b=2] gives ?a=1&b=2.
    if (method.equals("POST") || bodyParams == null || bodyParams.isEmpty()) {
      // POST method or not used
      result = createConnection(url, urlParams, encodeUrlParameters(bodyParams), headers, method, offset);
    } else {
      List<NameValuePair> allParams = new ArrayList<NameValuePair>();
      allParams.addAll(bodyParams);
      if (urlParams != null) {
        allParams.addAll(urlParams);
      }
      result = createConnection(url, allParams, "", headers, method, offset);
    }
    return result;
  }

  public HttpURLConnection createConnection(String url, List<NameValuePair> params, String body, List<Header> headers, String method, long offset) {
    return createConnection(url, params, body, headers, "application/x-www-form-urlencoded", method, offset);
  }

  public HttpURLConnection createConnection(String url, List<NameValuePair> params, String body, List<Header> headers, String contentType, String method, long offset) {
    return createConnection(url, params, body, headers, contentType, method, offset, false);
  }

  private HttpURLConnection createConnection(String url, List<NameValuePair> params, String body, List<Header> headers, String contentType, String method, long offset, boolean addRange) {
    DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);

    String paramsString = encodeUrlParameters(params);
    String fullUrl = url + ((paramsString != null && !paramsString.isEmpty()) ? ("?" + paramsString) : "");
    HttpURLConnection connection = _httpFactory.createConnection(fullUrl);

    // A null connection from the factory is returned as is, with no configuration.
    if (connection != null) {
      OutputStream os = null;
      try {
        connection.setConnectTimeout(10000); // 10 seconds
        connection.setReadTimeout(60000); // 60 seconds
        connection.setRequestMethod(method);
        // Offset 1024 gives Range: bytes=1024-, an open-ended request for the rest of the
        // resource; offset 0 adds no header unless addRange is set.
        if (offset > 0 || addRange) {
          connection.addRequestProperty("Range", "bytes=" + offset + "-");
        }

        if (headers != null) {
          for (Header header : headers) {
            // addRequestProperty appends rather than replaces, so a repeated header, or a custom
            // Range, is sent alongside earlier values.
            connection.addRequestProperty(header.getName(), header.getValue());
          }
        }

        // A null or empty body means nothing is written and doOutput is left unchanged, which is
        // the usual GET path.
        if (!Strings.isNullOrEmpty(body)) {
          String ctype = contentType;
          if (Strings.isNullOrEmpty(ctype)) {
            ctype = "application/x-www-form-urlencoded";
          }

          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", ctype);
          // The length is the body's byte count in the platform default charset, the same bytes
          // written below.
          connection.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
          os = connection.getOutputStream();
          os.write(body.getBytes());
          os.flush();
        }
      } catch (IOException e) {
        // The error is logged and the partly configured connection is still returned to the
        // caller.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        if (os != null) {
          try {
            os.close();
          } catch (IOException e2) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e2);
          }
        }
      }
    }
    return connection;
  }

  /**
   * utf-8 encodes the parameter list and generates a "url-encoded" string, e.g. "foo=bar&foobar=1" using the "URLEncodedUtils" class provided by apache.
   * Returns an empty string for a null list.
   */
  public String encodeUrlParameters(List<NameValuePair> params) {
    return params != null ? URLEncodedUtils.format(params, "utf-8") : "";
  }


}
