/*
 * Checks whether optional HTML content ships in the app's assets, using the Context given at
 * construction. Each method lists one asset folder and looks for an index.html directly inside it.
 * If listing fails, the error is logged and the answer is false.
 */
package pl.welnelix.gdynia.android.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

@Singleton
public class AssetUtils {

    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    public boolean evaluateBannerAvailability() {
        try {
            // list returns only the folder's direct entries, so an index.html nested deeper inside
            // banner does not count.
            String[] files = _context.getAssets().list("banner");
            for (String file : files) {
                if ("index.html".equals(file)) {
                    return true;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }
        return false;
    }

    public boolean isHtmlLibraryAvailable() {
        boolean installed = false;

        try {
            installed = Arrays.asList(_context.getAssets().list("library")).contains("index.html");
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return installed;
    }
}
