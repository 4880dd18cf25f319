/*
 * Base activity for screens that buy products; it passes each activity result to the current
 * PurchasingService, which is how a waiting GooglePurchasingService.purchase is woken.
 */
package pl.welnelix.gdynia.android.purchasing;

import android.content.Intent;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.utils.DpsFragmentActivity;

public abstract class PurchasingActivity extends DpsFragmentActivity
{
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// getPurchasingService returns null when the marketplace is neither Google nor Amazon, and
		// the result is then not passed on.
		if( _purchasingServiceFactory.getPurchasingService() != null )
		{
			_purchasingServiceFactory.getPurchasingService().handleActivityResult( requestCode, resultCode, data );
		}
	}
}
