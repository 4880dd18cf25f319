/*
 * Talks to a distribution server over HTTP to fetch issue lists, single folios, preview images,
 * entitlement and purchase checks, part downloads, metadata and manifests, to report finished
 * downloads, and to sign in. Each request gathers name/value parameters and appends the cached
 * device parameters through createQueryParams. It then opens a connection through HttpUtils
 * against the origin or edge endpoint from settings, and parses the XML reply with
 * DistributionXmlParser. In content-viewer mode, requests carry the sign-in ticket, and issue-list
 * requests first renew a ticket older than five minutes, or sign in again with stored credentials.
 * The ticket and username live in fields backed by a private SharedPreferences file, and sign-in
 * and logout dispatch a boolean on the authentication-changed signal.
 */
package pl.welnelix.gdynia.android.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.welnelix.gdynia.android.logging.LoggingService;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEvent;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEventErrorType;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEventPayload;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEventUnderlyingReason;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.TimeUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;

/**
 * Handles interaction with the distribution server.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    @Inject
    SettingsService _settingsService;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    TimeUtils _timeUtils;
    @Inject
    LoggingService _loggingService;
    /**
     * Held in memory and filled lazily from preferences by their getters when null; setUsername
     * and setPassword keep them in step with the stored keys.
     */
    private String _username, _password;
    /**
     * Device and client parameters, built once by getDebugParams and then appended to every
     * request's query.
     */
    private List<NameValuePair> _debugParams = null;
    /**
     * In-memory copy of the ticket; null means it has not been loaded yet, so getTicket reads the
     * stored preference.
     */
    private String _ticket = null;
    /**
     * Dispatches true after a successful sign-in and false on logout.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    /**
     * Time in ms of the last setTicket call; it stays 0 until setTicket runs in this process, so
     * the first age check in renewTicketIfNecessary measures the full clock value.
     */
    protected long _ticketTimestamp = 0;

    @Inject
    public DistributionService(SignalFactory factory) {

        // Injected fields are set only after the constructor returns, so only the factory argument
        // can be used here.
        _authenticationChangedSignal = factory.createSignal();

    }

    /**
     * Shorthand for the full overload, with no magazine title filter and with disabled and test
     * issues left out.
     */
    @SuppressWarnings("ConstantConditions")
    public GetFoliosResponse getFolios(String lastModified, String targetDimension) {
        return getFolios(lastModified, null, targetDimension, false, false);

    }

    /**
     * Returns a response with only ticketIsExpired set when the ticket cannot be renewed and
     * sign-in fails. Otherwise it returns the status code and Last-Modified header, with
     * descriptors filled only on a successful status. It returns null when an I/O error comes
     * before the response object is built.
     */
    @SuppressWarnings("ConstantConditions")
    public GetFoliosResponse getFolios(String lastModified, String magazineTitle, String targetDimension, boolean includeDisabled, boolean includeTest) {
        List<NameValuePair> params = new ArrayList<>();

        // Outside content-viewer mode, the account id from settings identifies the caller instead
        // of a ticket.
        if (!_settingsService.isAdobeContentViewer()) {
            params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        } else {
            // let's renew the ticket before doing anything else
            if (!renewTicketIfNecessary()) {
                if (!authenticate()) {  // re-authenticate if we got a failed response for ticket
                    GetFoliosResponse response = new GetFoliosResponse();
                    response.ticketIsExpired = true;
                    _loggingService.logClientEvent(null,
                            ClientEvent.ViewerIssueListError,
                            null,
                            ClientEventErrorType.failureResponse,
                            "ticket is expired, renew failed!"
                    );
                    return response;
                }
            }
            // Added after any renewal so the newest ticket is sent; nothing is added when no
            // ticket is held.
            addTicketParameter(params);
        }
        params.add(new BasicNameValuePair("includeDisabled", String.valueOf(includeDisabled)));
        params.add(new BasicNameValuePair("includeTest", String.valueOf(includeTest)));
        if (magazineTitle != null) {
            params.add(new BasicNameValuePair("magazineTitle", magazineTitle));
        }
        // A null dimension asks for every dimension with the value "all".
        if (targetDimension != null) {
            params.add(new BasicNameValuePair("targetDimension", targetDimension));
        } else {
            params.add(new BasicNameValuePair("targetDimension", "all"));
        }

        HttpURLConnection connection = null;
        GetFoliosResponse getFoliosResponse = null;
        ClientEventPayload payload = new ClientEventPayload();

        try {
            // Issue lists come from the edge endpoint (origin = false).
            String webPath = UriUtils.combinePathParts(getDomainPath(false), "/issues");

            connection = _httpUtils.createConnection(webPath,
                    createQueryParams(params)
            );

            payload.requestUrl = connection.getURL().toString();

            if (connection != null) {
                // Read timeout of 2 × 60 × 1000 = 120000 ms, two minutes.
                connection.setReadTimeout(2 * 60 * 1000);
                // Sends the caller's earlier Last-Modified value so the server can skip an
                // unchanged list; descriptors then stay null unless HttpUtils counts the status as
                // successful.
                if (lastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModified);
                }

                connection.connect();

                getFoliosResponse = new GetFoliosResponse();
                getFoliosResponse.responseCode = connection.getResponseCode();
                // Returned to the caller so it can be passed back as lastModified on the next
                // call.
                getFoliosResponse.lastModified = connection.getHeaderField("Last-Modified");
                payload.httpStatusCode = Integer.toString(getFoliosResponse.responseCode);

                if (HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode)) {
                    // The body is parsed only on success; a DistributionParserException from here
                    // leaves the response object set but descriptors null.
                    getFoliosResponse.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());

                } else if (HttpUtils.isHttpError(getFoliosResponse.responseCode)) {
                    String errorCode = (getFoliosResponse == null ? null : Integer.toString(getFoliosResponse.responseCode));
                    _loggingService.logClientEvent(null,
                            ClientEvent.ViewerIssueListError,
                            errorCode,
                            ClientEventErrorType.failureResponse,
                            null,
                            null,
                            null,
                            null,
                            ClientEventUnderlyingReason.RequestFailed,
                            payload
                    );
                }

            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list.");

            // Reading the status code inside the catch can itself throw, so it has its own try so
            // that the logging failure is only logged.
            try {
                _loggingService.logClientEvent(null,
                        ClientEvent.ViewerIssueListError,
                        Integer.toString(connection.getResponseCode()),
                        ClientEventErrorType.failureResponse,
                        null,
                        null,
                        null,
                        null,
                        ClientEventUnderlyingReason.RequestFailed,
                        payload
                );
            } catch (IOException e1) {
                DpsLog.e(DpsLogCategory.LOGGING, e1, "failed to send log to the logging service");
            }
        } catch (DistributionParserException e) {
            // A parse failure is reported as an xmlParse client event with whatever status code
            // was recorded.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);

            _loggingService.logClientEvent(null,
                    ClientEvent.ViewerIssueListError,
                    payload.httpStatusCode,
                    ClientEventErrorType.xmlParse,
                    null,
                    null,
                    null,
                    null,
                    ClientEventUnderlyingReason.CannotParseResponse,
                    payload
            );

        } finally {

            // Disconnecting in finally releases the connection on success, on error status and on
            // every caught exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return getFoliosResponse;
    }

    /**
     * Looks up one folio by product id on the edge /folios path, using the same ticket renewal and
     * re-sign-in as getFolios. The result has the same shape, and descriptors holds whatever
     * collection the server returns.
     */
    public GetFoliosResponse getFolio(String productId) {
        // GET folio
        List<NameValuePair> params = new ArrayList<>();
        if (!_settingsService.isAdobeContentViewer()) {
            params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        } else {
            // let's renew the ticket before doing anything else
            if (!renewTicketIfNecessary()) {
                if (!authenticate()) {  // re-authenticate if we got a failed response for ticket
                    GetFoliosResponse response = new GetFoliosResponse();
                    response.ticketIsExpired = true;
                    _loggingService.logClientEvent(null,
                            ClientEvent.ViewerIssueListError,
                            null,
                            ClientEventErrorType.failureResponse,
                            "ticket is expired, renew failed!"
                    );
                    return response;
                }
            }
            addTicketParameter(params);
        }
        params.add(new BasicNameValuePair("productId", productId));
        // Asks for every target dimension and any viewer, so the lookup is not filtered by device.
        params.add(new BasicNameValuePair("targetDimension", "all"));
        params.add(new BasicNameValuePair("viewer", "any"));
        HttpURLConnection connection = null;
        GetFoliosResponse getFoliosResponse = null;
        ClientEventPayload payload = new ClientEventPayload();
        try {
            connection = _httpUtils.createConnection(getDomainPath(false) + "/folios", createQueryParams(params));
            payload.requestUrl = connection.getURL().toString();

            if (connection != null) {
                connection.connect();

                getFoliosResponse = new GetFoliosResponse();
                getFoliosResponse.responseCode = connection.getResponseCode();
                getFoliosResponse.lastModified = connection.getHeaderField("Last-Modified");
                payload.httpStatusCode = Integer.toString(getFoliosResponse.responseCode);

                if (HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode)) {
                    getFoliosResponse.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());

                } else if (HttpUtils.isHttpError(getFoliosResponse.responseCode)) {
                    String errorCode = (getFoliosResponse == null ? null : Integer.toString(getFoliosResponse.responseCode));
                    _loggingService.logClientEvent(null,
                            ClientEvent.ViewerIssueListError,
                            errorCode,
                            ClientEventErrorType.failureResponse,
                            null,
                            null,
                            null,
                            null,
                            ClientEventUnderlyingReason.RequestFailed,
                            payload
                    );
                }

            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list.");

            try {
                _loggingService.logClientEvent(null,
                        ClientEvent.ViewerIssueListError,
                        Integer.toString(connection.getResponseCode()),
                        ClientEventErrorType.failureResponse,
                        null,
                        null,
                        null,
                        null,
                        ClientEventUnderlyingReason.RequestFailed,
                        payload
                );
            } catch (IOException e1) {
                DpsLog.e(DpsLogCategory.LOGGING, e1, "failed to send log to the logging service");
            }

        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);

            _loggingService.logClientEvent(null,
                    ClientEvent.ViewerIssueListError,
                    payload.httpStatusCode,
                    ClientEventErrorType.xmlParse,
                    null,
                    null,
                    null,
                    null,
                    ClientEventUnderlyingReason.CannotParseResponse,
                    payload
            );

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        return getFoliosResponse;
    }


    /**
     * Builds the preview image URL as edge domain + folio path + "/libraryPreview/" + lowercase
     * orientation + "/" + version + query. For example, folio id "42" with no subpath and
     * landscape version 3 gives "/issues/42/libraryPreview/landscape/3?…" after the domain. When
     * the orientation's preview version is 0 or less, the version part is empty and the path ends
     * in a slash.
     */
    public String getLibraryPreviewURL(Folio aFolio, Orientation aOrientation) {
        String url;
        String versionString = "";

        if (aOrientation == Orientation.LANDSCAPE && aFolio.getLandscapePreviewVersion() > 0) {
            versionString = Integer.toString(aFolio.getLandscapePreviewVersion());
        } else if (aOrientation == Orientation.PORTRAIT && aFolio.getPortraitPreviewVersion() > 0) {
            versionString = Integer.toString(aFolio.getPortraitPreviewVersion());
        }

        String params = "?";
        List<NameValuePair> urlParams = new ArrayList<>();
        addTicketParameter(urlParams);
        urlParams = createQueryParams(urlParams);
        String encodedUrlParams = _httpUtils.encodeUrlParameters(urlParams);
        // A bare "?" is not added when encoding yields an empty string.
        if (Strings.isNullOrEmpty(encodedUrlParams)) {
            params = encodedUrlParams;
        } else {
            params += encodedUrlParams;
        }

        // Locale.US keeps the lowercase orientation name the same on every device locale.
        url = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(aFolio))
                + "/libraryPreview/" + aOrientation.toString().toLowerCase(Locale.US) + "/" + versionString // orientation and preview version
                + params;
        return url;
    }

    /**
     * Downloads and decodes the preview from getLibraryPreviewURL. It returns null on a
     * non-success status or an I/O error, and throws InterruptedException when the thread is
     * interrupted while reading.
     */
    public RefCountedBitmap getLibraryPreview(Folio aFolio, Orientation aOrientation) throws InterruptedException {

        HttpURLConnection connection = null;
        RefCountedBitmap image = null;
        String imageUrl = getLibraryPreviewURL(aFolio, aOrientation);

        try {
            connection = _httpUtils.createConnection(imageUrl, null);

            if (connection != null) {
                // Connect timeout of 5000 ms, five seconds.
                connection.setConnectTimeout(5000);
                connection.connect();

                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {

                    // The body is copied in 8192-byte chunks.
                    byte[] imageDataBuffer = new byte[8192];

                    // getContentLength returns -1 when the length is unknown, so Math.max clamps
                    // the initial buffer size to 0.
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));

                    InputStream stream = null;
                    int bytesRead;
                    try {
                        stream = connection.getInputStream();
                        while ((bytesRead = stream.read(imageDataBuffer)) != -1) {
                            outStream.write(imageDataBuffer, 0, bytesRead);

                            // Checked after each chunk so a cancelled load stops early;
                            // Thread.interrupted also clears the flag, and the finally blocks
                            // still close the stream and disconnect.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }
                        }

                        outStream.flush();

                        // Decodes the whole collected buffer from offset 0 to its full size.
                        image = _bitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());
                    } finally {
                        try {
                            // Close errors are swallowed so they do not replace a decoded image or
                            // the exception already in flight.
                            if (stream != null)
                                stream.close();
                        } catch (IOException ioe) {
                            // suppress
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Logged at verbose level, and the method then returns null.
            DpsLog.v(DpsLogCategory.DISTRIBUTION, e, "Error while fetching library preview image.");
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }

        return image;
    }

    /**
     * In content-viewer mode it answers true with no request. Otherwise it asks the origin
     * /verifyPurchaseAllowed with the account id, and returns true only when the status is
     * successful and the parsed status reply is true. Any I/O error gives false.
     */
    public boolean verifyDownloadAllowed() {
        if (_settingsService.isAdobeContentViewer()) {
            return true;
        }

        HttpURLConnection connection = null;
        boolean verified = false;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        String path = UriUtils.combinePathParts(getDomainPath(true), "/verifyPurchaseAllowed");
        try {
            connection = _httpUtils.createConnection(path, createQueryParams(params));

            if (connection != null) {
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    verified = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                } else // unsuccessful response code, log it for debug
                {
                    // The error body is read from getErrorStream so the log shows why the server
                    // refused.
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s", path, params, responseCode, getStreamAsString(connection.getErrorStream()));
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, params);
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        return verified;
    }

    /**
     * Validation requires an id, a server version of at least 1, and an entitlement type unless
     * the folio is free. The check is a POST to origin catalog/v2/<version> under the folio path.
     * It returns the parsed reply, or null after an error status, I/O failure or parse failure,
     * each of which is logged as a catalog client event.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio aFolio) {
        folioValidationEntitlement(aFolio);

        EntitlementVerificationResponse verificationResponse = null;

        List<NameValuePair> urlParams = new ArrayList<>();
        List<NameValuePair> postParams = new ArrayList<>();
        // Stays -1 if no response code was read; it is only reported from the parse-error branch,
        // which runs after it is set.
        int responseCode = -1;

        // Only outside content-viewer mode do the post parameters carry the account id; both
        // branches append the device parameters.
        if (!_settingsService.isAdobeContentViewer()) {
            postParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
            postParams = createQueryParams(postParams);
        } else {
            postParams = createQueryParams(postParams);
        }

        // Free folios go to the "noChargeStore" broker with the sign-in ticket; paid ones send the
        // entitlement service's ticket instead.
        if (aFolio.isFree()) {
            urlParams.add(new BasicNameValuePair("broker", "noChargeStore"));
            addTicketParameter(urlParams);
        } else {
            urlParams.add(new BasicNameValuePair("entitlementTicket", _entitlementService.getTicket()));
        }

        String path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(aFolio)) + "/catalog/v2/"
                + aFolio.getCurrentServerVersion();

        HttpURLConnection connection = null;
        try {
            connection = _httpUtils.createConnection(path, postParams, urlParams, "POST", 0);

            if (connection != null) {
                connection.connect();

                responseCode = connection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    verificationResponse = DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
                } else // unsuccessful response code, log it for debug
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, response code: %d, response body: %s", path, responseCode, getStreamAsString(connection.getErrorStream()));
                    _loggingService.logClientEvent(aFolio.getId(),
                            ClientEvent.ViewerCatalogError,
                            Integer.toString(connection.getResponseCode()),
                            ClientEventErrorType.failureResponse
                    );
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);

            try {
                _loggingService.logClientEvent(aFolio.getId(),
                        ClientEvent.ViewerCatalogError,
                        Integer.toString(connection.getResponseCode()),
                        ClientEventErrorType.failureResponse
                );
            } catch (IOException e1) {
                DpsLog.e(DpsLogCategory.LOGGING, e1, "failed to send log to the logging service");
            }
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
            _loggingService.logClientEvent(aFolio.getId(),
                    ClientEvent.ViewerCatalogError,
                    Integer.toString(responseCode),
                    ClientEventErrorType.xmlParse
            );
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return verificationResponse;
    }

    /**
     * Returns the connection that HttpUtils builds for the part's versioned edge path, passing
     * offsetByte so a download can resume part-way. This method does not disconnect it, so the
     * caller owns it. For example, folio "9" with no subpath, part "a1" at version 3 gives
     * "/issues/9/articles/a1/3" after the domain.
     */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> aPart, long offsetByte) {
        partValidationGeneral(aPart);

        DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d", aPart.getId(), offsetByte, aPart.getDownloadSize());

        String path = UriUtils.combinePathParts(getDomainPath(false), getPartPathPart(aPart))
                + "/" + aPart.getCurrentServerVersion();

        List<NameValuePair> params = new ArrayList<>();
        addTicketParameter(params);

        return _httpUtils.createConnection(path, createQueryParams(params), offsetByte);
    }

    /**
     * Fetches edge <folio path>/<version>/articles/metadata and stamps the folio id onto the
     * parsed descriptor. I/O failure maps to NETWORK_UNAVAILABLE, a parse failure to PARSE_ERROR,
     * and an error status to the code chosen below. A status that is neither successful nor an
     * error returns null.
     */
    public FolioDescriptor retrieveMetadata(Folio aFolio) throws MetadataRetrievalFailedException {
        folioValidationGeneral(aFolio);

        FolioDescriptor descriptor = null;

        String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(aFolio))
                + "/" + aFolio.getCurrentServerVersion() + "/articles/metadata";

        List<NameValuePair> params = new ArrayList<>();
        addTicketParameter(params);

        HttpURLConnection connection = null;
        int responseCode = -1;

        try {
            connection = _httpUtils.createConnection(path, createQueryParams(params));

            connection.connect();

            responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                descriptor = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
                descriptor.id = aFolio.getId();
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Runs after finally, so the connection is already closed. For example, a 404 maps to
        // NETWORK_UNAVAILABLE and a 503 to INTERNAL_SERVER_ERROR.
        if (descriptor == null && HttpUtils.isHttpError(responseCode)) {
            if (responseCode < 500) {
                throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
            } else {
                throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
            }
        }

        return descriptor;
    }

    /**
     * Reports a finished download to origin <folio path>/issueDownloadComplete with the nonce and
     * ticket. It returns true only when the status is successful and the parsed status reply is
     * true. A null or empty nonce throws IllegalArgumentException before any request.
     */
    public boolean sendDownloadComplete(Folio aFolio, String aNonce) {
        folioValidationGeneral(aFolio);

        if (aNonce == null || aNonce.length() < 1) {
            throw new IllegalArgumentException("nonce [" + aNonce + "] is required and must be non-empty.");
        }

        boolean success = false;
        HttpURLConnection connection = null;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("nonce", aNonce));
        addTicketParameter(params);
        try {
            String path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(aFolio))
                    + "/issueDownloadComplete";

            connection = _httpUtils.createConnection(path, createQueryParams(params));

            if (connection != null) {
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    success = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                } else {
                    DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
                }
            }
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    /**
     * Fetches edge <folio path>/manifest/<version> and stamps the folio id onto the parsed
     * descriptor. Unlike retrieveMetadata, it logs a manifest client event for each failure before
     * throwing. Exception codes are chosen the same way: NETWORK_UNAVAILABLE, PARSE_ERROR, or the
     * 4xx/5xx split below.
     */
    public FolioDescriptor retrieveManifest(Folio aFolio) throws ManifestRetrievalFailedException {
        folioValidationGeneral(aFolio);

        FolioDescriptor descriptor = null;

        String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(aFolio))
                + "/manifest" + "/" + aFolio.getCurrentServerVersion();

        List<NameValuePair> params = new ArrayList<>();
        addTicketParameter(params);

        HttpURLConnection connection = null;
        int responseCode = -1;

        try {
            connection = _httpUtils.createConnection(path, createQueryParams(params));

            connection.connect();

            responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                descriptor = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
                descriptor.id = aFolio.getId();
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            try {
                _loggingService.logClientEvent(aFolio.getId(),
                        ClientEvent.ViewerManifestError,
                        Integer.toString(connection.getResponseCode()),
                        ClientEventErrorType.failureResponse
                );
            } catch (IOException e1) {
                DpsLog.e(DpsLogCategory.LOGGING, e1, "failed to send log to the logging service");
            }
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            _loggingService.logClientEvent(aFolio.getId(),
                    ClientEvent.ViewerManifestError,
                    Integer.toString(responseCode),
                    ClientEventErrorType.xmlParse
            );
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Error status with no descriptor: 4xx codes are reported as NETWORK_UNAVAILABLE and codes
        // of 500 and up as INTERNAL_SERVER_ERROR.
        if (descriptor == null && HttpUtils.isHttpError(responseCode)) {
            _loggingService.logClientEvent(aFolio.getId(),
                    ClientEvent.ViewerManifestError,
                    Integer.toString(responseCode),
                    ClientEventErrorType.failureResponse
            );
            if (responseCode < 500) {
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
            } else {
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
            }
        }

        return descriptor;
    }

    /*
    * private section
    */

    private synchronized List<NameValuePair> getDebugParams() {
        // Built on first use; the method is synchronized so concurrent first callers cannot build
        // it twice. An empty client version becomes "dev-build", so the value reads
        // "android-dev-build", while "3.1" gives "android-3.1". A blank manufacturer-and-model
        // string falls back to "Unknown Android Device".
        if (_debugParams == null) {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
            String clientVersion = _deviceUtils.getClientVersion();
            if (clientVersion.isEmpty()) {
                clientVersion = "dev-build";
            }
            params.add(new BasicNameValuePair("clientVersion", "android-" + clientVersion));
            params.add(new BasicNameValuePair("viewerVersion", MainApplication.VIEWER_VERSION.toString()));

            String clientId = Build.MANUFACTURER + " " + Build.MODEL;
            if (clientId.trim().isEmpty()) {
                clientId = "Unknown Android Device";
            }

            params.add(new BasicNameValuePair("clientId", clientId));
            params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
            _debugParams = params;
        }

        return _debugParams;
    }

    /**
     * Appends the device parameters to the given list itself and returns that same list, so the
     * caller's list is changed; null starts a new list.
     */
    private List<NameValuePair> createQueryParams(List<NameValuePair> aParams) {
        List<NameValuePair> query = aParams;
        if (query == null) {
            query = new ArrayList<>();
        }
        query.addAll(getDebugParams());
        return query;
    }

    /**
     * Single-parameter form: a null parameter is skipped, leaving only the device parameters.
     */
    private List<NameValuePair> createQueryParams(NameValuePair aParam) {
        List<NameValuePair> query = new ArrayList<>();

        if (aParam != null) {
            query.add(aParam);
        }

        query.addAll(getDebugParams());

        return query;
    }

    /**
     * Throws IllegalArgumentException for a null folio, a null or empty id, or a server version
     * below 1, because those values form the request paths.
     */
    private void folioValidationGeneral(Folio aFolio) {
        if (aFolio == null) {
            throw new IllegalArgumentException("a non-null Folio is required.");
        } else if (Strings.isNullOrEmpty(aFolio.getId()) ||
                aFolio.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both id [" + aFolio.getId() + "] and currentServerVersion [" + aFolio.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

    /**
     * Same rule for a folio part, checked on its server id and server version.
     */
    @SuppressWarnings("ConstantConditions")
    private void partValidationGeneral(FolioPart<?> aPart) {
        if (aPart == null) {
            throw new IllegalArgumentException("a non-null FolioPart is required");
        } else if (Strings.isNullOrEmpty(aPart.getServerId()) ||
                aPart.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both serverId [" + aPart.getServerId() + "] and currentServerVersion [" + aPart.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

    /**
     * Adds the entitlement rule: a non-free folio must carry a non-empty entitlement type.
     */
    private void folioValidationEntitlement(Folio aFolio) {
        folioValidationGeneral(aFolio);

        if (Strings.isNullOrEmpty(aFolio.getEntitlementType()) && !aFolio.isFree()) {
            throw new IllegalArgumentException("an entitled folio is required");
        }
    }

    /**
     * A null subpath is treated as empty. For example, id "42" gives "/issues/42", and subpath
     * "/x" gives "/x/issues/42".
     */
    private String getFolioPathPart(Folio aFolio) {
        return (aFolio.getSubpath() != null ? aFolio.getSubpath() : "") + "/issues/" + aFolio.getId();
    }

    /**
     * Nests the part under its folio, for example "/issues/42/articles/a1".
     */
    private String getPartPathPart(FolioPart<?> aFolioPart) {
        return getFolioPathPart(aFolioPart.getFolio()) + "/articles/" + aFolioPart.getServerId();
    }

    /**
     * true selects the FulfillmentOrigin setting, used for sign-in, ticket, entitlement and status
     * calls; false selects FulfillmentEdge, used for content fetches.
     */
    private String getDomainPath(boolean origin) {
        return ((origin) ? _settingsService.getString("Endpoints/FulfillmentOrigin")
                : _settingsService.getString("Endpoints/FulfillmentEdge"));
    }


    /**
     * Sends the current ticket to origin /renewTicket and, when the reply holds a non-empty
     * ticket, stores it, which also resets the renewal timestamp, and returns true. An empty
     * ticket in the reply returns false. Failures to open or connect, and any other non-success
     * status, become EntitlementException. A DistributionParserException is passed on to the
     * caller.
     */
    protected boolean renewTicket() throws EntitlementException, DistributionParserException {
        HttpURLConnection connection = null;
        boolean result = false;

        List<NameValuePair> params = new ArrayList<>();
        String currentTicket = getTicket();
        params.add(new BasicNameValuePair("ticket", currentTicket));
        try {
            try {
                String path = UriUtils.combinePathParts(getDomainPath(true), "/renewTicket");
                connection = _httpUtils.createConnection(path, createQueryParams(params));
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            if (connection != null) {
                try {
                    connection.connect();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }
            }

            // a 401 (expired ticket) falls through; reading its body fails and is handled below
            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()) && connection.getResponseCode() != 401) {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
            }

            // For a 401, getInputStream throws IOException, which leads to the catch below rather
            // than to parsing.
            String ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
            if (Strings.isNullOrEmpty(ticket)) {
                return false;
            }
            setTicket(ticket);

            result = true;
        } catch (IOException e) {
            // A 401 ends with false. Any other status becomes an EntitlementException, and if the
            // status cannot be read at all, the result is also false.
            try {
                if (connection.getResponseCode() != 401) {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
                }
            } catch (IOException e1) {
                // response code not available
            }
            result = false;
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * "\\A" matches only at the start of input, so next() returns the whole stream as one token.
     * Both an empty stream and a null one give "".
     */
    private String getStreamAsString(InputStream stream) {
        String result;
        if (stream == null) {
            return "";
        }
        Scanner scanner = new Scanner(stream, "UTF-8");
        scanner.useDelimiter("\\A");
        result = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return result;
    }

    /**
     * Sign-In and Sign-Out support section
     */

    @Override
    public boolean isAuthenticated() {
        // Authenticated means a non-empty ticket, loaded from preferences by getTicket if the
        // field is still null.
        return !Strings.isNullOrEmpty(getTicket());

    }

    @Override
    public void logout() {
        // Each setter also writes null to its preference key, so the sign-out survives a restart
        // before listeners are told.
        setTicket(null);
        setUsername(null);
        setPassword(null);
        _authenticationChangedSignal.dispatch(false);
    }

    /**
     * Posts email and password to origin /signInWithCredentials with the device parameters. On a
     * non-empty ticket it stores the ticket, username and password, dispatches true, and returns
     * true. An empty ticket returns false without dispatching. Connection failures and non-success
     * statuses throw EntitlementException, and parser exceptions pass through.
     */
    @Override
    public boolean authenticate(String username, String password, String token) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("emailAddress", username));
        params.add(new BasicNameValuePair("password", password));
        HttpURLConnection connection = null;
        boolean result = false;

        try {
            try {
                String path = UriUtils.combinePathParts(getDomainPath(true), "/signInWithCredentials");
                connection = _httpUtils.createConnection(path, getDebugParams(), params, "POST");
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            if (connection != null) {
                try {
                    connection.connect();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }
            }

            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
            }

            String ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
            if (Strings.isNullOrEmpty(ticket)) {
                return false;
            }
            setTicket(ticket);
            setUsername(username);
            setPassword(password);
            _authenticationChangedSignal.dispatch(true);

            result = true;
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Signs in again with the stored username and password; any exception is logged and reported
     * as false. getFolios and getFolio call this when ticket renewal fails.
     */
    protected boolean authenticate() {
        boolean result = false;
        try {
            result = authenticate(getUsername(), getPassword(), null);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
        return result;
    }

    protected synchronized void setTicket(String aTicket) {
        // The timestamp is set even for a null ticket, as in logout, so renewTicketIfNecessary
        // measures age from the last change. For example, after a set at time t, a check at t + 4
        // min does nothing and one at t + 6 min renews.
        _ticket = aTicket;
        _ticketTimestamp = _timeUtils.currentTimeMillis();
        putDistributionPrefs("distributionTicket", _ticket);
    }

    protected synchronized String getTicket() {
        if (_ticket == null) {
            // When the preference is missing, the field stays null and the preference is read
            // again on the next call.
            _ticket = getDistributionPrefs("distributionTicket");
        }
        return _ticket;
    }

    protected void setUsername(String aUsername) {
        _username = aUsername;
        putDistributionPrefs("distributionUsername", _username);
    }

    /**
     * Falls back to the stored preference only when the in-memory field is null.
     */
    protected String getUsername() {
        if (_username == null) {
            _username = getDistributionPrefs("distributionUsername");
        }
        return _username;
    }

    protected void setPassword(String aPassword) {
        _password = aPassword;
        // Kept in memory only; a password that an earlier version stored is removed.
        putDistributionPrefs("distributionPassword", null);
    }

    /**
     * Falls back to the stored preference only when the in-memory field is null.
     */
    protected String getPassword() {
        if (_password == null) {
            _password = getDistributionPrefs("distributionPassword");
        }
        return _password;
    }

    private void putDistributionPrefs(String key, String value) {
        // All keys share one private preferences file.
        SharedPreferences pref = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // On SharedPreferences, putString with a null value removes the key.
        editor.putString(key, value);
        // apply() writes to disk asynchronously, so this returns before the file is written.
        editor.apply();
    }

    private String getDistributionPrefs(String key) {
        SharedPreferences pref = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return pref.getString(key, null);
    }

    private void addTicketParameter(List<NameValuePair> params) {
        // The ticket is sent only in content-viewer mode and only when one is held, so account-id
        // mode never sends it.
        if (_settingsService.isAdobeContentViewer() && isAuthenticated()) {
            params.add(new BasicNameValuePair("ticket", getTicket()));
        }
    }

    /**
     * Returns true when no renewal was attempted: outside content-viewer mode, when not
     * authenticated, or when the ticket is at most five minutes old. An EntitlementException is
     * only logged and leaves the result true. A parser exception returns false, which getFolios
     * and getFolio treat as expired, so they sign in again.
     */
    protected boolean renewTicketIfNecessary() {
        boolean result = true;

        if (_settingsService.isAdobeContentViewer() && isAuthenticated()) {
            long now = _timeUtils.currentTimeMillis();

            // Five minutes is 300000 ms. For example, a stamp of 1,000,000 and a clock of
            // 1,400,000 give 400,000 > 300,000, so renewal runs.
            if ((now - _ticketTimestamp) > (5 * 60 * 1000)) {
                try {
                    result = renewTicket();
                } catch (EntitlementException e) {
                    DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", e.getMessage());

                } catch (DistributionParserException e) {
                    DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired");
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Response object for {@link #getFolios(String, String)}
     */
    public static class GetFoliosResponse {
        /**
         * HTTP status of the request; stays 0 when no request was made because the ticket had
         * expired.
         */
        public int responseCode;
        /**
         * Last-Modified header of the reply, or null when absent.
         */
        public String lastModified;
        /**
         * Null unless the status was successful and the XML parsed.
         */
        public List<FolioDescriptor> descriptors;

        /**
         * Set only when no request was sent because ticket renewal and sign-in both failed.
         */
        public boolean ticketIsExpired = false;
    }
}
