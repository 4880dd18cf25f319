/*
 * Mediator for the library page. It registers eight services under their own names and names the
 * ready and actions events that trigger service activation and action routing.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator
{
	@Inject
	AuthenticationApi _authenticationApi;

	@Inject
	LibraryApi _libraryApi;

	@Inject
	TransactionApi _transactionApi;

	@Inject
	DialogApi _dialogApi;

	@Inject
	DeviceApi _deviceApi;

	@Inject
	SettingsApi _settingsApi;

	@Inject
	ConfigurationApi _configurationApi;

	@Inject
	AnalyticsApi _analyticsApi;

	public LibraryApiMediator(WebView webView)
	{
		super(webView);

		// These fields were already injected by the JsApiMediator constructor. The registration
		// order here sets the activation order, and two services with the same name would leave
		// only the later one.
		_services.put(_authenticationApi.getName(), _authenticationApi);
		_services.put(_libraryApi.getName(), _libraryApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_settingsApi.getName(), _settingsApi);
	}

	@Override
	protected String getJsApiReadyEventType()
	{
		return "LibraryAPIReady";
	}

	@Override
	protected String getJsApiActionsEventType()
	{
		return "LibraryAPIActions";
	}
}
