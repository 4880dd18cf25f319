/*
 * Connects the dependency-injection graph to the eight @Inject fields of
 * ArticleContentViewController. The linker first calls attach, which resolves one binding per
 * field by the fully qualified name of the field's type and names the controller as the class that
 * needs it. getDependencies then hands those bindings to the graph for linking, and injectMembers
 * copies each binding's value into the matching package-visible field. attach has to run before
 * the other two methods, because every binding field is null until it does.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.analytics.AnalyticsFolioController;
import pl.welnelix.gdynia.android.content.ContentFactory;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.content.overlays.OverlayFactory;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * A {@code Binding<ArticleContentViewController>} implementation
 * which satisfies injections for the members annotated with @Inject.
 */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController> implements MembersInjector<ArticleContentViewController> {
  /**
   * Bindings resolved in attach, one per injected field of the controller. Each one stays null
   * until attach runs.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<SignalFactory> _signalFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;

  public ArticleContentViewController$$InjectAdapter() {
    // Registers only under the members key for the controller. The null provide key and the false
    // singleton flag mean this binding fills the fields of an object that already exists; it never
    // constructs one.
    super(null, "members/pl.welnelix.gdynia.android.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type, and the controller class is
    // recorded as the class that needs the binding.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.ViewFactory", ArticleContentViewController.class);
    _contentFactory = (Binding<ContentFactory>)linker.requestBinding("pl.welnelix.gdynia.android.content.ContentFactory", ArticleContentViewController.class);
    _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("pl.welnelix.gdynia.android.content.overlays.OverlayFactory", ArticleContentViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding("pl.welnelix.gdynia.android.analytics.AnalyticsFolioController", ArticleContentViewController.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", ArticleContentViewController.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("pl.welnelix.gdynia.android.content.MemoryManager", ArticleContentViewController.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", ArticleContentViewController.class);
  }

  /**
   * Used internally to obtain dependencies for missing
   * dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members-injection set and none go into getBindings, because
    // the controller receives them as fields, not as constructor arguments.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(ArticleContentViewController object) {
    // The controller constructor calls the graph's inject and immediately reads _folioViewUtils,
    // so every field must be set here before that constructor continues.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._signalFactory = _signalFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
