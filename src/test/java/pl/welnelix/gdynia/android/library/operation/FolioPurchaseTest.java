/*
 * Starts LibraryActivity from the app's launch intent, makes a paid folio through FolioFactory,
 * and runs a FolioPurchase on the graph's BackgroundExecutor with the activity as its purchasing
 * activity. A helper polls until the purchase is done while running main-looper tasks. The tests
 * then check that it failed with a PurchasingException, that the folio can still be bought, and
 * that the latest alert shows the expected string. One test keeps the default billing service; the
 * other installs an IInAppBillingService.Stub through setServiceForTest, and the After method
 * clears it so later tests see the default again.
 */
package pl.welnelix.gdynia.android.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import dagger.ObjectGraph;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.library.operation.exceptions.PurchasingException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A purchase as the library's cover starts it: FolioPurchase on the background executor, with the
 * library screen as the purchasing activity. The Google billing stand-in answers "billing
 * unavailable", so the purchase fails and the library shows the matching alert; a store that
 * calls the item owned must also hold its receipt before the folio is entitled.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioPurchaseTest {

    /**
     * Set by startLibraryWithFolioForSale and passed to each purchase, so every test must call
     * that method first.
     */
    private LibraryActivity _library;

    @After
    public void restoreTheUnavailableStore() {
        // Passing null gives the following tests the default service back, whatever a test
        // installed.
        IInAppBillingService.Stub.setServiceForTest(null);
    }

    /** Buys the folio as the library's cover does, and waits until the purchase has ended. */
    private FolioPurchase purchase(Folio folio) throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        FolioPurchase purchase = graph.get(OperationFactory.class).createFolioPurchase(folio, _library);
        purchase.start(graph.get(BackgroundExecutor.class));
        // The billing service connects, and the alert shows, through the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 5 ms for up to 10 seconds with no assertion of its own; a purchase still
        // running when time runs out is caught by the state check afterwards.
        while (!purchase.isDone() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // One more idle after isDone lets a dialog posted as the purchase ended be shown before it
        // is checked.
        ShadowLooper.idleMainLooper();
        return purchase;
    }

    private Folio startLibraryWithFolioForSale() {
        // The launch intent for the app's own package, as a launch from the home screen would
        // give.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        _library = Robolectric.buildActivity(LibraryActivity.class, launch).setup().get();
        // Runs the tasks the activity posted during setup before the folio is made.
        ShadowLooper.idleMainLooper();
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "folio-1";
        descriptor.productId = "issue.1";
        // A folio that has a product id and is not free; the assertion below guards the
        // precondition that it can be bought.
        descriptor.isFree = false;
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(descriptor);
        assertTrue(folio.canPurchase());
        return folio;
    }

    private void assertFailedWithAlert(FolioPurchase purchase, Folio folio, int message) {
        assertEquals(OperationState.FAILED, purchase.getState());
        assertTrue(purchase.getThrowable() instanceof PurchasingException);
        // A failed purchase leaves the folio purchasable rather than entitled.
        assertTrue(folio.canPurchase());
        // The most recently created alert, which must be the one the failed purchase raised and
        // still showing.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(_library.getString(message), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void billingUnavailableFailsThePurchaseWithItsAlert() throws Exception {
        Folio folio = startLibraryWithFolioForSale();

        assertFailedWithAlert(purchase(folio), folio, R.string.purchase_result_alert_billing_unavailable);
    }

    @Test
    public void anItemTheStoreCallsOwnedButHoldsNoReceiptForIsNotEntitled() throws Exception {
        Folio folio = startLibraryWithFolioForSale();
        IInAppBillingService.Stub.setServiceForTest(new IInAppBillingService.Stub() {
            @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
            // Code 6 with no details list.
            @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) { return answer(6); }
            @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // The test expects the purchase then to look among getPurchases for a receipt of
                // issue.1.
                return answer(7); // ITEM_ALREADY_OWNED
            }
            @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                // All three lists are present but empty, so no receipt for issue.1 can be found
                // and the purchase fails with the no-receipt alert.
                Bundle purchases = answer(0);
                purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return purchases;
            }
        });

        assertFailedWithAlert(purchase(folio), folio, R.string.purchase_result_alert_no_receipt);
    }

    /**
     * A Bundle holding only RESPONSE_CODE, the key under which each stubbed billing method's
     * answer is given.
     */
    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
