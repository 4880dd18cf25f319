/*
 * JavaScript-bridge mediator for a WebView that registers seven injected API services in the
 * inherited _services collection, each keyed by its own getName(). It also supplies the event-type
 * strings used for the bridge's ready and actions events.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator
{
  // ___ Constructor ___

  public ReadingApiMediator(WebView webView)
  {
    // The WebView goes to JsApiMediator, which owns the bridge and the _services collection filled
    // below.
    super(webView);

    // Each service is keyed by its getName() value, for example "settingsService" for a
    // SettingsApi.
    _services.put(_readingApi.getName(), _readingApi);
    _services.put(_transactionApi.getName(), _transactionApi);
    _services.put(_dialogApi.getName(), _dialogApi);
    _services.put(_deviceApi.getName(), _deviceApi);
    _services.put(_configurationApi.getName(), _configurationApi);
    _services.put(_analyticsApi.getName(), _analyticsApi);
    _services.put(_folioDataApi.getName(), _folioDataApi);
  }

  // ___ Protected Methods ___

  @Override
  protected String getJsApiReadyEventType()
  {
    // The event type reported when this mediator's API becomes ready.
    return "ReadingAPIReady";
  }

  @Override
  protected String getJsApiActionsEventType()
  {
    // The event type used for action messages routed through this mediator.
    return "ReadingAPIActions";
  }

  // ___ Injected Fields ___

  @Inject
  ReadingApi _readingApi;

  @Inject
  TransactionApi _transactionApi;

  @Inject
  DialogApi _dialogApi;

  @Inject
  DeviceApi _deviceApi;

  @Inject
  ConfigurationApi _configurationApi;

  @Inject
  AnalyticsApi _analyticsApi;

  @Inject
  FolioDataApi _folioDataApi;

}
