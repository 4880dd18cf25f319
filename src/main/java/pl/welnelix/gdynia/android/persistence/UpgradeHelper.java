/*
 * Brings stored state up to date after an app update. upgradeViewer compares the version saved in
 * the UpgradePrefs preferences with the running viewer version and queues entitlement work.
 * upgradeDatabase migrates the SQLite schema step by step from an older schema number, and a
 * background task deletes legacy folio folders once. The version bookkeeping and the cleanup flag
 * both live in the same UpgradePrefs file, reached through the injected preferences factory, so
 * injection must be complete before any method or the task runs.
 */
package pl.welnelix.gdynia.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.Version;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

@Singleton
/**
 * Utility class that performs updates on different sources, such as SharedPreferences, database, files.
 */
public class UpgradeHelper {

  @Inject
  SharedPreferencesFactory _sharedPreferencesFactory;
  @Inject
  EntitlementService _entitlementService;
  @Inject
  FileUtils _fileUtils;
  @Inject
  BackgroundExecutor _backgroundExecutor;

  /**
   * Does an upgrade on the SharedPreferences if this has not yet been done. Can also perform changes on other
   * sources, such as files, db
   */
  public void upgradeViewer() {
    final Version currentViewerVersion = MainApplication.VIEWER_VERSION;
    // A missing entry reads as 0.0.0. The check below then uses the presence of an entitlement
    // ticket to tell a fresh install apart from existing data that has no stored version.
    final Version oldViewerVersion = getOldVersion();

    // Cleanup is checked on every call, whether or not the version changed.
    cleanUpLegacyViewerFoliosIfNeeded();

    if (!oldViewerVersion.equals(currentViewerVersion)) {
      if (oldViewerVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
        // first start, no work needed
        setCurrentVersion();
      } else {
        // The thresholds add up. A stored version ranking below 31.3 queues both re-registration
        // and authentication. One from 31.3 up to below 31.4 queues only authentication, and
        // anything newer just records the version.
        if (oldViewerVersion.compareTo(new Version(31, 3)) < 0) {
          _entitlementService.queueReregisterDevice();
        }
        if (oldViewerVersion.compareTo(new Version(31, 4)) < 0) {
          _entitlementService.queueAuthenticate();
        }
        // Once the current version is saved, later calls see equal versions and skip this whole
        // block.
        setCurrentVersion();
      }
    }

  }

  /**
   * Perform database upgrades.
   * @param db - the database
   * @param oldVersion - the old version of the db
   * @param newVersion - the new version of the db
   */
  public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Version 2 recreates the tables through a temporary copy instead of using ALTER
    if(oldVersion < 2) {
      // Each step checks that its table exists first, since ALTER or SELECT on a missing table
      // would throw and abort the upgrade.
      if (tableExists(db, "article")) {
        db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
        // SELECT * copies by column position, so the old table must have the same columns in the
        // same order. Rows that repeat a localStorageId fail against the new primary key.
        db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
        db.execSQL("DROP TABLE `article`;");
        db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
      }
      if (tableExists(db, "otherfoliopart")) {
        db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
        db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
        db.execSQL("DROP TABLE `otherfoliopart`;");
        db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
      }
      db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
    }

    // The blocks are not exclusive. With oldVersion 1 all four run in order, and with oldVersion 3
    // only the last two do.
    if (oldVersion < 3) {
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
        db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
      }
    }

    if (oldVersion < 4) {
      if (tableExists(db, "article")) {
        db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
      }
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
        // Only installed rows (installedVersion above -1) are filled. isFree 1 gives 'free', 0
        // copies entitlementType, and any other isFree value leaves NULL, as do all uninstalled
        // rows.
        db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
      }
    }
    if (oldVersion < 5) {
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
        db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
      }
    }

  }

  /**
   * A saved ticket in the EntitlementPrefs file counts as evidence of earlier use, so its presence
   * keeps a 0.0.0 version from being treated as a first start.
   */
  private boolean oldPreferencesFound() {
    final SharedPreferences oldEntitlementPreferences =
      _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    final String oldTicket = oldEntitlementPreferences.getString("entitlementTicket", null);

    return oldTicket != null;
  }

  private Version getOldVersion() {
    final SharedPreferences preferences =
      _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

    final String oldVersion = preferences.getString("oldViewerVersion", "0.0.0");
    return Version.fromString(oldVersion);
  }

  private void setCurrentVersion() {
    final SharedPreferences preferences =
      _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    final Editor editor = preferences.edit();
    // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
    // later read in this process already sees the new value.
    editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
    editor.apply();
  }

  private boolean tableExists(SQLiteDatabase db, String tableName) {
    // A row count above zero means the name was found. The cursor is closed on both outcomes, and
    // a null cursor counts as absent.
    final Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.close();
        return true;
      }
      cursor.close();
    }
    return false;
  }

  protected void cleanUpLegacyViewerFoliosIfNeeded() {
    final SharedPreferences preferences =
      _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    boolean legacyFoliosCleanedUp = preferences.getBoolean("cleanUpLegacyFoliosDone", false);

    if (!legacyFoliosCleanedUp) {
      // The flag is written only at the end of the task, not here, so this check keeps passing
      // until the task has completed.
      _backgroundExecutor.execute(_cleanUpLegacyFolios);
    }
  }

  /**
   * The injected fields are read when run executes, not when this field is created during
   * construction. This works because injection happens after the constructor.
   */
  protected Runnable _cleanUpLegacyFolios = new Runnable() {
    @Override
    public void run() {
      final SharedPreferences preferences =
        _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

      final File externalAppDir = MainApplication.getAppContext().getExternalFilesDir(null);
      final String[] dirsToCleanUp = new String[]{".library", ".previews", ".temp"};

      for(int i = 0; i < dirsToCleanUp.length; i++) {
        final String dirName = dirsToCleanUp[i];
        final File folder = _fileUtils.createFile(externalAppDir, dirName);
        // A missing folder, or a plain file with the same name, is skipped. The done flag is still
        // set afterwards, so the cleanup is attempted once rather than on every start.
        if(folder.exists() && folder.isDirectory()) {
          _fileUtils.recursiveDelete(folder, null);
        }
      }

      final Editor editor = preferences.edit();
      editor.putBoolean("cleanUpLegacyFoliosDone", true);
      editor.apply();
    }
  };
}
