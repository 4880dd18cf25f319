/*
 * Lets Dagger fill the SignalFactory field of a ContentViewModel. attach resolves the binding
 * through the linker, getDependencies reports it, and injectMembers copies the provided instance
 * into the object, so attach must run before injectMembers.
 */
package pl.welnelix.gdynia.android.folioview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.signal.SignalFactory;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key and false flag mean this binding only injects members; it never
    // constructs the object or keeps one shared instance.
    super(null, "members/pl.welnelix.gdynia.android.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", ContentViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override 
  public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
