/*
 * Dagger binding that builds FolioPreviewProvider through its constructor. attach looks up
 * bindings for the three constructor arguments, getDependencies reports them to the graph, and get
 * asks each one for its value and passes the values to a new instance. The true flag passed to
 * Binding marks the binding as a singleton.
 */
package pl.welnelix.gdynia.android.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider", "members/pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are the fully qualified type names, and FolioPreviewProvider.class is recorded as the
    // requirer. attach must run before get, or these fields are still null.
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("pl.welnelix.gdynia.android.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into getBindings because they are constructor arguments; nothing is
    // field-injected, so injectMembersBindings stays empty.
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    // Argument order must match the constructor: dependency factory, signal factory, executor.
    return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
  }
}
