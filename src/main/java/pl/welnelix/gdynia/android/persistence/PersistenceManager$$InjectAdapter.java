/*
 * Dagger singleton binding for PersistenceManager. attach resolves the ModelObjectCache and
 * ApplicationOpenHelper bindings by key, and getDependencies lists both as member dependencies.
 * get builds the manager with its no-arg constructor, then injectMembers assigns both fields.
 */
package pl.welnelix.gdynia.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.persistence.PersistenceManager", "members/pl.welnelix.gdynia.android.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // Both fields are set only after construction, so the manager's constructor cannot use the
    // cache or the helper.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
