/*
 * Each test writes the stored viewer version into UpgradePrefs, or removes it, and runs
 * UpgradeHelper.upgradeViewer from the application graph. It then reads the two queued flags from
 * EntitlementPrefs. The cases cover a version below both thresholds, a three-part version between
 * them, a version that is higher only when compared as numbers, and a start with no stored
 * version, with and without an entitlement ticket.
 */
package pl.welnelix.gdynia.android.persistence;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;

/**
 * The viewer upgrade that MainApplication runs on each start: the version stored by the last run
 * against the thresholds 31.3 (re-register the device) and 31.4 (authenticate again).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    @Test
    public void anUpgradeFromBelowBothThresholdsQueuesBothSteps() {
        upgradeFrom("31.2.9");
        assertQueued(true, true);
        // After the upgrade the stored version is the current VIEWER_VERSION, which the next start
        // compares against.
        assertEquals(MainApplication.VIEWER_VERSION.toString(), prefs("UpgradePrefs").getString("oldViewerVersion", null));
    }

    @Test
    public void aPatchAboveTheTwoPartThresholdCountsAsAbove() {
        // 31.3.5 is not below 31.3 (31.3.0) but is below 31.4.
        upgradeFrom("31.3.5");
        assertQueued(false, true);
    }

    @Test
    public void partsAreComparedAsNumbers() {
        // 31.10 is above 31.4, though "31.10" sorts before "31.4" as text.
        upgradeFrom("31.10");
        assertQueued(false, false);
    }

    @Test
    public void aStartWithoutStoredVersionIsAFreshInstallUnlessAnOldTicketExists() {
        upgradeFrom(null);
        // With no stored version and no entitlement ticket nothing is queued, yet the current
        // version is still stored.
        assertQueued(false, false);
        assertEquals(MainApplication.VIEWER_VERSION.toString(), prefs("UpgradePrefs").getString("oldViewerVersion", null));

        // An install from before the version was stored: no version, but an entitlement ticket.
        prefs("UpgradePrefs").edit().remove("oldViewerVersion").commit();
        prefs("EntitlementPrefs").edit().putString("entitlementTicket", "old-ticket").commit();
        // With the ticket present both steps are queued, as for a version below both thresholds.
        MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
        assertQueued(true, true);

        // With no server to reach, the re-registration fails and the old ticket stays.
        assertEquals("old-ticket", MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).getTicket());
        assertQueued(true, true);
    }

    /**
     * null removes the stored version. commit writes synchronously, so upgradeViewer reads the new
     * value.
     */
    private static void upgradeFrom(String storedVersion) {
        SharedPreferences.Editor editor = prefs("UpgradePrefs").edit();
        if (storedVersion == null) {
            editor.remove("oldViewerVersion");
        } else {
            editor.putString("oldViewerVersion", storedVersion);
        }
        editor.commit();
        MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    private static void assertQueued(boolean reregister, boolean authenticate) {
        SharedPreferences entitlement = prefs("EntitlementPrefs");
        // Flags never written read as false.
        assertEquals("re-registration queued", reregister, entitlement.getBoolean("entitlementReregisterQueued", false));
        assertEquals("authentication queued", authenticate, entitlement.getBoolean("entitlementAuthenticateQueued", false));
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
