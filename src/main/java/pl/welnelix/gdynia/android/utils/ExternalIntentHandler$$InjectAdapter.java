/*
 * Dagger binding that creates ExternalIntentHandler and fills its _trackerService field. The
 * linker first calls attach to resolve the TrackerService binding, and getDependencies reports
 * that binding as a members-injection dependency. get then builds the instance with the
 * no-argument constructor and runs injectMembers on it.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.analytics.TrackerService;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  /**
   * Resolved in attach and null until then, so get and injectMembers must only run after linking.
   */
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", "members/pl.welnelix.gdynia.android.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}
