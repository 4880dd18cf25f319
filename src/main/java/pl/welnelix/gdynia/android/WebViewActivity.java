package pl.welnelix.gdynia.android;

/**
 * The dialog web view of the JavaScript dialogService.open: the in-app browser showing the intent's
 * "url" extra, under its own name.
 */
public class WebViewActivity extends InAppBrowserActivity
{
}
