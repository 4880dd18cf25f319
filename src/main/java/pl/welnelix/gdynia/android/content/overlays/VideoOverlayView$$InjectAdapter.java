/*
 * Performs field injection for VideoOverlayView. attach asks the Linker for one binding per
 * injected dependency, keyed by fully qualified class name. getDependencies reports those six
 * bindings, and injectMembers copies each binding's current value into the view's field of the
 * same name. attach must run before injectMembers, since the binding fields stay null until it
 * does.
 */
package pl.welnelix.gdynia.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * A binding between a members parameter and a {@link MembersInjector}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
		implements MembersInjector<VideoOverlayView>
{
	private Binding<pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector> _gestureDetector;
	private Binding<pl.welnelix.gdynia.android.folioview.model.FolioViewModel> _folioViewModel;
	private Binding<pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor> _executor;
	private Binding<pl.welnelix.gdynia.android.content.MediaPlaybackManager> _mediaManager;
	private Binding<pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils> _threadUtils;
	private Binding<pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils> _instantViewingUtils;

	public VideoOverlayView$$InjectAdapter()
	{
		// No provide key is passed, so this binding is registered only under the "members/" key
		// for injecting an existing instance; the false flag marks it as not a singleton.
		super(null, "members/pl.welnelix.gdynia.android.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each key must match the fully qualified name of the field's type exactly;
		// VideoOverlayView.class is passed as the object that requires the binding.
		_gestureDetector =
			(Binding<FolioViewGestureDetector>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
		_folioViewModel =
			(Binding<FolioViewModel>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", VideoOverlayView.class);
		_executor =
			(Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
		_mediaManager =
			(Binding<MediaPlaybackManager>) linker.requestBinding("pl.welnelix.gdynia.android.content.MediaPlaybackManager", VideoOverlayView.class);
		_threadUtils =
			(Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", VideoOverlayView.class);
		_instantViewingUtils =
			(Binding<InstantViewingUtils>) linker.requestBinding("pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils", VideoOverlayView.class);
	}

	/**
	 * Used internally to obtain the dependencies of this binding.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> dependencies)
	{
		// The bindings set is not read; only the six linked bindings are added to dependencies.
		dependencies.add(_gestureDetector);
		dependencies.add(_folioViewModel);
		dependencies.add(_executor);
		dependencies.add(_mediaManager);
		dependencies.add(_threadUtils);
		dependencies.add(_instantViewingUtils);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance.
	 */
	@Override
	public void injectMembers(VideoOverlayView object)
	{
		// Calls get() on each binding in the order attach linked them; if attach has not run, the
		// first dereference here fails on a null binding.
		object._gestureDetector = _gestureDetector.get();
		object._folioViewModel = _folioViewModel.get();
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._threadUtils = _threadUtils.get();
		object._instantViewingUtils = _instantViewingUtils.get();
	}
}
