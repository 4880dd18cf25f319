/*
 * Dagger binding that builds MediaPlaybackManager and fills its two injected fields. The linker
 * first calls attach to resolve the ActivityLifecycleService and MediaUtils bindings. get() then
 * calls the no-argument constructor and fills the fields through injectMembers.
 */
package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.MediaUtils;

/**
 * A graph adapter for {@link MediaPlaybackManager}.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager>
    implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Passes the provide key, the members-injection key, singleton = true, and the class that
    // requests the bindings.
    super("pl.welnelix.gdynia.android.content.MediaPlaybackManager", "members/pl.welnelix.gdynia.android.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are recorded only as members-injection dependencies, because the constructor
    // takes no arguments.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  /** {@inheritDoc} */
  @Override public MediaPlaybackManager get() {
    // The constructor runs before injectMembers, so during construction these two fields hold only
    // what the constructor sets itself.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(MediaPlaybackManager object) {
    // Assigns the package-private fields directly, which is why MediaPlaybackManager does not
    // declare them private.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
