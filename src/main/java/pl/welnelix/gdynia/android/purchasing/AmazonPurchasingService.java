/*
 * Adapts the Amazon store to the app's PurchasingService contract. Each call asks
 * AmazonPurchasingManager for store data and turns Amazon's items, purchase results and receipts
 * into the app's Product, PurchaseResponse and Receipt types. A null from the manager means the
 * request failed, and it is passed on as null; an empty list means the store simply had nothing.
 * purchase and getReceipts first fetch the store's user id, which every Receipt carries next to
 * Amazon's receipt. Beyond the manager, the class holds no state.
 */
package pl.welnelix.gdynia.android.purchasing;

import static pl.welnelix.gdynia.android.debug.log.DpsLogCategory.PURCHASING;

import com.amazon.inapp.purchasing.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.welnelix.gdynia.android.debug.log.DpsLog;

/**
 * Amazon in-app purchasing implementation. Every call blocks on the store's answer through
 * AmazonPurchasingManager, so none may run on the thread that delivers those answers. A store
 * that knows no user counts as billing unavailable.
 */
public class AmazonPurchasingService extends PurchasingService
{
	private final AmazonPurchasingManager _manager;

	public AmazonPurchasingService( AmazonPurchasingManager manager )
	{
		_manager = manager;
	}

	@Override
	public List< Product > getProducts( List< String > ids ) throws InterruptedException
	{
		// The ids go through a set, so duplicates collapse into one request. The products come
		// back in the map's order, not in the order of ids.
		Map< String, Item > items = _manager.getItemData( new HashSet< String >( ids ) );

		if( items == null )
		{
			DpsLog.e( PURCHASING, "Amazon item data request failed" );
			return null;
		}

		// Empty, not null, when the store knows none of the ids or when every item is skipped.
		List< Product > products = new ArrayList< Product >();

		// Items of a type the viewer doesn't sell are logged and skipped.
		for( Item item : items.values() )
		{
			try
			{
				Product product = new Product( item );
				DpsLog.d( PURCHASING, "Got item data: %s", product );
				products.add( product );
			}
			catch( IllegalArgumentException e )
			{
				DpsLog.e( PURCHASING, e, "Skipping item %s", item.getSku() );
			}
		}

		return products;
	}

	@Override
	public PurchaseResponse purchase( PurchasingActivity activity, String sku, String developerPayload ) throws InterruptedException
	{
		PurchaseResponse res = new PurchaseResponse();

		// The user id is asked for before the store is contacted, so no purchase starts without a
		// user. The same id is then stored in the receipt.
		String userId = _manager.getUserId();

		if( userId == null )
		{
			DpsLog.e( PURCHASING, "No Amazon user, can't purchase %s", sku );
			res.response = Response.BILLING_UNAVAILABLE;
			return res;
		}

		DpsLog.d( PURCHASING, "Starting Amazon purchase for %s", sku );
		AmazonPurchasingManager.PurchaseResult result = _manager.purchase( sku );

		// Any status without its own case ends as ERROR, so callers only ever see the four
		// Response values set here.
		switch( result.status )
		{
			case SUCCESSFUL:
				if( result.receipt == null )
				{
					DpsLog.e( PURCHASING, "Null receipt in successful purchase of %s", sku );
					// Unlike every other outcome, this returns null instead of a response, so
					// callers have to handle a null result as well.
					return null;
				}
				res.response = Response.OK;
				res.receipt = new Receipt( result.receipt, userId );
				break;
			case ALREADY_ENTITLED:
				res.response = Response.ITEM_ALREADY_OWNED;
				break;
			case INVALID_SKU:
				res.response = Response.ITEM_UNAVAILABLE;
				break;
			default:
				res.response = Response.ERROR;
				break;
		}

		DpsLog.d( PURCHASING, "Amazon purchase of %s ended with %s", sku, res.response );
		return res;
	}

	@Override
	public List< Receipt > getReceipts() throws InterruptedException
	{
		String userId = _manager.getUserId();

		if( userId == null )
		{
			DpsLog.e( PURCHASING, "No Amazon user, no receipts" );
			return null;
		}

		// Each Amazon receipt is wrapped one for one with the same user id; an empty set gives an
		// empty list.
		Set< com.amazon.inapp.purchasing.Receipt > amazonReceipts = _manager.getPurchaseUpdates();

		if( amazonReceipts == null )
		{
			DpsLog.e( PURCHASING, "Amazon purchase updates request failed" );
			return null;
		}

		List< Receipt > receipts = new ArrayList< Receipt >();

		for( com.amazon.inapp.purchasing.Receipt amazonReceipt : amazonReceipts )
		{
			receipts.add( new Receipt( amazonReceipt, userId ) );
		}

		return receipts;
	}
}
