/*
 * Dagger binding that supplies ConfigService through its constructor. attach must run first: it
 * resolves the ConfigXmlParser and HttpUtils bindings through the Linker, getDependencies reports
 * them, and get builds a ConfigService from their current instances.
 */
package pl.welnelix.gdynia.android.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.HttpUtils;

/**
 * A binding for {@code ConfigService}.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
    implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // The true argument marks this as a singleton binding, which matches the @Singleton annotation
    // on ConfigService.
    super("pl.welnelix.gdynia.android.configuration.ConfigService", "members/pl.welnelix.gdynia.android.configuration.ConfigService", true, ConfigService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings2) {
    injectMembersBindings.add(configParser);
    injectMembersBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // The arguments follow the constructor's order, parser first and then HttpUtils. Swapping them
    // would not compile.
    return new ConfigService(configParser.get(), httpUtils.get());
  }

}
