/*
 * Dagger 1 binding that injects BackgroundAudioService: attach looks up the MediaPlaybackManager
 * and OverlayFactory bindings by their type keys, get builds the service with its no-argument
 * constructor and injectMembers fills both fields. The two are listed only as members dependencies
 * because construction needs neither.
 */
package pl.welnelix.gdynia.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.content.MediaPlaybackManager;

/**
 * A binding for {@link BackgroundAudioService}.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
		implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
	private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	private Binding<OverlayFactory> _overlayFactory;

	public BackgroundAudioService$$InjectAdapter() {
		super(
				"pl.welnelix.gdynia.android.content.overlays.BackgroundAudioService",
				"members/pl.welnelix.gdynia.android.content.overlays.BackgroundAudioService",
				false, BackgroundAudioService.class);
	}

	@Override
	public void attach(Linker linker) {
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
				"pl.welnelix.gdynia.android.content.MediaPlaybackManager", BackgroundAudioService.class);
		_overlayFactory = (Binding<OverlayFactory>) linker.requestBinding(
				"pl.welnelix.gdynia.android.content.overlays.OverlayFactory", BackgroundAudioService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_mediaPlaybackManager);
		injectMembersBindings.add(_overlayFactory);
	}

	@Override
	public BackgroundAudioService get() {
		BackgroundAudioService result = new BackgroundAudioService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(BackgroundAudioService object) {
		// Assigns the service's package-private fields directly, so those fields cannot become
		// private.
		object._mediaPlaybackManager = _mediaPlaybackManager.get();
		object._overlayFactory = _overlayFactory.get();
	}
}
