package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;

/**
 * A binding representing a type that can be injected or provided. This can be used to
 * apply AOP to injectable types.
 * <p>
 * Bindings have at least 3 uses:
 * <ul>
 * <li>Linking. At link time all bindings are asked to attach themselves to their
 *     dependencies. This lets us know who-depends-on-who when applying AOP.
 * <li>Instances. Each binding provides a {@link #get} method to build or return type {@code T}.
 * <li>Static injection. Bindings can inject members of arbitrary instances.
 * </ul>
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * Each field holds the binding for the same-named field of ContentFactory, filled by attach and
   * read by injectMembers.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key is for provision, the second for members injection; true marks the binding as
    // a singleton, matching the annotation on ContentFactory.
    super("pl.welnelix.gdynia.android.content.ContentFactory", "members/pl.welnelix.gdynia.android.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The requested keys must be the fully qualified names of the field types, otherwise linking
    // cannot resolve them.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding(
        "pl.welnelix.gdynia.android.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
        "pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding(
        "pl.welnelix.gdynia.android.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>)linker.requestBinding(
        "pl.welnelix.gdynia.android.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding(
        "pl.welnelix.gdynia.android.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
        "pl.welnelix.gdynia.android.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding(
        "pl.welnelix.gdynia.android.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Used internally obtain dependencies for recursive injection.
   */
  @Override
  public void getDependencies(
      Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections, so they go into the members set and the constructor
    // set stays empty.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Returns the fully injected instance. This method <strong>must</strong>
   * only be called after all dependencies are injected.
   */
  @Override
  public ContentFactory get() {
    // The no-argument constructor takes nothing, so every dependency arrives through injectMembers
    // before the instance is returned.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentFactory object) {
    // Calls get on each binding, so attach must have run first or these fields are still null.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
