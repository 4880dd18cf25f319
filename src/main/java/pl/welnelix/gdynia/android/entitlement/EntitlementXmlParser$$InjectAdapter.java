/*
 * Dagger binding that provides EntitlementXmlParser and injects its members. Linking attaches the
 * members binding of BaseXmlParser. get() creates the parser with its no-argument constructor and
 * then runs that supertype injection before returning it. Because no fields of the parser's own
 * class are injected here, that binding is the only dependency.
 */
package pl.welnelix.gdynia.android.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.BaseXmlParser;

/**
 * A binding for {@link EntitlementXmlParser EntitlementXmlParser}.
 *
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements Provider<EntitlementXmlParser>, MembersInjector<EntitlementXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // Provide key first and "members/" key second. true keeps a single instance, matching the
    // @Singleton on the parser.
    super("pl.welnelix.gdynia.android.entitlement.EntitlementXmlParser", "members/pl.welnelix.gdynia.android.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pl.welnelix.gdynia.android.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
