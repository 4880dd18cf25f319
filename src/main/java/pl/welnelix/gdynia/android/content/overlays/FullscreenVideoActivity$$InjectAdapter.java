/*
 * Provides FullscreenVideoActivity instances to a Dagger object graph and fills their injected
 * fields. attach looks up the needed bindings, getDependencies reports them, and injectMembers
 * sets the two fields and then hands the object to the DpsActivity member injector, so attach must
 * run first.
 */
package pl.welnelix.gdynia.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.utils.DpsActivity;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key serves provision, the "members/" key serves field injection only; false marks
    // the binding as not a singleton.
    super("pl.welnelix.gdynia.android.content.overlays.FullscreenVideoActivity", "members/pl.welnelix.gdynia.android.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils", FullscreenVideoActivity.class);
    // The "members/" key asks only for field injection of the superclass; the false lets it
    // resolve even when DpsActivity declares no injected fields.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/pl.welnelix.gdynia.android.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set because they only fill fields and are never constructor
    // arguments.
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    // Runs after this class's own fields are set, so the fields inherited from DpsActivity are
    // injected too.
    supertype.injectMembers(object);
  }
}
