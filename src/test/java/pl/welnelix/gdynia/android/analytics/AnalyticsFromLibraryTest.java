/*
 * Starts the library screen and expects the analytics opt-in dialog on first start. After the
 * reader accepts it, the test drives the lifecycle (pause, stop, restart, resume, pause, stop) and
 * reads the hits the analytics SDK recorded. The hit count taken right after setup is the
 * baseline, so only hits from after that point are examined. The final check shows that a start
 * was recorded and that the last recorded hit is the close.
 */
package pl.welnelix.gdynia.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.adobe.adms.measurement.ADMS_Measurement;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;

/**
 * Analytics from the library screen: the opt-in prompt on the first start, then, once the reader
 * agreed, the app's close and start reaching the analytics SDK's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsFromLibraryTest {

    /**
     * A JUnit rule field, so it runs around the test.
     */
    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    @Test
    public void optInPromptThenAppCloseAndStartAreTracked() throws Exception {
        // setup() brings the library screen to resumed, which is where the first-start prompt
        // appears.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        ShadowLooper.idleMainLooper();
        LibraryActivity activity = controller.get();
        ADMS_Measurement sdk = ADMS_Measurement.sharedInstance(activity);
        // Baseline taken before the prompt is answered; later reads use subList(before, size) so
        // earlier hits never count.
        int before = sdk.getHits().size();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the opt-in prompt shows on the first start", prompt);
        // Confirms the dialog found is the opt-in one and not some other dialog.
        assertEquals(activity.getString(R.string.analytics_optin_title), shadowOf(prompt).getTitle().toString());
        assertEquals("nothing is tracked before the reader agrees", before, sdk.getHits().size());
        // Accepting runs the dialog's positive handler; idling the looper afterwards lets posted
        // work complete.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The reader leaves the app and comes back to it, then leaves again.
        controller.pause().stop();
        // restart() then resume() is how the activity returns from stopped, mirroring the reader
        // coming back.
        controller.restart().resume();
        controller.pause().stop();
        List<String> pages = new ArrayList<>();
        // appState of each hit since the baseline, in recorded order.
        for (ADMS_Measurement.Hit hit : sdk.getHits().subList(before, sdk.getHits().size())) {
            pages.add(hit.appState);
        }
        // contains rather than a fixed position, because other hits may lie between the start and
        // the close.
        assertTrue(pages.toString(), pages.contains("App Startup"));
        // The last lifecycle step was stop, so the newest hit must be the close.
        assertEquals(pages.toString(), "App Close", pages.get(pages.size() - 1));
    }
}
