/*
 * ORMLite object cache holding weak references; it injects dependencies into cached model objects
 * that implement PostConstruct when they first enter the cache.
 */
package pl.welnelix.gdynia.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

   @Inject ObjectGraph applicationGraph;
   
   @Inject
   public ModelObjectCache() {
      super(true);
   }

   @Override
   public <T, ID> void put(Class<T> clazz, ID id, T data) {
      // Compares by reference, so putting the same instance again does nothing and the object is
      // not injected twice; a different instance for the same id replaces the old one and is
      // injected.
      if (get(clazz, id) != data) {
         super.put(clazz, id, data);

         if (data instanceof PostConstruct) {
            PostConstruct pcData = (PostConstruct) data;
            if (pcData.shouldPostConstruct()) {
               applicationGraph.inject(data);
               pcData.postConstruct();
            }
         }
      }
   }
   
   /**
    * Stores without the identity check or injection.
    */
   public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
      super.put(clazz, id, data);
   }   
}
