/*
 * Chooses and caches the PurchasingService for the configured marketplace, so everyone using this
 * singleton factory shares one service instance.
 */
package pl.welnelix.gdynia.android.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.model.Marketplace;

@Singleton
public class PurchasingServiceFactory
{
	@Inject
	SettingsService _settingsService;
	private PurchasingService enabledPurchasingService = null;


	@Inject
	public PurchasingServiceFactory()
	{
	}

	/**
	 * Synchronized so that concurrent first calls create only one service. The marketplace is read
	 * until a service has been created; for any marketplace other than Google or Amazon nothing is
	 * cached, null is returned, and the check runs again on the next call.
	 */
	public synchronized PurchasingService getPurchasingService()
	{
		if(enabledPurchasingService == null)
		{
			if(_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService();
			}
			else if(_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}

		}

		return enabledPurchasingService;
	}
}
