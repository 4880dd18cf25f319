/*
 * Dagger binding that builds FileUtils through constructor injection. attach resolves the
 * ExternalIntentHandler binding, getDependencies lists it among the get bindings, and get passes
 * its instance to the constructor. This binding has no members-injection step.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {
  /**
   * Resolved in attach and null before linking; get relies on it being set.
   */
  private Binding<ExternalIntentHandler> externalIntentHandler;

  public FileUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.FileUtils", "members/pl.welnelix.gdynia.android.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", FileUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils(externalIntentHandler.get());
    return result;
  }

}
