/*
 * Singleton SQLite open helper for the application database, built on ORMLite with a table config
 * read from a raw resource. Construction registers two custom ORMLite data persisters and enforces
 * a single instance. Schema upgrades are handed to the injected UpgradeHelper.
 */
package pl.welnelix.gdynia.android.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.persistence.datatypes.FolioPartType;
import pl.welnelix.gdynia.android.persistence.datatypes.OperationType;

/**
 * Opens the application database; upgrades are delegated to the UpgradeHelper.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

   private static final String DATABASE_NAME = "pl.welnelix.gdynia.android.db";
   private static final int DATABASE_VERSION = 5;
   /**
    * Counts constructions across the whole process so that a second instance can be detected.
    */
   private static final AtomicInteger _instanceCount = new AtomicInteger(0);
   
   @Inject UpgradeHelper _upgradeHelper;
   
   @Inject
   public ApplicationOpenHelper(Context applicationContext){
      super(applicationContext, DATABASE_NAME, null, 
            DATABASE_VERSION, R.raw.ormlite_config_lite);
      // The first instance registers the persisters exactly once. A second construction undoes its
      // own increment, leaving the count at 1, and throws IllegalStateException, so the helper
      // must come from injection.
      if (_instanceCount.incrementAndGet() == 1) {
         DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
         DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
      }
      else {
         _instanceCount.decrementAndGet();
         throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
      }
   }

   /**
    * Empty because PersistenceManager.createDao creates each table on demand.
    */
   @Override
   public void onCreate(SQLiteDatabase db, ConnectionSource cs) {}

   @Override
   public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldv, int newv) {      
        // _upgradeHelper is assigned by field injection after construction, so this relies on
        // injection having finished before the database is first opened.
        _upgradeHelper.upgradeDatabase(db, oldv, newv);
   }
}
