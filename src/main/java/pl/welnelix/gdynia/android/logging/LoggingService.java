/*
 * Reports client-side error and download events to a remote logging endpoint. The public
 * logClientEvent overloads flatten their arguments into space-separated key=value strings. They
 * then pass issue id, event code, description and data to a task run on the injected
 * BackgroundExecutor. That task builds query parameters from device and settings values plus any
 * non-empty event fields, and makes one request to the logging URL. It logs the outcome locally,
 * and I/O failures are logged rather than thrown.
 */
package pl.welnelix.gdynia.android.logging;

import android.os.Build;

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

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

@Singleton
public class LoggingService {

    /**
     * These fields are null until the inject adapter fills them, so calling methods on an instance
     * made with new alone would hit null fields.
     */
    @Inject
    SettingsService             _settingsService;
    @Inject
    DeviceUtils                 _deviceUtils;
    @Inject
    HttpUtils                   _httpUtils;
    @Inject
    BackgroundExecutor          _backgroundExecutor;

    @Inject
    public LoggingService() {
    }

    /**
     * Each constant's string becomes the "code" query parameter, and here that string equals the
     * constant's name.
     */
    public enum ClientEvent {
        ViewerIssueListError("ViewerIssueListError"),
        ViewerCatalogError("ViewerCatalogError"),
        ViewerManifestError("ViewerManifestError"),
        ViewerArticleError("ViewerArticleError"),
        ViewerEntitlementRejection("ViewerEntitlementRejection"),
        ViewerLibraryUpdateFailed("ViewerLibraryUpdateFailed"),
        ViewerFolioPurchaseError("ViewerFolioPurchaseError"),
        ViewerReceiptError("ViewerReceiptError"),
        IssueDownloadStarted("IssueDownloadStarted")
        ;

        private String _event;

        private ClientEvent(String event) {
            this._event = event;
        }

        @Override
        public String toString() {
            return _event;
        }
    }

    /**
     * The string is sent under the errorType key inside the description parameter.
     */
    public enum ClientEventErrorType {
        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        incompleteDownload("incompleteDownload"),
        entitlement("entitlement"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");

        private String _type;

        private ClientEventErrorType(String type) {
            this._type = type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }

    /**
     * The string is written under the underlayingReason key in the data string.
     */
    public enum ClientEventUnderlyingReason {
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        CannotOpenArchive("CannotOpenArchive"),
        ArchiveUnpackingFailed("ArchiveUnpackingFailed"),
        ArticleDownloadFailed("ArticleDownloadFailed"),
        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");

        private String _reason;

        private ClientEventUnderlyingReason(String reason) {
            this._reason = reason;
        }

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * Passes null data, so the request carries no data parameter.
     */
    public void logClientEvent(String issueId, ClientEvent code, String externalErrorCode, ClientEventErrorType errorType) {
        logClientEvent(issueId, code, externalErrorCode, errorType, null);
    }

    /**
     * A null code leaves originalError null, so no code parameter is sent. Null property values
     * drop out: externalErrorCode "404" with a null errorType gives the description
     * "externalErrorCode=404".
     */
    public void logClientEvent(String issueId, ClientEvent code, String externalErrorCode, ClientEventErrorType errorType, String data) {
        String originalError = code == null ? null : code.toString();

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("externalErrorCode", externalErrorCode);
        properties.put("errorType", errorType != null ? errorType.toString() : null);

        sendClientEventInBackground(issueId, originalError, getKeyValuePairsString(properties), data);
    }

    /**
     * Article and size details form the data string, and any payload pairs follow after one space.
     * For example, articleId "a1" plus a payload httpStatusCode of "500" gives "articleId=a1
     * httpStatusCode=500".
     */
    public void logClientEvent(String issueId, ClientEvent code, String externalErrorCode, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, ClientEventUnderlyingReason underlayingReason, ClientEventPayload payload) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("articleId", articleId);
        properties.put("integratorId", integratorId);
        properties.put("responseSizeActual", responseSizeActual);
        properties.put("responseSizeExpected", responseSizeExpected);
        properties.put("underlayingReason", underlayingReason == null ? null : underlayingReason.toString());
        String data = getKeyValuePairsString(properties);

        if (payload != null) {
            data += " " + getKeyValuePairsString(payload.getPropertiesMap());
        }

        logClientEvent(issueId, code, externalErrorCode, errorType, data);
    }

    /**
     * Moves the network call off the caller's thread; the anonymous Runnable captures the final
     * parameters.
     */
    protected void sendClientEventInBackground(final String issueId, final String code, final String description, final String data) {
        final Runnable sendClientEventTask = new Runnable() {
            @Override
            public void run() {
                sendClientEvent(issueId, code, description, data);
            }
        };

        _backgroundExecutor.execute(sendClientEventTask);
    }

    protected void sendClientEvent(String issueId, String code, String description, String data) {
        // Without a configured endpoint the event is dropped with no request and no log entry.
        String serviceUrl = getServiceUrl();
        if (Strings.isNullOrEmpty(serviceUrl)) {
            return;
        }

        HttpURLConnection connection = null;
        // A fresh list is built on each call, so appending event fields cannot leak into other
        // calls. Empty strings are skipped just like nulls.
        List<NameValuePair> queryParams = getDefaultQueryParams();
        if (!Strings.isNullOrEmpty(issueId)) {
            queryParams.add(new BasicNameValuePair("issueId", issueId));
        }
        if (!Strings.isNullOrEmpty(code)) {
            queryParams.add(new BasicNameValuePair("code", code));
        }
        if (!Strings.isNullOrEmpty(description)) {
            queryParams.add(new BasicNameValuePair("description", description));
        }
        if (!Strings.isNullOrEmpty(data)) {
            queryParams.add(new BasicNameValuePair("data", data));
        }
        try {
            String url = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
            connection = _httpUtils.createConnection(url, queryParams);
            // createConnection can yield null here, in which case nothing is sent and nothing is
            // logged.
            if (connection != null) {
                // Limits each read to five seconds so a slow endpoint cannot hold a background
                // thread indefinitely.
                connection.setReadTimeout(5000);
                connection.connect();
                // Only the status code is examined; the response body is never read.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
                } else {
                    DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
        } finally {
            // Disconnecting in finally releases the connection after success, an error status or
            // an IOException alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    protected List<NameValuePair> getDefaultQueryParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Every request carries these five identifying values ahead of the event-specific ones.
        params.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
        params.add(new BasicNameValuePair("clientVersion", getClientVersion()));
        params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

        return params;
    }

    /**
     * Prefers Endpoints/LoggingService and appends a "loggingservice" segment unless the value
     * already ends with it. Otherwise it falls back to Endpoints/FulfillmentOrigin unchanged. If
     * both are empty, the result is empty and sendClientEvent returns early.
     */
    protected String getServiceUrl() {
        String result = _settingsService.getString("Endpoints/LoggingService");

        if (Strings.isNullOrEmpty(result)) {
            result = _settingsService.getString("Endpoints/FulfillmentOrigin");
        } else if (!result.endsWith("loggingservice")) {
            result = UriUtils.combinePathParts(result, "loggingservice");
        }

        return result;
    }

    /**
     * Joins the non-null entries as key=value separated by single spaces. For example, {a=1,
     * b=null, c=2} gives "a=1 c=2", in HashMap iteration order, so the order is not fixed. An
     * empty map or all-null values give "".
     */
    protected String getKeyValuePairsString(Map<String, String> properties) {
        String result = "";

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            result += entry.getValue() != null ? String.format("%s=%s", entry.getKey(), entry.getValue()) + " " : "";
        }

        // Each appended pair ends in a space, so dropping the last character removes only that
        // final separator.
        return !Strings.isNullOrEmpty(result) ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * Optional HTTP detail accepted by the ten-argument logClientEvent; fields left null are
     * omitted from the data string.
     */
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * Keeps null values in the returned map; filtering happens later in
         * getKeyValuePairsString.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> result = new HashMap<String, String>();

            result.put("httpStatusCode", httpStatusCode);
            result.put("httpStatusString", httpStatusString);
            result.put("message", message);
            result.put("requestUrl", requestUrl);
            result.put("entitlementTicket", entitlementTicket);

            return result;
        }
    }
}
