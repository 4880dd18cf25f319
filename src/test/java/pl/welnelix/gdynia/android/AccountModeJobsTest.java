/*
 * Runs the server jobs of the account-id mode against the rule's local server, driving the real
 * library screen. Each test calls startLibraryScreen itself instead of using @Before, because one
 * test must install a billing answerer before the screen starts and that screen's first update
 * reads it. The tests follow the paid folio as it goes from hidden to entitled by sign-in,
 * entitled by a store receipt, and back to not entitled after sign-out. They also check the
 * signed-out banner and that a subscription receipt is registered. OnePurchase answers the in-app
 * billing calls as a store account that owns one product.
 */
package pl.welnelix.gdynia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.welnelix.gdynia.android.auth.AuthenticationFragment;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.library.operation.Subscribe;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.purchasing.PurchasingService;
import pl.welnelix.gdynia.android.purchasing.Receipt;
import pl.welnelix.gdynia.android.testing.AccountModeApplication;
import pl.welnelix.gdynia.android.testing.Await;
import pl.welnelix.gdynia.android.testing.LibraryScreen;
import pl.welnelix.gdynia.android.testing.StandInServerRule;
import pl.welnelix.gdynia.stubs.server.StandInServer;

/**
 * The server jobs of the mode with an account id in the settings: the issue list is the account's,
 * and signing in goes to the direct sign-in service for a token, which the entitlement service
 * then takes for the device's ticket. Each test starts the app's library screen against the
 * servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AccountModeApplication.class)
public class AccountModeJobsTest {

    /**
     * Supplies the server and the constants (credentials, folio and product ids) that the
     * assertions compare against.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private LibraryScreen _screen;
    private LibraryModel _libraryModel;

    /**
     * Also keeps the screen's library model, so the tests can read folios and sign-in state
     * without going through views.
     */
    private void startLibraryScreen() {
        _screen = new LibraryScreen();
        _libraryModel = _screen.getLibraryModel();
    }

    @After
    public void closeLibraryScreen() throws Exception {
        // Removes any billing answerer a test installed, so the next test starts without that
        // purchase.
        IInAppBillingService.Stub.setServiceForTest(null);
        // Null when the test failed before starting the screen.
        if (_screen != null) {
            _screen.close();
        }
    }

    @Test
    public void signInAtTheEntitlementServiceRejectsAWrongPasswordThenEntitlesThePaidFolio() {
        startLibraryScreen();
        // The start's update brings the account's whole list; the paid folio is not shown unentitled.
        assertEquals(2, _libraryModel.getFolios().size());
        // The folio object is held now and read again later: the assertions expect this same
        // instance to change its entitlement, not a new one to replace it.
        Folio paid = _libraryModel.getFolios().get(StandInServerRule.PAID_FOLIO_ID);
        Await.until("the free folio's cover", () -> _screen.coverViews().size() == 1);

        AuthenticationFragment dialog = _screen.enterCredentials(StandInServerRule.EMAIL, "wrong");
        TextView error = (TextView) dialog.getDialog().findViewById(R.id.error_text);
        // Waits for both visibility and non-empty text, since the error view can become visible
        // before its message is set.
        Await.until("the wrong password's error", () -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        assertEquals(dialog.getString(R.string.authentication_failed), error.getText().toString());
        // Waits until the library is idle after the refused attempt, so the sign-in state read
        // next is final.
        _screen.awaitIdleLibrary();
        assertFalse(_libraryModel.isSignedIn());

        _screen.enterCredentials(StandInServerRule.EMAIL, StandInServerRule.PASSWORD);
        // Waits on the dialog from the first attempt. The same dialog closing is the sign of a
        // successful sign-in.
        Await.until("the dialog to close", () -> !dialog.isAdded());
        assertTrue(_libraryModel.isSignedIn());

        // The next update reads the account's entitlements: the paid folio is its own.
        _screen.showAgain();
        // "integrator" is the entitlement type the paid folio gets once the update has read the
        // signed-in account's rights.
        Await.until("the paid folio entitled", () -> "integrator".equals(paid.getEntitlementType()));
        // Only now does the paid folio get a cover, which makes two.
        Await.until("both covers", () -> _screen.coverViews().size() == 2);
        assertTrue(paid.canDownload());

        // Signed out, the entitlement service no longer lists it for this device.
        _libraryModel.signOut();
        // Waits for the sign-out operation to finish as well, so the folio's fields below have
        // their final values.
        Await.until("the sign-out", () -> !_libraryModel.isSignedIn() && _libraryModel.getCurrentStateChangingOperation() == null);
        // After sign-out the entitlement type is the empty string, not null.
        assertEquals("", paid.getEntitlementType());
        assertFalse(paid.canDownload());
    }

    @Test
    public void storeReceiptIsRegisteredAtTheEntitlementServiceByTheLibraryUpdate() {
        // The app starts on a device whose store account bought the paid folio.
        IInAppBillingService.Stub.setServiceForTest(new OnePurchase(StandInServerRule.PAID_PRODUCT_ID));
        startLibraryScreen();

        Folio paid = _libraryModel.getFolios().get(StandInServerRule.PAID_FOLIO_ID);
        // The server records every receipt it is sent, and this waits until at least one has
        // arrived.
        Await.until("the receipt registered", () -> !server.getServer().getReceipts().isEmpty());
        StandInServer.RecordedReceipt receipt = server.getServer().getReceipts().get(0);
        assertEquals(StandInServerRule.PAID_PRODUCT_ID, receipt.productId);
        assertEquals(StandInServerRule.PAID_FOLIO_ID, receipt.folioId);
        assertEquals(AccountModeApplication.ACCOUNT_ID, receipt.accountId);
        // "token-1" is the purchase token that OnePurchase.getPurchases puts in its purchase data.
        assertEquals("token-1", receipt.purchaseToken);
        // "receipt" is the entitlement type for a folio granted by a registered store receipt, as
        // opposed to "integrator" for one granted by sign-in.
        Await.until("the paid folio entitled by its receipt", () -> "receipt".equals(paid.getEntitlementType()));
        assertTrue(paid.canDownload());
    }

    @Test
    public void theSignedOutLibraryShowsThePublishersEntitlementBanner() {
        startLibraryScreen();
        // The banner is looked up in the current activity because the library screen's layout
        // holds it.
        View banner = MainApplication.getCurrentActivity().findViewById(R.id.entitlementBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Robolectric's WebView shadow records the last URL loaded, so this checks which asset
        // page the banner opened without rendering it.
        assertEquals("file:///android_asset/banner/index.html", shadowOf((WebView) banner).getLastLoadedUrl());
    }

    @Test
    public void subscribeRegistersTheStoresSubscriptionReceiptAndKeepsTheSubscription() throws Exception {
        startLibraryScreen();
        // The store's answer to a subscription bought on this device, as the test gives it.
        PurchasingService.PurchaseResponse bought = new PurchasingService.PurchaseResponse();
        // The purchase response is built here instead of coming from a purchase flow. subscribe
        // takes it as the store's answer.
        bought.response = PurchasingService.Response.OK;
        bought.receipt = new Receipt("{\"orderId\":\"order-2\",\"packageName\":\"pl.welnelix.gdynia.android\","
                + "\"productId\":\"pl.welnelix.yearly\",\"purchaseTime\":1767225600000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-2\"}", "signature-2");

        // The product id matches the receipt's productId.
        Subscribe subscribe = _libraryModel.subscribe("pl.welnelix.yearly", bought);
        Await.until("the subscription", subscribe::isDone);
        assertEquals(OperationState.COMPLETED, subscribe.getState());
        StandInServer.RecordedReceipt receipt = server.getServer().getReceipts().get(0);
        assertEquals("pl.welnelix.yearly", receipt.productId);
        // A subscription receipt has no folio id, unlike the single-folio receipt in the other
        // test.
        assertNull(receipt.folioId);
        assertEquals("token-2", receipt.purchaseToken);
        // The completed subscribe leaves exactly one subscription in the model.
        assertEquals(1, _libraryModel.getSubscriptions().size());
    }

    /** The store's answer for a device that bought one product (the test's own billing answerer). */
    private static final class OnePurchase extends IInAppBillingService.Stub {
        private final String _productId;

        OnePurchase(String productId) {
            _productId = productId;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Zero tells the billing client the requested billing type is supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            return response(3);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(3);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = response(0);
            // The JSON fields match the order, product, token and state fields of the receipt
            // built in the subscribe test. packageName echoes the caller's package.
            String data = "{\"orderId\":\"order-1\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + _productId
                    + "\",\"purchaseTime\":1767225600000,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
            // The three lists run in parallel: the entry at index 0 of each describes the same
            // purchase. A purchase is read from all three together.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList(_productId)));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(data)));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature-1")));
            return bundle;
        }

        /**
         * Every answer carries RESPONSE_CODE. getPurchases adds its lists to a bundle made here
         * with code 0.
         */
        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }
    }
}
