package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * STAND-IN for the store's in-app billing interface (normally generated from the store's AIDL
 * file, which no public package registry serves). Only the members that
 * purchasing/GooglePurchasingService calls exist.
 *
 * There is no store here, so {@link Stub#asInterface(IBinder)} hands out a billing service that
 * answers every request with response code 3 (BILLING_UNAVAILABLE) in a Bundle of the shape the
 * caller reads ("RESPONSE_CODE" as an Integer). Products and receipts therefore come back as
 * null and a purchase ends on its own error path, with nothing bought. Only a test may put
 * another answerer in place, through {@link Stub#setServiceForTest(IInAppBillingService)}; no
 * project code calls it.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		/**
		 * The store's answer code for "billing unavailable".
		 */
		static final int BILLING_UNAVAILABLE = 3;

		private static IInAppBillingService _testService = null;

		/**
		 * Test hook only: the given service answers from now on instead of the unavailable one;
		 * null restores the default.
		 */
		public static synchronized void setServiceForTest(IInAppBillingService service)
		{
			_testService = service;
		}

		/**
		 * The binder is ignored and a service is always returned, unlike the AIDL-generated Stub,
		 * which gives null for a null binder and otherwise returns the local interface or a proxy
		 * that forwards calls through the binder.
		 */
		public static synchronized IInAppBillingService asInterface(IBinder binder)
		{
			if (_testService != null)
			{
				return _testService;
			}
			return new Unavailable();
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Answers every request with BILLING_UNAVAILABLE.
		 */
		private static class Unavailable extends Stub
		{
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				return BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				return unavailable();
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload)
			{
				return unavailable();
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				return unavailable();
			}

			private static Bundle unavailable()
			{
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
				return bundle;
			}
		}
	}
}
