/*
 * Shows dialogs on whichever activity is current, and asks the user before a download runs over a
 * metered connection. createAlertBuilder ties each dialog to MainApplication's current activity
 * and returns null when there is none. warnUserIfMeteredConnectionBeforeDownload reads a stored
 * opt-out and the network state, then either runs the positive action at once or shows a yes /
 * don't-show-again / no dialog on the UI thread. The three collaborators are set by field
 * injection after the empty constructor runs.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

@Singleton
public class AlertUtils {

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public AlertUtils(){

    }

    /**
     * Returns null when no activity is current, so callers must check; the download warning below
     * treats null as a "no" answer.
     */
    public AlertDialog.Builder createAlertBuilder(){
        final Activity currentActivity = MainApplication.getCurrentActivity();
        AlertDialog.Builder builder = null;

        if (currentActivity != null){
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());

        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return builder;
    }

    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        final boolean ignoreWarning = _preferencesService.getBoolean(R.string.pref_ignore_data_download_warnings, false);

        // Example: with the opt-out stored as true, or an unmetered network, positiveRunnable runs
        // at once on the calling thread and no dialog appears. Otherwise it runs later, from a
        // button on the UI thread.
        if (!ignoreWarning && _networkUtils.isNetworkMetered()) {

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = createAlertBuilder();
                    // With no activity, no dialog can be shown, so the request counts as declined;
                    // negativeRunnable may be null and is then skipped.
                    if (builder == null) {
                        if (negativeRunnable != null) {
                            negativeRunnable.run();
                        }
                        return;
                    }
                    builder.setTitle(R.string.metered_connection_warning_title);
                    builder.setMessage(R.string.metered_connection_warning_message);
                    // Back presses and outside taps cannot close it, so exactly one of the three
                    // button actions always runs.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.dontShowAgainButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The opt-out is stored before continuing, so later calls skip the
                            // dialog and go straight to positiveRunnable.
                            _preferencesService.setBoolean(R.string.pref_ignore_data_download_warnings, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

        } else {
            positiveRunnable.run();
        }
    }
}
