/*
 * Keeps a device ticket and the user's login state for a remote entitlement server. Each value is
 * cached in a field and saved to the "EntitlementPrefs" shared preferences. getTicket loads the
 * ticket, or registers the device for a new one, and then runs any re-register, logout or
 * authenticate work that was queued earlier. Each request method attaches that ticket, posts to a
 * URL built from settings values, and passes the parsed TicketResponse to
 * updateFromTicketResponse, which stores the returned ticket and login flag. The queue flags are
 * saved to preferences, so pending work outlasts the process, and changes to the login flag or
 * token are sent out through two signals.
 */
package pl.welnelix.gdynia.android.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementsRetrievalException;
import pl.welnelix.gdynia.android.library.model.Marketplace;
import pl.welnelix.gdynia.android.purchasing.Receipt;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.UriUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Handles the retrieval of and storage of entitlement data and user logins.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    /**
     * These fields are set by field injection after the constructor returns, so they are still
     * null inside the constructor; the seeding task started there uses only the preferences
     * factory passed to the constructor.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntitlementXmlParser _xmlParser;
    @Inject DeviceUtils _deviceUtils;
    @Inject DirectEntitlementService _directEntitlementService;

    /**
     * Caches of saved values, where null means "not yet read from preferences" and each getter
     * loads its value on first use; the boxed Booleans keep that unloaded state apart from false.
     */
    private String _ticket = null;
    private Boolean _logoutQueued = null;
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;
    /**
     * Both signals are created in the constructor and are dispatched only when their value
     * actually changes.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
    private String _token = null;
    private String _userName = null;
    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    /**
     * The login flag is read on the background executor; if isAuthenticated is called before that
     * task runs, it reads the same key itself, so callers never see an unseeded value.
     */
    @Inject
    public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor, SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();
        _backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Synchronized, as is setTicket, so the lazy load and device registration run for one caller
     * at a time; the lock is reentrant, so the nested getTicket calls made from logout and
     * authenticate do not block.
     */
    public synchronized String getTicket()
    {
        if (_ticket == null)
            _ticket = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementTicket", null);
        if (null == _ticket)
        {
            try
            {
                // registerDevice already stores any ticket it gets through
                // updateFromTicketResponse, so this setTicket call finds the value unchanged and
                // writes nothing. When registerDevice returns null, setTicket(null) sees _ticket
                // null, counts it as a change and throws, which the catch below absorbs.
                setTicket(registerDevice(null));
            }
            catch (IllegalArgumentException e)
            {
                // this will happen if registerDevice returned a null or empty ticket
                _ticket = null;
            }
        }
        else
        {
            // A queued re-register sends the current ticket to be refreshed. If that fails, the
            // old ticket is kept and the flag stays set, because registerDevice clears it only
            // when it gets a non-null ticket, so the next call tries again.
            if (isReregisterQueued())
            {
                String refreshedTicket = registerDevice(_ticket);
                if (!Strings.isNullOrEmpty(refreshedTicket))
                    setTicket(refreshedTicket);
            }
        }
        // A logout that failed earlier is retried here. logout clears the logout flag before its
        // own nested getTicket call, so that nested call does not reach this branch again.
        if (isLogoutQueued())
        {
            if (_ticket != null)
            {
                // the ticket is null if registerDevice failed
                logout();
            }
            else
            {
                // the user is implicitly logged out if the ticket got reset in registerDevice()
                setLogoutQueued(false);
            }
        }
        // Queued authentication is replayed with the stored token only while the user is still
        // flagged as logged in; otherwise the queued request is dropped. Any failure is printed
        // and swallowed so the caller still gets the ticket.
        if (isAuthenticateQueued() && !isReregisterQueued())
        {
            // we need a new ticket to authenticate
            if (isAuthenticated())
            {
                try
                {
                    authenticate(getToken());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
                setAuthenticateQueued(false);
        }
        // Null when nothing was stored and registration produced no ticket.
        return _ticket;
    }

    /**
     * Writes and dispatches only on a change. A null cache counts as changed for any input, and
     * _token.equals(null) is false, so clearing a token of "abc" saves null and dispatches null,
     * while setting "abc" again does nothing.
     */
    private void setToken(String token)
    {
        boolean tokenChanged = false;
        if (_token == null)
            tokenChanged = true;
        else
            tokenChanged = !_token.equals(token);
        if (tokenChanged == true)
        {
            _token = token;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("entitlementToken", token);
            editor.apply();
            _tokenChangedSignal.dispatch(_token);
        }
    }
    
    /**
     * Same change-only write as setToken, but no signal is dispatched for user names.
     */
    private void setUserName(String userName)
    {
        boolean userNameChanged = false;
        if (_userName == null)
            userNameChanged = true;
        else
            userNameChanged = !_userName.equals(userName);
        if (userNameChanged == true)
        {
            _userName = userName;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("entitlementLoginName", userName);
            editor.apply();
        }
    }

    /**
     * Returns null whenever the login flag is false, even if a token is still saved in
     * preferences.
     */
    public String getToken()
    {
        String returnToken = null;
        if (this.isAuthenticated())
        {
            if (_token == null)
                _token = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementToken", null);
            returnToken = _token;
        }
        return returnToken;
    }
    
    /**
     * Like getToken, a saved name is hidden while the user is not flagged as authenticated.
     */
    public String getUserName()
    {
        String returnUserName = null;
        if (this.isAuthenticated())
        {
            if (_userName == null)
                _userName = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementLoginName", null);
            returnUserName = _userName;
        }
        return returnUserName;
    }
    

    /**
     * Register a receipt to entitle a user to some content.
     * 
     * @param issueId
     *            id of the issue the receipt belongs to
     * @param receipt
     *            the purchase receipt
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerReceipt(String issueId, Receipt receipt) throws EntitlementException, IOException
    {
        // getTicket is called before the try block, so any queued logout, re-register or
        // authentication runs first, and an exception from it is not caught here.
        HttpURLConnection connection = null;

        // build the URL
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        // set the ticket
        parameters.add(new BasicNameValuePair("ticket", getTicket()));
        postData.add(new BasicNameValuePair("receipt", receipt.toString()));

        try
        {

            // Builds <EntitlementOrigin>/accounts/<AccountId>/issues/<issueId>/receipt; the ticket
            // goes in the parameter list and the receipt text in the post data.
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            connection = _httpUtils.createConnection(url + _settingsService.getString("AccountId") +
                    "/issues/" + issueId + "/receipt",
                    parameters, postData, "POST");

            // A null connection skips the request, and the method returns normally with nothing
            // registered.
            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    // A successful response can change the login flag and replace the stored
                    // ticket.
                    updateFromTicketResponse(response);
                }
                else
                {
                    // Failures go to the parser's receipt error handler, which reads the error
                    // stream rather than the input stream.
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException viewer_e)
        {
            // Only EntitlementParserException is logged and swallowed here; an IOException reaches
            // the caller after the finally block disconnects.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, viewer_e);
        }
        finally
        {
            // Runs on every path, including exceptions, so the connection is never left open.
            if (connection != null)
                connection.disconnect();
        }
    }


    /**
     * Register a subscription receipt to entitle a user to subscriber-only content.
     * 
     * @param receipt
     *            the subscription receipt
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException
    {
        HttpURLConnection connection = null;

        // build the URL
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        // set the ticket
        parameters.add(new BasicNameValuePair("ticket", getTicket()));
        postData.add(new BasicNameValuePair("receipt", receipt.toString()));

        try
        {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            // Same flow as registerReceipt, but the URL has no issue segment:
            // <EntitlementOrigin>/accounts/<AccountId>/receipt.
            connection = _httpUtils.createConnection(url + _settingsService.getString("AccountId") + "/receipt", parameters, postData, "POST");

            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                }
                else
                {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException viewer_e)
        {
            // A parse failure is swallowed, so the caller cannot tell it apart from a successful
            // registration.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, viewer_e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Get all entitlements known for this user on this device. This includes
     * all registered receipts and any subscriptions as well.
     * 
     * @return the the list of entitlements retrieved.
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements() throws EntitlementException
    {
        // An empty list sends no productId fields, which asks the server for every entitlement
        // rather than none.
        ArrayList<String> productIds = new ArrayList<String>();
        return _getEntitlements(productIds);
    }

    /**
     * Get all entitlements for the products indicated in the productIds
     * parameter.
     * 
     * @param productIds
     *            the list of product ids to get entitlements for; if productIds
     *            is empty, an empty list is returned without a server request.
     * @return the list of entitlements retrieved.
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException
    {
        // no product ids means nothing to ask the server for
        if (productIds.isEmpty())
            return new ArrayList<Entitlement>();

        // The empty check above matters because _getEntitlements treats an empty list as "all";
        // without it, this overload would fetch everything when given no ids.
        return _getEntitlements(productIds);

    }

    @Override
    public boolean isAuthenticated()
    {
        // Covers calls that arrive before the constructor's background seeding task has run; both
        // paths read the same key, so running both only repeats the read.
        if (null == _isAuthenticated)
            seedAuthenticationValue();
        return _isAuthenticated;
    }

    /**
     * Returns a signal, which is dispatched when the authentication state
     * changes and dispatch an boolean representing the resulting state.
     * 
     * @return a signal which represents the authentication state
     */
    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal()
    {
        // Dispatches the new token, or null when it is cleared, each time setToken records a
        // change.
        return _tokenChangedSignal;
    }

    // TODO Possible candidate to make background thread
    @Override
    public void logout()
    {
        HttpURLConnection connection = null;
        // Also runs when a logout is queued but the user is already flagged as logged out, so a
        // server logout that failed is still sent.
        if (isAuthenticated() || isLogoutQueued())
        {
            // Local state is cleared before the request, so the user counts as logged out on this
            // device even if the server call fails.
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);
            // Cleared before the getTicket call on the next lines so that nested call does not
            // start another logout.
            setLogoutQueued(false);
            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            urlParameters.add(new BasicNameValuePair("ticket", getTicket()));
            try
            {
                String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
                // Logout sends the ticket only; the post data is null.
                connection = _httpUtils.createConnection(url, urlParameters, null, "POST");
                if (connection != null)
                {
                    connection.connect();
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                    {
                        TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                        // A response that is not logged in also clears the logout flag inside
                        // updateFromTicketResponse.
                        updateFromTicketResponse(response);
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, runtime ones included, re-queues the logout for the next
                // getTicket, but only the three checked types below are logged.
                setLogoutQueued(true); // If we had a temporary error (most
                                       // likely networking) then we should try
                                       // again later
                if (e instanceof IOException)
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                else if (e instanceof EntitlementParserException)
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                else if (e instanceof EntitlementException)
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }

    }

    // TODO Possible candidate to make background thread
    @Override
    public boolean authenticate(String username, String password, String authToken) throws Exception
    {
        // Credentials are rejected only when both a token and a full username/password pair are
        // missing. For example ("u", "", "t") proceeds with token "t", while ("u", "", null)
        // throws.
        if (Strings.isNullOrEmpty(authToken) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        }
        // if token null and username + password not null, get token from WS
        if (Strings.isNullOrEmpty(authToken))
        {
            // Trades the username and password for a token; success needs both a successful HTTP
            // code and a non-empty token.
            DirectEntitlementResponse directResponse = _directEntitlementService.getToken(username, password);
            if (HttpUtils.isHttpSuccessful(directResponse.httpResponseCode) && !Strings.isNullOrEmpty(directResponse.token))
            {
                // The user name is saved only on this credentials path; a caller-supplied token
                // leaves any saved name as it was.
                setUserName(username);
                setToken(directResponse.token);
                authToken = directResponse.token;
            }
            else
            {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
        }
        // A no-op when the token came from the direct service, since setToken stored it above;
        // this saves a token supplied by the caller.
        setToken(authToken);
        // The boolean from the private overload is ignored; the flag it leaves behind is read
        // again on the next line.
        authenticate(authToken);
        return isAuthenticated();
    }

    public void queueReregisterDevice()
    {
        // Takes effect only on the next getTicket call, which sends the current ticket to be
        // refreshed.
        setReregisterQueued(true);
    }

    public void queueAuthenticate()
    {
        // Replayed on the next getTicket call only if the user is still flagged as logged in then.
        setAuthenticateQueued(true);
    }

    protected synchronized void setTicket(String ticket)
    {
        // to limit disk writes we only set if the new ticket is different
        boolean ticketChanged = false;
        // The change test runs before the empty test, so the same value is a silent no-op, while
        // null or "" throws whenever it differs from the stored ticket, including when nothing is
        // stored yet.
        if (_ticket == null)
            ticketChanged = true;
        else
            ticketChanged = !_ticket.equals(ticket);
        if (ticketChanged == true)
        {
            if (Strings.isNullOrEmpty(ticket))
            {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }
            _ticket = ticket;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("entitlementTicket", _ticket);
            editor.apply();
        }
    }

    /**
     * A null or empty refreshTicket asks for a new ticket; a non-empty one is sent as "ticket" to
     * be refreshed.
     */
    protected String registerDevice(String refreshTicket)
    {
        // build the URL
        String returnTicket = null;
        HttpURLConnection connection = null;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // The store name follows the marketplace setting: Amazon gives "amazon", Samsung gives
        // "samsung", and any other value gives "android".
        String store = "android";
        if (_settingsService.getMarketplace() == Marketplace.AMAZON)
            store = "amazon";
        else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG)
            store = "samsung";
        parameters.add(new BasicNameValuePair("store", store));
        parameters.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
        String targetDimension = _settingsService.getSupportedRenditionsAsServerString();
        // With no supported renditions configured, "all" is sent as the target dimension.
        if (targetDimension != null)
            parameters.add(new BasicNameValuePair("targetDimension", targetDimension));
        else
            parameters.add(new BasicNameValuePair("targetDimension", "all"));
        if (!Strings.isNullOrEmpty(refreshTicket))
        {
            parameters.add(new BasicNameValuePair("ticket", refreshTicket));
        }
        try
        {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            connection = _httpUtils.createConnection(url, parameters);
            if (connection != null)
            {
                connection.connect();
                // A failed response code returns null without logging anything.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    // updateFromTicketResponse has already saved the ticket and login flag; the
                    // returned ticket can still be null if the response had none.
                    returnTicket = updateFromTicketResponse(response);
                }
            }
        }
        catch (IOException e)
        {
            // Errors are logged and turned into a null return instead of being thrown, and
            // getTicket depends on this.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        // Only a non-null ticket counts as success for clearing the re-register flag.
        if (returnTicket != null)
            setReregisterQueued(false);
        return returnTicket;
    }

    protected String updateFromTicketResponse(TicketResponse ticketResponse)
    {
        // if we are not logged in then we unqueue the logout request
        if (!ticketResponse.isLoggedIn)
        {
            // The server already treats the user as logged out, so a pending logout has nothing
            // left to do.
            setLogoutQueued(false);
        }
        // Writes and dispatches only if this differs from the current flag.
        setAuthenticationValue(ticketResponse.isLoggedIn);
        // A null ticket keeps the stored one. An empty ticket that differs from the stored one
        // makes setTicket throw IllegalArgumentException out of this method.
        if (ticketResponse.ticket != null)
        {
            setTicket(ticketResponse.ticket);
        }
        return ticketResponse.ticket;
    }

    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integratorDetails)
    {
        // only the first integrator returned is handled
        if ((integratorDetails != null) && (integratorDetails.size() > 0))
        {
            // Only the first integrator's token is used; a null or empty token keeps the current
            // one.
            String newToken = integratorDetails.get(0).authToken;
            if (!Strings.isNullOrEmpty(newToken))
            {
                setToken(newToken);
            }
        }
    }

    private void seedAuthenticationValue()
    {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        _isAuthenticated = preferences.getBoolean("entitlementLoggedIn", false);
    }

    private void setAuthenticationValue(boolean isAuthenticated)
    {
        // Comparing through isAuthenticated seeds the cache first, so the first change is measured
        // against the saved value rather than null.
        if (isAuthenticated != this.isAuthenticated())
        {
            _isAuthenticated = isAuthenticated;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            editor.apply();
            // Listeners run on the calling thread, which is whichever thread made the request that
            // changed the state.
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    private boolean isLogoutQueued()
    {
        // Loaded on first use; the flag is saved so a failed logout is retried after the app
        // restarts.
        if (_logoutQueued == null)
            _logoutQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementLogoutQueued", false);
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean queued)
    {
        // Writes only on a change; the comparison loads the saved value first if the cache is
        // empty.
        if (queued != isLogoutQueued())
        {
            _logoutQueued = queued;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            editor.apply();
        }
    }

    private boolean isAuthenticateQueued()
    {
        // Loaded on first use from preferences, so an authentication queued earlier outlasts the
        // process.
        if (_authenticateQueued == null)
            _authenticateQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementAuthenticateQueued", false);
        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean queued)
    {
        // Same change-only write as setLogoutQueued, under its own key.
        if (queued != isAuthenticateQueued())
        {
            _authenticateQueued = queued;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued()
    {
        // Loaded on first use from preferences; getTicket reads it to decide whether to refresh
        // and whether to replay authentication.
        if (_reregisterQueued == null)
            _reregisterQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementReregisterQueued", false);
        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean queued)
    {
        // Same change-only write, under the re-register key.
        if (queued != isReregisterQueued())
        {
            _reregisterQueued = queued;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            editor.apply();
        }
    }

    /**
     * Private list of entitlements retriever, common to getEntitlements methods.
     * 
     * @param productIds
     *            list of productIds
     * @return list of entitlements
     * @throws EntitlementException
     */
    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException
    {
        // Stays null, and is returned as null, when no connection can be created.
        List<Entitlement> entitlements = null;
        HttpURLConnection connection = null;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        // set the ticket
        parameters.add(new BasicNameValuePair("ticket", getTicket()));

        // Each id becomes its own repeated "productId" field, so ["a", "b"] posts productId=a and
        // productId=b.
        for (String id : productIds)
            postData.add(new BasicNameValuePair("productId", id));

        try
        {
            List<Header> headers = new LinkedList<Header>();
            // This API-version header is sent only on the entitlements request, not on the other
            // calls here.
            headers.add(new BasicHeader("x-api-version", "201402"));
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            connection = _httpUtils.createConnection(url + _settingsService.getString("AccountId"),
                    parameters, postData, headers, "POST");
            if (connection != null)
            {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(connection.getInputStream());

                    // update with any new information we might have
                    updateFromTicketResponse(response.ticketResponse);
                    // A token from the first integrator in the response replaces the stored token
                    // if it is not empty.
                    updateFromIntegratorDetailsResponse(response.integrators);

                    entitlements = response.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);

                }
                else
                {
                    // Failures go to the parser's entitlements error handler using the error
                    // stream.
                    _xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException pe)
        {
            // Unlike the receipt methods, parse and I/O failures here are wrapped as
            // EntitlementsRetrievalException with UNKNOWN_ERROR and thrown to the caller.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", pe);
        }
        catch (IOException ioe)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", ioe);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        // Null if the connection was null or the error handler returned without throwing.
        return entitlements;
    }

    /**
     * Private authentication internal method.
     * 
     * @param token
     *            the auth token
     * @return true if authenticated, only if the DPS service returned a success
     * @throws EntitlementException
     * @throws IOException
     */
    private boolean authenticate(String token) throws Exception
    {
        boolean returnVal = false;

        HttpURLConnection connection = null;

        // An empty token logs and returns false without sending a request or clearing the
        // authentication queue.
        if (Strings.isNullOrEmpty(token))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        }
        else
        {

            // build the URL
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            List<NameValuePair> postData = new ArrayList<NameValuePair>();

            // set the ticket
            parameters.add(new BasicNameValuePair("ticket", getTicket()));
            postData.add(new BasicNameValuePair("authToken", token));
            postData.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            postData.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            try
            {
                String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
                connection = _httpUtils.createConnection(url + _settingsService.getString("IntegratorId") +
                        "/accounts/" + _settingsService.getString("AccountId") + "/tickets",
                        parameters, postData, "POST");
            } 
            catch (Exception e)
            {
                // Failures in building the connection are wrapped as EntitlementException with the
                // last argument true, whereas the credential errors in the public overload pass
                // false.
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            try
            {
                if (connection != null)
                {
                    try
                    {
                        connection.connect();
                    }
                    catch (Exception e)
                    {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                    }

                    // An IOException from reading the response code or parsing is not wrapped; it
                    // passes straight through after the finally block disconnects.
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                    {
                        TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                        updateFromTicketResponse(response);

                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } 
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }

            // if we were successful in the authentication, we can unqueue the
            // request
            if (this.isAuthenticated())
            {
                // Cleared only on success; a failed attempt leaves the request queued for the next
                // getTicket.
                setAuthenticateQueued(false);
            }
            // Reflects the flag set by updateFromTicketResponse, or the earlier value if no
            // request was made because the connection was null.
            returnVal = this.isAuthenticated();
        }
        return returnVal;
    }
}
