/*
 * Dagger binding that supplies LocalSettingsReader. attach resolves the android Context binding,
 * getDependencies reports it, and get passes the resolved Context to the constructor. Because get
 * reads the field that attach sets, attach must run first.
 */
package pl.welnelix.gdynia.android.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code LocalSettingsReader}.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The true argument marks this as a singleton binding, which matches the @Singleton annotation
    // on LocalSettingsReader.
    super("pl.welnelix.gdynia.android.configuration.LocalSettingsReader", "members/pl.welnelix.gdynia.android.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings2) {
    injectMembersBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }

}
