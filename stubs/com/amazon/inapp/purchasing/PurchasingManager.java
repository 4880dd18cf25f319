package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the entry point of the Amazon in-app purchasing SDK (not served by a public
 * package registry), holding only what purchasing/AmazonPurchasingManager calls. As in a store
 * client, each request returns a request id at once and its answer reaches the registered
 * {@link Observer} later, on another thread.
 *
 * There is no store here: the default {@link Store} knows no user, has no item data and sells
 * nothing, so a purchase ends on the app's "billing unavailable" path. Only a test may put another
 * store in place, through {@link #setStoreForTest(Store)}; no project code calls it.
 */
public final class PurchasingManager
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_ENTITLED
	}

	/**
	 * Receives the answers. A null userId, item map or receipt set means that the request failed.
	 */
	public interface Observer
	{
		/**
		 * These callbacks take the request id and plain values, while the Amazon SDK's observer
		 * gets one response object per request that carries the id, a status and the result.
		 */
		void onGetUserIdResponse(String requestId, String userId);

		void onItemDataResponse(String requestId, Map<String, Item> itemData);

		void onPurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt);

		void onPurchaseUpdatesResponse(String requestId, Set<Receipt> receipts);
	}

	/**
	 * The answering side: each method answers one request through the observer.
	 */
	public interface Store
	{
		void getUserId(String requestId, Observer observer);

		void getItemData(String requestId, Set<String> skus, Observer observer);

		void purchase(String requestId, String sku, Observer observer);

		void getPurchaseUpdates(String requestId, Observer observer);
	}

	/**
	 * The store of a device without the purchasing app: every request fails.
	 */
	private static final Store UNAVAILABLE = new Store()
	{
		@Override
		public void getUserId(String requestId, Observer observer)
		{
			observer.onGetUserIdResponse(requestId, null);
		}

		@Override
		public void getItemData(String requestId, Set<String> skus, Observer observer)
		{
			observer.onItemDataResponse(requestId, null);
		}

		@Override
		public void purchase(String requestId, String sku, Observer observer)
		{
			observer.onPurchaseResponse(requestId, PurchaseRequestStatus.FAILED, null);
		}

		@Override
		public void getPurchaseUpdates(String requestId, Observer observer)
		{
			observer.onPurchaseUpdatesResponse(requestId, null);
		}
	};

	private static final AtomicLong _nextRequestId = new AtomicLong(1);
	private static Observer _observer;
	private static Store _store = UNAVAILABLE;

	private PurchasingManager()
	{
	}

	/**
	 * Test hook only: the given store answers from now on; null restores the unavailable one.
	 */
	public static synchronized void setStoreForTest(Store store)
	{
		_store = store == null ? UNAVAILABLE : store;
	}

	/**
	 * Registering here only stores the observer, while the Amazon SDK's observer is also told,
	 * through onSdkAvailable, whether the SDK runs in sandbox mode; this stub's Observer has no
	 * such callback.
	 */
	public static synchronized void registerObserver(Observer observer)
	{
		_observer = observer;
	}

	public static String initiateGetUserIdRequest()
	{
		return answer(new Request()
		{
			@Override
			public void answer(String requestId, Store store, Observer observer)
			{
				store.getUserId(requestId, observer);
			}
		});
	}

	public static String initiateItemDataRequest(final Set<String> skus)
	{
		return answer(new Request()
		{
			@Override
			public void answer(String requestId, Store store, Observer observer)
			{
				store.getItemData(requestId, skus, observer);
			}
		});
	}

	public static String initiatePurchaseRequest(final String sku)
	{
		return answer(new Request()
		{
			@Override
			public void answer(String requestId, Store store, Observer observer)
			{
				store.purchase(requestId, sku, observer);
			}
		});
	}

	public static String initiatePurchaseUpdatesRequest()
	{
		return answer(new Request()
		{
			@Override
			public void answer(String requestId, Store store, Observer observer)
			{
				store.getPurchaseUpdates(requestId, observer);
			}
		});
	}

	private interface Request
	{
		void answer(String requestId, Store store, Observer observer);
	}

	/**
	 * Hands the request to the store on a new thread and returns its id. Without a registered
	 * observer nobody hears the answer, so none is given.
	 */
	private static String answer(final Request request)
	{
		final String requestId = String.valueOf(_nextRequestId.getAndIncrement());
		final Store store;
		final Observer observer;
		synchronized (PurchasingManager.class)
		{
			store = _store;
			observer = _observer;
		}
		if (observer != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					request.answer(requestId, store, observer);
				}
			}, "PurchasingManager-" + requestId).start();
		}
		return requestId;
	}
}
