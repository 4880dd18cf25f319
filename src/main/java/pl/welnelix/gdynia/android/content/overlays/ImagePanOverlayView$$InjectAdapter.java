/*
 * Dagger members-injection binding that fills the three injected fields of ImagePanOverlayView.
 * The linker calls attach to resolve one binding per dependency key, getDependencies reports those
 * bindings for graph validation, and injectMembers copies each binding's value into the view.
 * attach must run before injectMembers, because the binding fields stay null until then.
 */
package pl.welnelix.gdynia.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.content.RendererFactory;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * A binding representing field and method injections for the
 * {@link pl.welnelix.gdynia.android.content.overlays.ImagePanOverlayView} class.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
	/**
	 * Resolved bindings for the view's injected fields; null until attach runs.
	 */
	private Binding<ViewFactory> _viewFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<RendererFactory> _rendererFactory;

	/**
	 * Constructs field and method injections for the
	 * {@link pl.welnelix.gdynia.android.content.overlays.ImagePanOverlayView} class.
	 */
	public ImagePanOverlayView$$InjectAdapter() {
		// No provide key is passed because this binding only injects members; its key is members/
		// plus the class name, and the binding is not a singleton.
		super(null, "members/pl.welnelix.gdynia.android.content.overlays.ImagePanOverlayView", NOT_SINGLETON, ImagePanOverlayView.class);
	}

	/**
	 * Links field and method injection bindings.
	 */
	@Override
	public void attach(Linker linker) {
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.ViewFactory", ImagePanOverlayView.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding("pl.welnelix.gdynia.android.content.RendererFactory", ImagePanOverlayView.class);
	}

	/**
	 * Adds members' dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_rendererFactory);
	}

	/**
	 * Performs the injection.
	 */
	@Override
	public void injectMembers(ImagePanOverlayView object) {
		// Assigns the view's package-visible fields directly, so this adapter must stay in the
		// view's package.
		object._viewFactory = _viewFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._rendererFactory = _rendererFactory.get();
	}
}
