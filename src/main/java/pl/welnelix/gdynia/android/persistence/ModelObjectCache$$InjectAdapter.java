/*
 * Dagger singleton binding for ModelObjectCache. attach resolves the application ObjectGraph and
 * the member bindings of the ORMLite ReferenceObjectCache superclass. getDependencies reports both
 * as member dependencies because the constructor takes no arguments. get constructs the cache and
 * then injects it, setting applicationGraph before the superclass members.
 */
package pl.welnelix.gdynia.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.persistence.ModelObjectCache", "members/pl.welnelix.gdynia.android.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // applicationGraph has to be set before the cache's put is used, since put injects
    // PostConstruct objects through this graph.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }
}
