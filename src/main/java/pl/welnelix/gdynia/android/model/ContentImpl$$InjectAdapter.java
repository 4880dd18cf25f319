package pl.welnelix.gdynia.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<ContentImpl>} implementation which satisfies
 * JIT bindings for references returned by type.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public ContentImpl$$InjectAdapter() {
    // No provides key: this abstract type can only have members injected into it, never be
    // constructed.
    super(null, "members/pl.welnelix.gdynia.android.model.ContentImpl", false, ContentImpl.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names. The requesting class is passed so failures can name
    // ContentImpl.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", ContentImpl.class);
  }

  /**
   * Register this as a member injector of {@code target}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member bindings, because there is no injectable constructor.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  /**
   * Inject this's f{@code ield} annotated fields.
   */
  @Override public void injectMembers(ContentImpl target) {
    // Runs before postConstruct, which needs _signalFactory to be set.
    target._persistenceManager = _persistenceManager.get();
    target._signalFactory = _signalFactory.get();
    target._executor = _executor.get();
  }
}
