/*
 * Decides whether a downloaded folio should open on its own, and starts FolioActivity for a folio.
 * The auto-open setting is read from SettingsService on the first canAutoOpenFolio call and cached
 * for the life of this singleton. Both openFolio overloads launch from the activity
 * MainApplication reports as current. They identify the folio either by its id or by a file URI of
 * its root directory, and only log an error when there is no current activity.
 */
package pl.welnelix.gdynia.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.model.Folio;

/**
 *
 * Helper class for opening Folios in the Library view.
 *
 */
@Singleton
public class FolioOpenController {

    @Inject
    SettingsService _settingsService;

    /**
     * Null means the setting has not been read yet; a missing setting is stored as FALSE, so the
     * lookup happens only once.
     */
    private Boolean _autoOpenConfig = null;

    @Inject
    public FolioOpenController() {

    }

    public boolean canAutoOpenFolio(Folio folio) {
        if (_autoOpenConfig == null) {
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");

            if (_autoOpenConfig == null) {
                _autoOpenConfig = Boolean.FALSE;
            }
        }

        // True only when auto-open is configured and the folio reports itself viewable.
        return (_autoOpenConfig && folio.isViewable());
    }

    public void openFolio(Folio folio) {
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            Intent activityIntent = new Intent(currentActivity, FolioActivity.class);
            activityIntent.putExtra("folioId", folio.getId());
            // REORDER_TO_FRONT brings an existing FolioActivity forward instead of stacking a new
            // one on top.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(activityIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }

    }

    public void openFolio(File rootDirectory) {
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            Intent activityIntent = new Intent(currentActivity, FolioActivity.class);
            activityIntent.putExtra("folio_dir", Uri.fromFile(rootDirectory));
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(activityIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }

    }
}
