/*
 * Passes connectivity broadcasts on to NetworkUtils. Each received intent triggers a read of the
 * active network from ConnectivityManager, which is handed to updateNetworkInfo; the intent's own
 * contents are never read.
 */
package pl.welnelix.gdynia.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    @Inject
    NetworkUtils _networkUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that null is passed on
        // as is.
        _networkUtils.updateNetworkInfo(cm.getActiveNetworkInfo());
    }
}
