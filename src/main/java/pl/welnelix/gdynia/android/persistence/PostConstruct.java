/*
 * Hook called by ModelObjectCache: shouldPostConstruct gates injection, then postConstruct runs.
 */
package pl.welnelix.gdynia.android.persistence;

public interface PostConstruct {
   public void postConstruct();
   public boolean shouldPostConstruct();
}
