/*
 * Signs a user in against the direct entitlement endpoint and returns what the server sent back.
 * Credentials are checked first. The configured protocol version then chooses between query
 * parameters and an XML body built by DirectEntitlementParser, and device details are appended in
 * either case. The connection is opened through HttpUtils; a successful reply is parsed by the
 * same parser, and any other status is recorded on the response. Every normal exit returns a
 * non-null DirectEntitlementResponse, while I/O and parse exceptions reach the caller after the
 * connection is disconnected.
 */
package pl.welnelix.gdynia.android.entitlement;

import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;

/**
 * Service used to obtain information from the entitlement server.
 */
@Singleton
public class DirectEntitlementService 
{
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;
	
	@Inject
	public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser)
	{
			_httpUtils = httpUtils;
			_settingsService = settingsService;
			_deviceUtils = deviceUtils;
			_xmlParser = xmlParser;
	}

	/**
	 * Returns a default response (httpResponseCode -1, null token and errorCode) when either
	 * credential is null or empty, when the endpoint setting is null or empty, or when no
	 * connection could be created.
	 */
	public DirectEntitlementResponse getToken(String directEntitlementUsername, String directEntitlementPassword) throws Exception {
		DirectEntitlementResponse directEntitlement = new DirectEntitlementResponse();
		
		 if (Strings.isNullOrEmpty(directEntitlementUsername) || Strings.isNullOrEmpty(directEntitlementPassword))
        {
			 DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }
        else
        {
	 		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			String data= null;;
			String httpVerb = "GET";
			// For a setting other than 1 or 2, httpVerb stays GET and neither credentials nor a
			// body are added. Only appId, appVersion and uuid are sent.
			int directEntitlementVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
 
			// Version 1 sends the credentials as parameters, version 2 as an XML body.
			if (directEntitlementVersion == 1)
			{
				httpVerb = "GET";
				parameters.add(new BasicNameValuePair("emailAddress", directEntitlementUsername));
				parameters.add(new BasicNameValuePair("password", directEntitlementPassword));
			}
			else if (directEntitlementVersion == 2)
			{
				httpVerb = "POST";
				data = _xmlParser.createCredentialsPayload(directEntitlementUsername, directEntitlementPassword);
			}
	
			// The device identifiers are added to the parameter list for every version, so a
			// version 2 POST carries them alongside the XML body.
			parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
		
			HttpURLConnection connection = null;
			try {
		 
				final String directEntitlementURL = _settingsService.getString("Endpoints/DirectEntitlement");
				if (Strings.isNullOrEmpty(directEntitlementURL))
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				}
				else
				{
					final List<Header> headers = new ArrayList<Header>();
					headers.add(new BasicHeader("Accept", "application/xml"));
					
					// The sign-in path is appended to the configured endpoint. The Accept header
					// and the "application/xml" argument both mark the exchange as XML.
					connection = _httpUtils.createConnection(UriUtils.combinePathParts(directEntitlementURL, "/SignInWithCredentials"), parameters, data, headers, "application/xml", httpVerb, 0L);
			  
					if (connection != null) {
						// connect and getResponseCode can throw IOException. It is not caught
						// here, so it leaves the method after the finally block disconnects.
						connection.connect();
		
						int responseCode = connection.getResponseCode();
						
						if (HttpUtils.isHttpSuccessful(responseCode)) {
							// parseSignInResponse closes the stream itself, and its failures
							// propagate as DirectEntitlementParserException.
							directEntitlement = _xmlParser.parseSignInResponse(connection.getInputStream());
						}
						else
						{
							// On failure only the status is kept. token and errorCode stay null
							// because the error body is never read.
							directEntitlement.httpResponseCode = responseCode;
							DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
						}
					}
					else 
					{
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", directEntitlementURL);
					}
				}
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
			
			// Keeps the method's result non-null whatever the parser returned.
			if (directEntitlement == null)
			{
				directEntitlement = new DirectEntitlementResponse();
			}
		}
 
		return(directEntitlement);
	}
}
