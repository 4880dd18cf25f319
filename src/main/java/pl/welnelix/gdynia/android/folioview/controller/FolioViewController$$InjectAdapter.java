/*
 * Supplies FolioViewController's twelve @Inject fields from the Dagger object graph. attach looks
 * up one binding per dependency by its fully qualified type name, getDependencies reports those
 * bindings to the linker, and injectMembers copies each binding's value into the matching field.
 * attach must run before the other two methods, because they read the binding fields that attach
 * sets. The binding is registered only under a "members/" key and is not a singleton, so it fills
 * in fields of an existing controller and never constructs one.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.analytics.AnalyticsFolioController;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * Members injector for the {@code @Inject} fields of FolioViewController.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController>
        implements MembersInjector<FolioViewController> {
  /**
   * Each field holds the linked binding for the controller field with the same name and stays null
   * until attach runs.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // The provide key is null, so this binding can only inject members of an existing instance and
    // cannot supply FolioViewController objects. The class argument names the requester that the
    // linker reports in its errors.
    super(null, "members/pl.welnelix.gdynia.android.folioview.controller.FolioViewController", NOT_SINGLETON, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key string is the dependency's fully qualified class name and must name the same type
    // the unchecked cast assumes, because nothing checks the two against each other. Passing
    // FolioViewController.class lets the linker name the requester if a binding is missing.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", FolioViewController.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>)linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding("pl.welnelix.gdynia.android.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("pl.welnelix.gdynia.android.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("pl.welnelix.gdynia.android.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("pl.welnelix.gdynia.android.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Collects the bindings of the injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All twelve bindings go into the members-injection set rather than getBindings, because they
    // feed fields and not a constructor.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(FolioViewController object) {
    // Assignment works directly because the target fields are package-private in the same package.
    // Each get() returns whatever the dependency's own binding provides, which may be a shared or
    // a new instance.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
