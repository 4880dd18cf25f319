/*
 * Buys and lists one-time in-app products through the Google Play billing service (API version 3),
 * reached as a bound IInAppBillingService. Each public call first runs bindIfNotBound under
 * _bindLock, which requests the bind and waits until _serviceConnection stores _billingService and
 * sends a notify. getProducts and getReceipts turn response Bundles, taken chunk by chunk or page
 * by page, into Product or Receipt objects. purchase starts the buy intent on the caller's
 * activity and then blocks on _purchaseLock until PurchasingActivity passes the activity result to
 * handleActivityResult. Activity results and service connections arrive on the main thread, so
 * these blocking calls have to run on another thread.
 */
package pl.welnelix.gdynia.android.purchasing;

import static pl.welnelix.gdynia.android.debug.log.DpsLogCategory.PURCHASING;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;

public class GooglePurchasingService extends PurchasingService
{
	/**
	 * Shared by all instances; it picks each purchase's request code.
	 */
	private static final Random	_random				= new Random();

	/**
	 * Maximum number of product ids queried per getSkuDetails call
	 */
	private static final int	_maxProductsQuery	= 20;

	/**
	 * Used as the context for binding the service and as the source of the package name sent with
	 * every billing call.
	 */
	Context _appContext = MainApplication.getAppContext();
	// Used for synchronizing bind status and the billing service instance,
	// as well as to wait for service connection on bind.
	private final Object _bindLock = new Object();

	// Used for synchronizing incoming purchase results and to wait for
	// results for the purpose of returning a single purchase result.
	private final Object _purchaseLock = new Object();

	/**
	 * Set only by onServiceConnected and cleared only by onServiceDisconnected, both under
	 * _bindLock; null means a bind is still needed.
	 */
	private IInAppBillingService _billingService		= null;
	/**
	 * True while purchase runs, so a second concurrent purchase throws instead of overwriting the
	 * shared result fields below.
	 */
	private AtomicBoolean _purchasing			= new AtomicBoolean( false );
	// Results for pending purchase
	private int _pendingRequestCode	= -1;
	/**
	 * Written by handleActivityResult and read by purchase after it wakes; purchase compares it
	 * with -1 (Activity.RESULT_OK) and 0 (Activity.RESULT_CANCELED).
	 */
	private int _activityResultCode	= -1;
	/**
	 * Result Intent whose extras carry RESPONSE_CODE, INAPP_PURCHASE_DATA and
	 * INAPP_DATA_SIGNATURE; it can be null.
	 */
	private Intent _activityData		= null;

	/**
	 * Sends the ids in chunks of _maxProductsQuery and merges the products from all chunks. A
	 * non-OK response or a missing DETAILS_LIST in any chunk drops everything gathered so far and
	 * returns null. An entry whose JSON fails to parse is only logged and skipped.
	 */
	@Override
	public List< Product > getProducts( List< String > ids ) throws InterruptedException
	{
		try
		{
			// Ceiling division: 45 ids give 45/20 = 2, plus 1 for the remainder of 5, so 3 chunks
			// covering indexes 0-19, 20-39 and 40-44. An empty list gives 0 chunks and an empty
			// result.
			int chunks = ids.size() / _maxProductsQuery + ( ids.size() % _maxProductsQuery > 0 ? 1 : 0 );
			List< Product > products = new ArrayList< Product >();

			for( int i = 0; i < chunks; i++ )
			{
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList( "ITEM_ID_LIST", new ArrayList< String >( ids.subList( i * _maxProductsQuery, Math.min( i * _maxProductsQuery + _maxProductsQuery, ids.size() ) ) ) );

				Bundle skuDetails;

				// Holding _bindLock across the remote call stops onServiceDisconnected from
				// clearing _billingService between the bind check and its use.
				synchronized( _bindLock )
				{
					bindIfNotBound();
					// Version 3 of the API; details are always requested for the "inapp" type, so
					// subscription SKUs are not queried here.
					skuDetails = _billingService.getSkuDetails( 3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), querySkus );
				}

				// Make sure getSkuDetails returned OK.
				Response response = getResponseCodeFromIntentOrBundle( skuDetails );

				if( response != Response.OK )
				{
					DpsLog.e( PURCHASING, "getSkuDetails() failed with response %s", response );
					return null;
				}

				if( !skuDetails.containsKey( "DETAILS_LIST" ) )
				{
					DpsLog.e( PURCHASING, "Invalid getSkuDetails() response" );
					return null;
				}

				ArrayList< String > detailsList = skuDetails.getStringArrayList( "DETAILS_LIST" );

				// An empty list is only logged, and the loop below adds nothing for this chunk.
				if( detailsList.isEmpty() )
				{
					DpsLog.d( PURCHASING, "getSkuDetails() returned empty list." );
				}

				for( String details : detailsList )
				{
					try
					{
						Product product = new Product( details );
						DpsLog.d( PURCHASING, "Got sku details: %s", product );
						products.add( product );
					}
					catch( JSONException e )
					{
						DpsLog.e( PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", details );
					}
				}
			}

			return products;
		}
		catch( RemoteException e )
		{
			DpsLog.e( PURCHASING, e, "Billing service error" );
			return null;
		}
	}

	/**
	 * Reserves _purchasing, fetches BUY_INTENT, launches it with a random request code, and waits
	 * for handleActivityResult to store the result. A non-OK getBuyIntent response returns res
	 * holding that response and no receipt. Null result data, missing purchase data or signature,
	 * bad JSON, and remote or intent-sender errors return null. The finally block clears
	 * _purchasing on every exit, including exceptions.
	 */
	@Override
	public PurchaseResponse purchase( PurchasingActivity activity, String sku, String payload ) throws InterruptedException
	{
		if( !_purchasing.compareAndSet( false, true ) )
		{
			throw new IllegalStateException( "Can't start purchase because another purchase is in progress" );
		}

		PurchaseResponse res = new PurchaseResponse();

		try
		{
			// Fetch the intent to start purchase activity from the billing
			// service
			Bundle buyIntentBundle;

			synchronized( _bindLock )
			{
				bindIfNotBound();
				DpsLog.d( PURCHASING, "Constructing buy intent for %s", sku );
				buyIntentBundle = _billingService.getBuyIntent( 3, _appContext.getPackageName(), sku, Product.Type.SINGLE.toString(), payload );
			}

			// Make sure the purchase intent was generated OK
			res.response = getResponseCodeFromIntentOrBundle( buyIntentBundle );

			if( res.response != Response.OK )
			{
				DpsLog.e( PURCHASING, "getBuyIntent() for %s failed with response %s", sku, res.response );
				return res;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );

			// Wait for startIntentSenderForResult
			// activity result. We sleep until handleActivityResult wakes us
			// and the purchase response is read.
			_pendingRequestCode = _random.nextInt( 0x10000 );

			// The activity is started while holding _purchaseLock. notifyAll in
			// handleActivityResult needs the same lock, and wait releases it, so the result cannot
			// be signalled before this thread is waiting. The request code comes from
			// nextInt(0x10000), so it fits the 16 bits FragmentActivity accepts and is never the -1
			// that means no purchase.
			synchronized( _purchaseLock )
			{
				DpsLog.d( PURCHASING, "Starting buy intent for %s. Request code: %s", sku, _pendingRequestCode );
				activity.startIntentSenderForResult( pendingIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0 );
				_purchaseLock.wait();
			}

			// The fields read from here on were stored by handleActivityResult before it sent the
			// notify.
			if( _activityData == null )
			{
				DpsLog.e( PURCHASING, "Null data in purchase activity result for %s", sku );
				return null;
			}

			res.response = getResponseCodeFromIntentOrBundle( _activityData );

			String data = _activityData.getStringExtra( "INAPP_PURCHASE_DATA" );
			String sig = _activityData.getStringExtra( "INAPP_DATA_SIGNATURE" );

			// Parse purchase result
			if( _activityResultCode == -1 && res.response == Response.OK )
			{
				// Reached only with RESULT_OK and a response of OK; this is the only branch that
				// fills res.receipt.
				DpsLog.d( PURCHASING, "Got successful purchase response for %s", sku );
				DpsLog.d( PURCHASING, "Purchase data: %s", data );
				DpsLog.d( PURCHASING, "Signature: %s", sig );

				if( data == null || sig == null )
				{
					DpsLog.e( PURCHASING, "Null purchase data or signature for %s", sku );
					return null;
				}

				try
				{
					res.receipt = new Receipt( data, sig );
				}
				catch( JSONException e )
				{
					DpsLog.e( PURCHASING, e, "Error parsing purchase data JSON: %s", data );
					return null;
				}
			}
			else if( _activityResultCode == -1 )
			{
				// For example, RESULT_OK with ITEM_ALREADY_OWNED (7) ends here and returns res
				// with that response and no receipt.
				DpsLog.e( PURCHASING, "Purchase result not OK. Response: %s", res.response );
			}
			else if( _activityResultCode == 0 )
			{
				DpsLog.d( PURCHASING, "Purchase cancelled. Response: %s", res.response );
			}
			else
			{
				// Any result code other than -1 or 0 is logged, and res is returned without a
				// receipt.
				DpsLog.e( PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, res.response );
			}

			return res;
		}
		catch( RemoteException e )
		{
			DpsLog.e( PURCHASING, e, "Billing service error" );
			return null;
		}
		catch( IntentSender.SendIntentException e )
		{
			DpsLog.e( PURCHASING, e, "Billing service intent error" );
			return null;
		}
		finally
		{
			// Runs after every return and exception, so the next purchase can start.
			_purchasing.set( false );
		}
	}

	/**
	 * Called from PurchasingActivity.onActivityResult for every activity result. It returns true
	 * and wakes purchase only when the code equals _pendingRequestCode. Any other code returns
	 * false, and it is logged only once a request code has been set, since the field starts at -1.
	 */
	@Override
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Wake pending purchase only if appropriate, or log appropriately
		if( requestCode == _pendingRequestCode )
		{
			DpsLog.d( PURCHASING, "Waking pending purchase with result %s", requestCode );
			// These fields are written before the lock is taken; releasing _purchaseLock after
			// notifyAll makes them visible to purchase when it takes the lock again.
			_activityResultCode = resultCode;
			_activityData = data;

			synchronized( _purchaseLock )
			{
				_purchaseLock.notifyAll();
			}

			return true;
		}
		else
		{
			if( _pendingRequestCode != -1 )
			{
				DpsLog.d( PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode );
			}

			return false;
		}
	}

	/**
	 * Calls getPurchases, first with a null token, and then repeats with the returned continuation
	 * token until it comes back null or empty. Receipts from all pages are merged. A non-OK page,
	 * or a page missing any of the three lists, returns null and drops the earlier pages; an entry
	 * whose JSON fails to parse is skipped.
	 */
	@Override
	public List< Receipt > getReceipts() throws InterruptedException
	{
		try
		{
			String continuationToken = null;

			List< Receipt > receipts = new ArrayList< Receipt >();

			// More than one page of purchases is possible, so use a loop
			do
			{
				Bundle purchasesBundle;

				synchronized( _bindLock )
				{
					bindIfNotBound();
					// Get a page of purchases
					purchasesBundle = _billingService.getPurchases( 3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), continuationToken );
				}

				// Make sure getPurchases returned OK.
				Response response = getResponseCodeFromIntentOrBundle( purchasesBundle );

				if( response != Response.OK )
				{
					DpsLog.e( PURCHASING, "getPurchases() failed with response %s", response );
					return null;
				}

				if( !purchasesBundle.containsKey( "INAPP_PURCHASE_ITEM_LIST" ) || !purchasesBundle.containsKey( "INAPP_PURCHASE_DATA_LIST" ) || !purchasesBundle.containsKey( "INAPP_DATA_SIGNATURE_LIST" ) )
				{
					DpsLog.e( PURCHASING, "getPurchases() response doesn't contain required fields." );
					return null;
				}

				ArrayList< String > ids = purchasesBundle.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
				ArrayList< String > datas = purchasesBundle.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
				ArrayList< String > sigs = purchasesBundle.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
				continuationToken = purchasesBundle.getString( "INAPP_CONTINUATION_TOKEN" );

				DpsLog.d( PURCHASING, "Got purchases with ids: %s", ids );
				DpsLog.d( PURCHASING, "Purchase data list: %s", datas );
				DpsLog.d( PURCHASING, "Signature list: %s", sigs );
				DpsLog.d( PURCHASING, "Continuation token: %s", continuationToken );

				// Data and signature lists are paired by index; the item id list is only logged.
				for( int i = 0; i < datas.size(); i++ )
				{
					String data = datas.get( i );
					String sig = sigs.get( i );

					try
					{
						Receipt receipt = new Receipt( data, sig );
						receipts.add( receipt );
					}
					catch( JSONException e )
					{
						DpsLog.e( PURCHASING, e, "Error parsing purchase data JSON: %s", data );
					}
				}
			}
			while( !Strings.isNullOrEmpty( continuationToken ) );

			return receipts;
		}
		catch( RemoteException e )
		{
			DpsLog.e( PURCHASING, e, "Billing service error" );
			return null;
		}
	}

	/**
	 * Callers already hold _bindLock, and Java monitors are reentrant. wait releases the monitor
	 * fully, so onServiceConnected can take the lock, set _billingService and notify. If the
	 * service is still null after 5000 ms, the RemoteException reaches the callers, which log it
	 * and return null. When the service is already bound, the method returns at once.
	 */
	private void bindIfNotBound() throws RemoteException, InterruptedException
	{
		synchronized( _bindLock )
		{
			if( _billingService == null )
			{
				Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
				serviceIntent.setPackage( "com.android.vending" );
				_appContext.bindService( serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE );

				_bindLock.wait( 5000 );

				if( _billingService == null )
				{
					DpsLog.e( PURCHASING, "_billingService init timed out" );
					throw new RemoteException( "_billingService not initialized" );
				}
			}
		}
	}

	/**
	 * Package-private conversion from the raw binder to the billing interface, used by
	 * onServiceConnected.
	 */
	IInAppBillingService getInAppBillingService( IBinder service )
	{
		return IInAppBillingService.Stub.asInterface( service );
	}

	private final ServiceConnection _serviceConnection	= new ServiceConnection()
														{
															@Override
															public void onServiceConnected( ComponentName name, IBinder service )
															{
																DpsLog.d( PURCHASING, "Google purchasing service connected." );

																synchronized( _bindLock )
																{
																	// Stored before the support checks; their results
																	// are only logged, so the bind counts as done either
																	// way.
																	_billingService = getInAppBillingService( service );

																	try
																	{
																		Response response = Response.fromInt( _billingService.isBillingSupported( 3, _appContext.getPackageName(), Product.Type.SINGLE.toString() ) );

																		if( response != Response.OK )
																		{
																			DpsLog.e( PURCHASING, "v3 in-app billing not supported. Response: %s", response );
																		}
																		else
																		{
																			DpsLog.d( PURCHASING, "v3 in-app billing supported." );
																		}

																		response = Response.fromInt( _billingService.isBillingSupported( 3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString() ) );

																		if( response != Response.OK )
																		{
																			DpsLog.e( PURCHASING, "v3 subscriptions not supported. Response: %s", response );
																		}
																		else
																		{
																			DpsLog.d( PURCHASING, "v3 subscriptions supported." );
																		}
																	}
																	catch( RemoteException e )
																	{
																		DpsLog.e( PURCHASING, e, "Error while checking for billing support." );
																	}

																	// Wakes bindIfNotBound. It comes last, so the
																	// waiting thread sees _billingService already set.
																	_bindLock.notifyAll();
																}
															}

															@Override
															public void onServiceDisconnected( ComponentName name )
															{
																DpsLog.d( PURCHASING, "Google purchasing service disconnected." );

																synchronized( _bindLock )
																{
																	// The next public call finds null and binds again.
																	_billingService = null;
																}
															}
														};

	/**
	 * Reads RESPONSE_CODE from a Bundle or from an Intent's extras. A missing code counts as OK.
	 * Integer and Long values go through Response.fromInt, so a Long 7 becomes ITEM_ALREADY_OWNED,
	 * while a code missing from the enum, such as 2, makes fromInt throw IllegalArgumentException.
	 * A value of any other type throws RuntimeException.
	 */
	private Response getResponseCodeFromIntentOrBundle( Object intentOrBundle )
	{
		Object codeObj;
		String type;
		if( intentOrBundle instanceof Intent )
		{
			codeObj = ( ( Intent ) intentOrBundle ).getExtras().get( "RESPONSE_CODE" );
			type = "Intent";
		}
		else if( intentOrBundle instanceof Bundle )
		{
			codeObj = ( ( Bundle ) intentOrBundle ).get( "RESPONSE_CODE" );
			type = "Bundle";
		}
		else
		{
			throw new IllegalArgumentException( "data must be an Intent or a Bundle." );
		}

		Response response = null;

		if( codeObj == null )
		{
			DpsLog.w( PURCHASING, "%s with no response code, assuming OK (known issue)", type );
			response = Response.OK;
		}
		else if( codeObj instanceof Integer )
		{
			response = Response.fromInt( ( ( Integer ) codeObj ).intValue() );
		}
		else if( codeObj instanceof Long )
		{
			response = Response.fromInt( ( ( ( Long ) codeObj ).intValue() ) );
		}
		else
		{
			DpsLog.e( PURCHASING, "Unexpected type for %s response code: %s", type, codeObj.getClass().getName() );
			throw new RuntimeException( "Unexpected type for " + type + " response code: " + codeObj.getClass().getName() );
		}

		return response;
	}
}
