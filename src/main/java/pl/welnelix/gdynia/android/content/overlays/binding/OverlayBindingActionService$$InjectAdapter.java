package pl.welnelix.gdynia.android.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A binding from fields to members.
 *
 * Note that this binding will only end up being used for injection
 * if there is also an explicit binding in one of the provided
 * modules for the key "members/pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService".
 *
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  /**
   * Needed to build the instance through the constructor, so it is listed under getBindings.
   */
  private Binding<BackgroundExecutor> executorBinding;
  /**
   * Filled by field injection; the constructor also injects this field itself through the
   * application graph, before it subscribes.
   */
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService", "members/pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * Used internally get dependencies according to the dependecy graph.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    // Listed as a members dependency, because this field is set after construction and not passed
    // to the constructor.
    injectMembersBindings.add(activityLifecycleServiceBinding);
  }

  /**
   * Returns a newly created {@code OverlayBindingActionService} instance
   * using the provided {@code arguments}.
   */
  @Override public OverlayBindingActionService get() {
    // The constructor has already injected this field and subscribed to lifecycle signals;
    // injectMembers sets it again after construction.
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields
   * in the given {@code OverlayBindingActionService} instance.
   */
  @Override
  public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }
}
