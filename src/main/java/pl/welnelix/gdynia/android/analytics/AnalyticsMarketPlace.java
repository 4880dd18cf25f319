/*
 * Maps an app's installer package name, or a library Marketplace value, to the store constant
 * whose label is reported to analytics.
 */
package pl.welnelix.gdynia.android.analytics;

import com.google.common.base.Strings;

import pl.welnelix.gdynia.android.library.model.Marketplace;

public enum AnalyticsMarketPlace
{
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	NONE("");
	
	AnalyticsMarketPlace(String marketPlace)
	{
		_marketPlace = marketPlace;
	}

	@Override
	public String toString() {
		return _marketPlace;
	}
	
	String _marketPlace;
	
	/**
	 * Matches by prefix, so any installer name that starts with one of the three known package
	 * names maps to that store. A null or empty name gives NONE, and any other name gives
	 * OTHER_STORE.
	 */
	static public AnalyticsMarketPlace getDistributionChannel(String installerPackageName)
	{
		AnalyticsMarketPlace marketplace = NONE;
		
		if (Strings.isNullOrEmpty(installerPackageName))
		{
			marketplace = NONE;
		}
		else if (installerPackageName.startsWith("com.android.vending"))
		{
			marketplace = ANDROID_STORE;
		}
		else if (installerPackageName.startsWith("com.amazon.venezia"))
		{
			marketplace = AMAZON_STORE;
		}
		else if (installerPackageName.startsWith("com.sec.android.app.samsungapps"))
		{
			marketplace = SAMSUNG_STORE;
		}
		else
		{
			marketplace = OTHER_STORE;
		}
		
		return marketplace;
	}
	
	/**
	 * Any other or null marketplace yields NONE here, not OTHER_STORE as in
	 * getDistributionChannel.
	 */
	static public AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace)
	{
		if (marketplace == Marketplace.GOOGLE)
		{
			return ANDROID_STORE;
		}
		else if (marketplace == Marketplace.AMAZON)
		{
			return AMAZON_STORE;
		}
		else if (marketplace == Marketplace.SAMSUNG)
		{
			return SAMSUNG_STORE;
		}
		else
		{
			return NONE;
		}
	}
}
