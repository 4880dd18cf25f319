package pl.welnelix.gdynia.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

/**
 * One shared instance holds the last seen network state, so every listener sees the same connected
 * flag.
 */
@Singleton
public class NetworkUtils
{
	
	/**
	 * Network status
	 */
	private boolean _isConnected = false;
	
	
	/**
	 * Current network info
	 */
	private NetworkInfo _networkInfo = null;
	
	
	/**
	 * Connectivity manager
	 */
	private ConnectivityManager _connectivityManager;
	
	
	/**
	 * Broadcast receiver on network state changes
	 */
	private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();
	
	
	/**
	 * Signal dispatched when network status changes
	 * 
	 * Dispatch arguments: <code>NetworkInfo</code> object
	 * holding the new state
	 */
	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

	
	/**
	 * Class constructor
	 */
	@Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application application) {
		// Monitoring follows the foreground activity: the receiver is registered on resume and
		// removed on pause, so changes while every activity is paused are not received.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityResumed(Activity activity) {
				monitorNetworkState(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				stopMonitoringNetworkState(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}
		});
		// The signal is created after the callbacks are registered; no callback can run before the
		// constructor returns.
		_networkChangedSignal = signalFactory.createSignal();
		_connectivityManager = connectivityManager;
	}
	
	/**
	 * Starts monitoring network state
	 */
	public void monitorNetworkState(Context context)
	{	
		// Registering re-reads the active network at once, because changes made while paused were
		// missed.
		context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		updateNetworkInfo();
	}
	
	
	/**
	 * Stops monitoring network state
	 */
	public void stopMonitoringNetworkState(Context context)
	{
		// The context must be the one passed to monitorNetworkState, or Android throws
		// IllegalArgumentException for an unregistered receiver.
		context.unregisterReceiver(_receiver);
	}
	
	
	/**
	 * Updates network info
	 */
	public void updateNetworkInfo()
	{
		NetworkInfo networkInfo = ((ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		updateNetworkInfo(networkInfo);
	}
	
	
	/**
	 * Updates network info
	 * 
	 * @param networkInfo network info
	 */
	synchronized void updateNetworkInfo(NetworkInfo networkInfo)
	{
		boolean dispatch = false;
		
		// The injected ConnectivityManager is stored by the constructor; the manager is looked up
		// here only if none was injected.
		if (_connectivityManager == null)
		{
			_connectivityManager = ((ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		}
		
		// A new, differing info replaces the stored one and always dispatches, even if the
		// connected flag stays the same.
		if (!areNetworkInfosEqual(_networkInfo, networkInfo)) // network changed from null to not null or vice versa or both not null and not equal
		{
			_networkInfo = networkInfo;
			_isConnected = (_networkInfo != null && _networkInfo.isConnected()) ? true : false;
			dispatch = true;
		}
		else // both are  null or equal
		{
			// Equal infos can still differ in isConnected, because the comparison ignores that
			// flag, so it is checked on its own.
			if (_networkInfo != null) // both are equal and not null
			{
				if (_networkInfo.isConnected() != _isConnected) // network state changed
				{
					_isConnected = _networkInfo.isConnected(); 
					dispatch = true;
				}
			}
		}
		
		if (dispatch)
		{
			// Listeners are called while this object's lock is held, so they run before any other
			// update or read of isOnline on another thread.
			_networkChangedSignal.dispatch(_networkInfo);
		}
	}
	
	
	/**
	 * Returns network status: connected or not
	 * 
	 * @return true if the network is connected, otherwise false
	 */
	public synchronized boolean isOnline()
	{
		return _isConnected;
	}
	
	
	/**
	 * Returns current network info
	 * 
	 * @return current <code>NetworkInfo</code> object or null if there is no active network
	 */
	public synchronized NetworkInfo getNetworkInfo()
	{
		return _networkInfo;
	}
	
	
	/**
	 * Returns signal dispatched when network status changes
	 * 
	 * Dispatch arguments: <code>NetworkInfo</code> object
	 * holding the new state
	 * 
	 * @return signal dispatched when network status changes
	 */
	public Signal<NetworkInfo> getNetworkChangedSignal()
	{
		return _networkChangedSignal;
	}
	
	
	/**
	 * Returns true if the active network connection is metered
	 * 
	 * @return <code>true</code> if the active network connection is metered
	 */
	public boolean isNetworkMetered()
	{
		// _connectivityManager holds the manager injected in the constructor.
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}
	
	
	/**
	 * Compares two network objects i.e. NetworkInfo objects
	 * 
	 * No other way to compare two NetworkInfo objects
	 * 
	 * @param networkInfo1 first object
	 * @param networkInfo2 second object
	 * 
	 * @return true if objects are equal
	 */
	boolean areNetworkInfosEqual(NetworkInfo networkInfo1, NetworkInfo networkInfo2)
	{
		// Compares the fields that describe a network, because NetworkInfo offers no equality of
		// its own; isConnected is left out on purpose and checked by the caller.
		boolean equal = true;
		
		if (networkInfo1 == networkInfo2) return equal; //both objects reference the same object - equal
		if (networkInfo1 == null || networkInfo2 == null) //one object is null and another no - not equal
		{
			equal = false;
			return equal;
		}
		
		// Each test runs only while all earlier ones matched, so the first difference ends the
		// comparison.
		equal = 	 equal && Objects.equal(networkInfo1.getType(), networkInfo2.getType());
		equal = 	 equal && Objects.equal(networkInfo1.getSubtype(), networkInfo2.getSubtype());
		equal = 	 equal && Objects.equal(networkInfo1.getState(), networkInfo2.getState());
		equal = 	 equal && Objects.equal(networkInfo1.getDetailedState(), networkInfo2.getDetailedState());
		equal = 	 equal && Objects.equal(networkInfo1.isAvailable(), networkInfo2.isAvailable());
		equal = 	 equal && Objects.equal(networkInfo1.isFailover(), networkInfo2.isFailover());
		equal = 	 equal && Objects.equal(networkInfo1.isRoaming(), networkInfo2.isRoaming());
		equal = 	 equal && Objects.equal(networkInfo1.getExtraInfo(), networkInfo2.getExtraInfo());
		equal = 	 equal && Objects.equal(networkInfo1.getReason(), networkInfo2.getReason());

		return equal;
	}
	
}
