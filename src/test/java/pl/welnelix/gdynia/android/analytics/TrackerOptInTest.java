/*
 * Starts the library screen from the package's launch intent and expects the opt-in prompt to be
 * showing. The tests then fire a purchase-start event through TrackerService before and after
 * answering the prompt. The event reaches the analytics SDK only after a yes. Each check scans all
 * recorded hits for its own product id, so a hit left by an earlier event can never satisfy a
 * later check.
 */
package pl.welnelix.gdynia.android.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.adobe.adms.measurement.ADMS_Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;

/**
 * The settings ask for consent (Analytics/ShowOptInDialog), so the library screen prompts, and
 * TrackerService hands events to the analytics SDK only once the prompt was answered yes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerOptInTest {

    /**
     * Uses the launch intent the package manager returns, so the screen starts as it would from
     * the launcher. The looper is idled before the latest dialog is read, and the prompt must
     * exist and be showing.
     */
    private static AlertDialog startLibraryAndGetPrompt() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(LibraryActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt != null && prompt.isShowing());
        return prompt;
    }

    /** Tracks a purchase start of the given product; true when the analytics SDK got a hit of it. */
    private static boolean trackPurchaseReachesSdk(String productId) {
        // Reads TrackerService from the application's object graph, the instance that holds the
        // opt-in state the prompt changes.
        TrackerService tracker = MainApplication.getApplication().getApplicationGraph().get(TrackerService.class);
        tracker.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId,
                "folio-1", "issue-1", "$1.99", "1990000", "USD");
        // Scans every hit ever recorded, not only new ones, matching on the productId context
        // value; hits without context data are skipped.
        for (ADMS_Measurement.Hit hit : ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication()).getHits()) {
            if (hit.contextData != null && productId.equals(hit.contextData.get("productId"))) return true;
        }
        return false;
    }

    @Test
    public void eventsReachTheAnalyticsSdkOnlyAfterTheUserOptsIn() {
        AlertDialog prompt = startLibraryAndGetPrompt();
        // Before any answer, the event must not reach the SDK.
        assertFalse(trackPurchaseReachesSdk("before.opt-in"));

        // Accepting runs the positive handler; the looper is idled so its effect is in place
        // before the next event.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(trackPurchaseReachesSdk("after.opt-in"));
    }

    @Test
    public void aDeclinedPromptKeepsEventsFromTheAnalyticsSdk() {
        AlertDialog prompt = startLibraryAndGetPrompt();

        // Declining runs the negative handler, after which an event with a new id must still not
        // reach the SDK.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(trackPurchaseReachesSdk("after.decline"));
    }
}
