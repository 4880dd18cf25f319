package pl.welnelix.gdynia.android.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * Store-independent purchasing API. The concrete store is chosen by PurchasingServiceFactory.
 */
public abstract class PurchasingService
{
	/**
	 * The default claims every result. GooglePurchasingService overrides it to claim only its own
	 * request code.
	 */
	public boolean handleActivityResult( int requestedCode, int resultCode, Intent data )
	{
		return true;
	}

	/**
	 * Query details for a list of product SKUs
	 * 
	 * @param ids
	 * @return success: list of products, failure: null
	 * @throws InterruptedException
	 */
	public abstract List< Product > getProducts( List< String > ids ) throws InterruptedException;

	/**
	 * Launch the checkout purchase flow for a product
	 * 
	 * @param activity
	 * @param sku
	 * @param developerPayload
	 * @return success: PurchaseResponse with receipt, failure: PurchaseResponse
	 *         with no receipt
	 * @throws InterruptedException
	 */
	public abstract PurchaseResponse purchase( PurchasingActivity activity, String sku, String developerPayload ) throws InterruptedException;

	/**
	 * Get all the user's purchase histories filtered for this application
	 * 
	 * @return success: list of receipts, failure: null
	 * @throws InterruptedException
	 */
	public abstract List< Receipt > getReceipts() throws InterruptedException;

	/**
	 * Codes are matched by fromInt. 2 and any other unlisted value throw IllegalArgumentException.
	 */
	public enum Response
	{
		/**
		 * Success
		 */
		OK( 0 ),

		/**
		 * User pressed back or canceled a dialog
		 */
		USER_CANCELLED( 1 ),

		/**
		 * Billing API version is not supported for the type requested
		 */
		BILLING_UNAVAILABLE( 3 ),

		/**
		 * Requested product is not available for purchase
		 */
		ITEM_UNAVAILABLE( 4 ),

		/**
		 * Invalid arguments provided to the API. This error can also indicate
		 * that the application was not correctly signed or properly set up for
		 * in-app billing in Google Play, or does not have the necessary
		 * permissions in its manifest
		 */
		DEVELOPER_ERROR( 5 ),

		/**
		 * Fatal error during the API action
		 */
		ERROR( 6 ),

		/**
		 * Failure to purchase since item is already owned
		 */
		ITEM_ALREADY_OWNED( 7 ),

		/**
		 * Failure to consume since item is not owned
		 */
		ITEM_NOT_OWNED( 8 );

		private final int _response;

		private Response( int response )
		{
			_response = response;
		}

		public int toInt()
		{
			return _response;
		}

		public static Response fromInt( int i )
		{
			for( Response r : Response.values() )
			{
				if( r.toInt() == i )
					return r;
			}

			throw new IllegalArgumentException( "Unknown response" );
		}
	}

	/**
	 * receipt stays null unless the purchase completed successfully.
	 */
	public static class PurchaseResponse
	{
		public Receipt	receipt	= null;
		public Response	response	= null;
	}
}
