/*
 * Builds and field-injects NavigationController for the Dagger object graph. The constructor
 * registers the binding keys and marks the binding as a singleton. attach resolves one binding for
 * each injected field, and getDependencies reports those bindings to the graph. get then creates
 * the instance with its no-argument constructor and fills the four package-private fields through
 * injectMembers.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

/**
 * A binding that provides and members-injects the {@code
 * pl.welnelix.gdynia.android.folioview.controller.NavigationController} class.
 * 
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController>
    implements Provider<NavigationController>, MembersInjector<NavigationController> {
  /**
   * These bindings are null until attach runs, so get and injectMembers must not be called before
   * the linker has attached this adapter.
   */
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // The first key is used for provision and the "members/" key for members injection; the true
    // flag makes the graph cache a single instance.
    super("pl.welnelix.gdynia.android.folioview.controller.NavigationController", "members/pl.welnelix.gdynia.android.folioview.controller.NavigationController", true, NavigationController.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", NavigationController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into the get set, because only fields
    // are injected and the constructor takes nothing.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public NavigationController get() {
    // Construction and injection happen in one step, so a caller of get never sees the fields
    // unset.
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
