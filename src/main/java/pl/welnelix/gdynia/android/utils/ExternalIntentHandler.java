/*
 * Opens URIs, files and intents in other apps, checking the current activity's PackageManager for
 * a matching activity before starting anything. handleUriWithAnalytics, handleUri and
 * handleFileUri build ACTION_VIEW intents and pass them to handleIntent. handleIntent needs a
 * current activity from MainApplication; without one it logs and reports false.
 * handleUriWithAnalytics also records HTTP clicks with the injected TrackerService before opening
 * the URI. canHandleUri runs the same resolution check without starting anything.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.analytics.UrlDestination;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;

@Singleton
public class ExternalIntentHandler {

  @Inject
  TrackerService _trackerService;

  public ExternalIntentHandler() {
    // Fills _trackerService from the application object graph during construction, so the field is
    // set even when the class is created with new rather than through its binding.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  /**
   * Tracking happens only for HTTP URIs and only while an activity is current. The URI is opened
   * in every case, and the return value is handleUri's result alone.
   */
  public boolean handleUriWithAnalytics(Uri uri, String origin, OverlayType type) {
    if (UriUtils.isHttpUri(uri)) {
      if (MainApplication.getCurrentActivity() != null) {
        _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, origin, type);
      }
    } else {
      DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
    }

    return handleUri(uri);
  }

  public boolean handleUri(Uri uri) {
    return handleIntent(new Intent(Intent.ACTION_VIEW, uri));
  }

  /**
   * Returns false for a null URI or when no activity is current, without querying anything.
   * Otherwise returns true when at least one activity matches an ACTION_VIEW intent for the URI.
   */
  public boolean canHandleUri(Uri uri) {
    boolean canHandle = false;
    if (uri != null) {
      Context context = MainApplication.getCurrentActivity();
      if (context != null) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
          canHandle = true;
        }
      }
    }
    return canHandle;
  }

  public boolean handleIntent(Intent intent) {
    boolean handled = false;
    Activity activity = MainApplication.getCurrentActivity();
    if (activity != null) {
      handled = handleIntent(intent, activity);
    } else {
      DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
    }
    return handled;
  }

  public boolean handleFileUri(Uri uri) {
    boolean handled;

    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String mimetype = null;
    if (extension != null) {
      mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    // A null type still produces an ACTION_VIEW intent for the bare URI, so any viewer can resolve
    // it; only types containing html take the browser branch.
    if (mimetype == null || !mimetype.toLowerCase(Locale.ENGLISH).contains("html")) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, mimetype);

      handled = handleIntent(intent);
    } else {
      // HTML files are opened explicitly in Chrome, falling back to the stock browser
      Intent intentGoogle = new Intent(Intent.ACTION_VIEW);
      intentGoogle.setDataAndType(uri, mimetype);
      intentGoogle.setClassName("com.android.chrome", "com.android.chrome.Main");

      Intent intentAndroidBrowser = new Intent(Intent.ACTION_VIEW);
      intentAndroidBrowser.setDataAndType(uri, mimetype);
      intentAndroidBrowser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

      // Short-circuits, so the stock browser intent is tried only when the Chrome intent finds no
      // matching activity or no activity is current.
      handled = (handleIntent(intentGoogle) || handleIntent(intentAndroidBrowser));
    }

    if (!handled) {
      DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
    }

    return handled;
  }

  /**
   * Matching activities are queried first, so an intent that nothing can handle is logged and
   * returns false instead of being started.
   */
  private boolean handleIntent(Intent intent, Context context) {
    boolean handled = false;
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
    if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
      }
      handled = true;
    } else {
      DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
    }
    return handled;
  }

}
