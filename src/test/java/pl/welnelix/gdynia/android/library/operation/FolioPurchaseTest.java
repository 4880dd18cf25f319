package pl.welnelix.gdynia.android.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import dagger.ObjectGraph;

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
 * unavailable", so the purchase fails and the library shows the matching alert.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioPurchaseTest {

    @Test
    public void billingUnavailableFailsThePurchaseWithItsAlert() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();

        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "folio-1";
        descriptor.productId = "issue.1";
        descriptor.isFree = false;
        Folio folio = graph.get(FolioFactory.class).createFolio(descriptor);
        FolioPurchase purchase = graph.get(OperationFactory.class).createFolioPurchase(folio, library);
        purchase.start(graph.get(BackgroundExecutor.class));

        // The billing service connects, and the alert shows, through the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!purchase.isDone() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();

        assertEquals(OperationState.FAILED, purchase.getState());
        assertTrue(purchase.getThrowable() instanceof PurchasingException);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(library.getString(R.string.purchase_result_alert_billing_unavailable),
                shadowOf(alert).getMessage().toString());
    }
}
