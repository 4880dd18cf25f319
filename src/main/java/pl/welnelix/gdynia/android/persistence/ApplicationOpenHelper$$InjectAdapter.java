/*
 * Dagger singleton binding for ApplicationOpenHelper. attach resolves three bindings by key: the
 * Context for the constructor, the UpgradeHelper field, and the member bindings of the
 * OrmLiteSqliteOpenHelper superclass. get calls the constructor with the Context and then
 * injectMembers, which sets the field and lets the superclass binding inject its own members.
 */
package pl.welnelix.gdynia.android.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
  private Binding<Context> parameter_context;
  private Binding<UpgradeHelper> field__upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper", "members/pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The Context is needed to call the constructor, so it goes into getBindings; the field and
    // superclass members are needed only for injection.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    // The subclass field is assigned first, then the superclass binding injects the inherited
    // members into the same object.
    object._upgradeHelper = field__upgradeHelper.get();
    supertype.injectMembers(object);
  }
}
