/*
 * Lets Dagger build FolioViewModel through its constructor. attach asks the linker for
 * OverlayBindingActionService and SignalFactory bindings, getDependencies lists both, and get
 * passes their current instances to the constructor.
 */
package pl.welnelix.gdynia.android.folioview.model;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
	private Binding<OverlayBindingActionService> bindingService;
	private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // Both keys are given and the singleton flag is true, so the graph can provide the type and
    // keep one instance, in line with the class's @Singleton.
    super("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", "members/pl.welnelix.gdynia.android.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>)linker.requestBinding("pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", FolioViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // These go into bindings rather than injectMembersBindings because they are constructor
    // arguments, not injected fields.
    bindings.add(bindingService);
    bindings.add(signalFactory);
  }

  @Override 
  public FolioViewModel get() {
    // Needs attach to have run first, otherwise both bindings are still null.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }
}
