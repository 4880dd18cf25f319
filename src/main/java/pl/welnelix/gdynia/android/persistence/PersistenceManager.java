/*
 * Singleton factory for ORMLite DAOs over the application database. Each DAO it creates makes sure
 * its table exists and is tied to the shared ModelObjectCache.
 */
package pl.welnelix.gdynia.android.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {
   
   @Inject ModelObjectCache _modelObjectCache;
   @Inject ApplicationOpenHelper _helper;
   
   @Inject
   public PersistenceManager() {}
   
   @SuppressWarnings("unchecked")
   public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
      Dao<T, ID> dao;

      ConnectionSource cs = _helper.getConnectionSource();
      // Creates the table on first use because the open helper's onCreate creates none.
      TableUtils.createTableIfNotExists(cs, clazz);
      dao = (Dao<T, ID>) DaoManager.createDao(cs, clazz);
      // Routing lookups through ModelObjectCache sends loaded objects through its put, where
      // PostConstruct objects get injected.
      dao.setObjectCache(_modelObjectCache);
      return dao;
      
   }
   
   /**
    * Shortcut for entity types whose id is a String.
    */
   public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
      return createDao(clazz, String.class);
   }
}
