/*
 * Dagger binding that provides DirectEntitlementParser and injects its members. Linking attaches
 * the members binding of BaseXmlParser. get() builds the parser with its no-argument constructor
 * and then runs that supertype injection, so every provided instance has its inherited fields
 * filled. The supertype binding is the only dependency because no injected fields of the parser's
 * own class are handled here.
 */
package pl.welnelix.gdynia.android.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.BaseXmlParser;

/**
 * A binding for {@link DirectEntitlementParser DirectEntitlementParser}.
 *
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements Provider<DirectEntitlementParser>, MembersInjector<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The plain key provides the type and the "members/" key injects into an existing instance.
    // true makes the injector keep one instance, matching the @Singleton on the parser.
    super("pl.welnelix.gdynia.android.entitlement.DirectEntitlementParser", "members/pl.welnelix.gdynia.android.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pl.welnelix.gdynia.android.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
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
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
