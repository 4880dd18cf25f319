/*
 * Makes the asynchronous Amazon purchasing requests blocking. Each public method starts a request
 * and, while holding _pending, registers a PendingAnswer under the returned request id. It then
 * waits on that answer outside the lock. The observer registered in the constructor removes the
 * matching entry and fills it in. A response for an id that is not registered is logged and
 * dropped, and only the first response for an id is delivered.
 */
package pl.welnelix.gdynia.android.purchasing;

import static pl.welnelix.gdynia.android.debug.log.DpsLogCategory.PURCHASING;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingManager.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.welnelix.gdynia.android.debug.log.DpsLog;

/**
 * Turns the asynchronous Amazon in-app purchasing requests into blocking calls for
 * AmazonPurchasingService: each call starts a request and waits until the store's answer for that
 * request id arrives at the observer. Answers come on another thread, so the calls must not run
 * on the thread that delivers them.
 */
public class AmazonPurchasingManager
{
	/**
	 * Outcome of a purchase request; receipt is set only when status is SUCCESSFUL.
	 */
	public static class PurchaseResult
	{
		/**
		 * The store's status passed through unchanged.
		 */
		public final PurchaseRequestStatus status;
		public final Receipt receipt;

		PurchaseResult( PurchaseRequestStatus status, Receipt receipt )
		{
			this.status = status;
			this.receipt = receipt;
		}
	}

	// Answers waiting to be collected, by request id. Guarded by itself.
	private final Map< String, PendingAnswer > _pending = new HashMap< String, PendingAnswer >();

	/**
	 * Each callback passes its payload to deliver unchanged; the purchase callback first wraps its
	 * status and receipt together.
	 */
	private final PurchasingManager.Observer _observer = new PurchasingManager.Observer()
	{
		@Override
		public void onGetUserIdResponse( String requestId, String userId )
		{
			DpsLog.d( PURCHASING, "Amazon user id response %s: %s", requestId, userId );
			deliver( requestId, userId );
		}

		@Override
		public void onItemDataResponse( String requestId, Map< String, Item > itemData )
		{
			DpsLog.d( PURCHASING, "Amazon item data response %s: %s", requestId, itemData == null ? null : itemData.keySet() );
			deliver( requestId, itemData );
		}

		@Override
		public void onPurchaseResponse( String requestId, PurchaseRequestStatus status, Receipt receipt )
		{
			DpsLog.d( PURCHASING, "Amazon purchase response %s: %s", requestId, status );
			deliver( requestId, new PurchaseResult( status, receipt ) );
		}

		@Override
		public void onPurchaseUpdatesResponse( String requestId, Set< Receipt > receipts )
		{
			DpsLog.d( PURCHASING, "Amazon purchase updates response %s: %s receipts", requestId, receipts == null ? null : receipts.size() );
			deliver( requestId, receipts );
		}
	};

	public AmazonPurchasingManager()
	{
		// Registered once for the lifetime of this instance; without it, no response reaches
		// deliver and every call waits forever.
		PurchasingManager.registerObserver( _observer );
	}

	/**
	 * @return the store's user id, or null when the store knows no user
	 */
	public String getUserId() throws InterruptedException
	{
		PendingAnswer answer;
		// Holding _pending across both initiating the request and registering it makes an
		// immediate response wait in deliver until the id is in the map.
		synchronized( _pending )
		{
			answer = expect( PurchasingManager.initiateGetUserIdRequest() );
		}
		// Waits outside _pending so deliver can take the lock. There is no timeout, and a null
		// answer is returned as null.
		return ( String ) answer.await();
	}

	/**
	 * @return the store's items by SKU, or null when the request failed
	 */
	@SuppressWarnings( "unchecked" )
	public Map< String, Item > getItemData( Set< String > skus ) throws InterruptedException
	{
		PendingAnswer answer;
		synchronized( _pending )
		{
			answer = expect( PurchasingManager.initiateItemDataRequest( skus ) );
		}
		return ( Map< String, Item > ) answer.await();
	}

	/**
	 * Runs the store's purchase flow for one SKU and waits for its end.
	 */
	public PurchaseResult purchase( String sku ) throws InterruptedException
	{
		PendingAnswer answer;
		synchronized( _pending )
		{
			answer = expect( PurchasingManager.initiatePurchaseRequest( sku ) );
		}
		return ( PurchaseResult ) answer.await();
	}

	/**
	 * @return the user's receipts, or null when the request failed
	 */
	@SuppressWarnings( "unchecked" )
	public Set< Receipt > getPurchaseUpdates() throws InterruptedException
	{
		PendingAnswer answer;
		synchronized( _pending )
		{
			answer = expect( PurchasingManager.initiatePurchaseUpdatesRequest() );
		}
		return ( Set< Receipt > ) answer.await();
	}

	/**
	 * Called with _pending held, so that an answer arriving at once waits in deliver until the
	 * request id is registered.
	 */
	private PendingAnswer expect( String requestId )
	{
		PendingAnswer answer = new PendingAnswer();
		_pending.put( requestId, answer );
		return answer;
	}

	private void deliver( String requestId, Object value )
	{
		PendingAnswer answer;
		synchronized( _pending )
		{
			// Removing the entry means each request id is answered once; a repeated response finds
			// no entry.
			answer = _pending.remove( requestId );
		}

		if( answer == null )
		{
			DpsLog.w( PURCHASING, "Disregarding Amazon response for unknown request %s", requestId );
			return;
		}

		// Runs after _pending is released, so waking the caller never happens while the map is
		// locked.
		answer.set( value );
	}

	/**
	 * One answer that a caller waits for; the value may be null.
	 */
	private static class PendingAnswer
	{
		/**
		 * Tells "no answer yet" apart from an answer whose value is null.
		 */
		private boolean _done = false;
		private Object _value = null;

		synchronized void set( Object value )
		{
			_value = value;
			_done = true;
			notifyAll();
		}

		synchronized Object await() throws InterruptedException
		{
			// The loop re-checks _done after each wake-up, so a spurious wakeup cannot return
			// before set has run. If set already ran, the call returns at once.
			while( !_done )
			{
				wait();
			}
			return _value;
		}
	}
}
