/*
 * Dagger binding that supplies ConfigXmlParser. get calls the no-argument constructor and then
 * runs members injection. ConfigXmlParser declares no injected fields of its own, so injection
 * passes straight to the BaseXmlParser members binding that attach requests.
 */
package pl.welnelix.gdynia.android.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.BaseXmlParser;

/**
 * A binding for {@code ConfigXmlParser}.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
    implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.configuration.ConfigXmlParser", "members/pl.welnelix.gdynia.android.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key has the "members/" prefix, so this asks for BaseXmlParser's field injector, not a
    // provider of a separate BaseXmlParser instance.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pl.welnelix.gdynia.android.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The supertype goes into the second set because it is used only for members injection and
    // never to construct anything.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    // Injection runs before the parser is returned, so any fields set through BaseXmlParser are
    // ready on first use.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }

}
