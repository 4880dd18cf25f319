/*
 * Shows a dialog asking whether usage analytics may be collected and stores the answer as a
 * boolean preference. The single instance keeps the last dialog it built, so repeated calls while
 * that dialog is visible do nothing.
 */
package pl.welnelix.gdynia.android.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.utils.AlertUtils;
import pl.welnelix.gdynia.android.utils.PreferencesService;

@Singleton
public class TrackerServiceUtils {
	protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
	protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";
	private AlertDialog _usagePromptDialog;
	private AlertUtils _alertUtils;
	private PreferencesService _preferenceService;

	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService) {
		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
	}
	
	public void showEnableUsageTrackerPrompt(final Activity boundActivity) {
		// Builds a new dialog only on the first call or once the previous one is no longer
		// showing.
		if (_usagePromptDialog == null || !_usagePromptDialog.isShowing()) {
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			builder.setTitle(boundActivity.getResources().getString(R.string.analytics_optin_title));
			builder.setMessage(boundActivity.getResources().getString(R.string.analytics_optin_message));
			builder.setPositiveButton(R.string.analytics_optin_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes and No write true or false under key_analyticsEnabled; dismissing the
					// dialog without a button, such as with the back key, writes nothing.
					_preferenceService.setBoolean(R.string.key_analyticsEnabled, true);
				}
				
			});

			builder.setNegativeButton(R.string.analytics_optin_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_preferenceService.setBoolean(R.string.key_analyticsEnabled, false);
				}				
			});

			builder.setIcon(android.R.drawable.ic_dialog_info);
			_usagePromptDialog = builder.show();
			// Applied to the dialog returned by show, so a touch outside the dialog does not close
			// it.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
		}
	}
}
