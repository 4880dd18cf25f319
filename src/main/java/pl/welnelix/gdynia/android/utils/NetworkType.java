package pl.welnelix.gdynia.android.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network type of the device connection
 */
public enum NetworkType
{
	
	/**
	 * toString returns this lower-case name, not the constant name, so anything comparing the
	 * string form expects "unknown", "mobile" or "wifi".
	 */
	UNKNOWN("unknown"),
	MOBILE("mobile"),
	WIFI("wifi");
	
	/**
	 * JavaScript name of network type
	 */
	String _jsName;
	
	
	/**
	 * Class constructor
	 * 
	 * @param jsName JavaScript name of network type
	 */
	NetworkType(String jsName)
	{
		_jsName = jsName;
	}
	
	
	/**
	 * Returns JavaScript name of network type
	 */
	@Override
	public String toString()
	{
		return _jsName;
	}
	
	
	/**
	 * Returns network type from NetworkInfo
	 * 
	 * @param networkInfo Android's NetworkInfo class
	 * @return network type
	 */
	public static NetworkType getNetworkType(NetworkInfo networkInfo)
	{
		NetworkType networkType;
		
		// A null NetworkInfo, as when there is no active network, maps to UNKNOWN rather than
		// failing.
		if (networkInfo == null)
		{
			networkType = NetworkType.UNKNOWN;
		}
		else
		{
			int type = networkInfo.getType();
			switch (type)
			{
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				{
					networkType = NetworkType.MOBILE;
					break;
				}
				
				case ConnectivityManager.TYPE_WIFI:
				// WiMAX is reported as WIFI, so callers cannot tell the two apart.
				case ConnectivityManager.TYPE_WIMAX:
				{
					networkType = NetworkType.WIFI;
					break;
				}
				
				// Any other type, such as Ethernet or Bluetooth, falls to UNKNOWN.
				default:
				{
					networkType = NetworkType.UNKNOWN;
					break;
				}
				
			}
		}
		
		return networkType;
	}
	
}
