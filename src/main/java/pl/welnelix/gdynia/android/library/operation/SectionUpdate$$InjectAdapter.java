/*
 * Lets the Dagger runtime build SectionUpdate instances and fill their injected fields. attach
 * must run first: it asks the linker for the FolioFactory binding and the members binding of
 * BaseSectionDownload, which get() and injectMembers then use. get() calls the no-argument
 * constructor and injects members. injectMembers sets _folioFactory before passing the object to
 * the supertype binding, so this class's field is set before the inherited ones. getDependencies
 * reports both bindings as member-injection dependencies so the graph can link them.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.model.FolioFactory;

/**
 * A {@code Binding<SectionUpdate>} which injects members as well as
 * constructing directly.
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate>
    implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The class name is the provide key, the "members/" prefixed name is the members key, and
    // false marks the binding as not a singleton, so each get() returns a new instance.
    super("pl.welnelix.gdynia.android.library.operation.SectionUpdate", "members/pl.welnelix.gdynia.android.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("pl.welnelix.gdynia.android.model.FolioFactory", SectionUpdate.class);
    // The base class is requested by its members key, so this binding only injects inherited
    // fields and never constructs a BaseSectionDownload.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  /**
   * Adds the bindings needed to inject the members of this type
   * to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new instance of the supplied type with its members injected.
   */
  @Override public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * including fields from its supertypes.
   */
  @Override public void injectMembers(SectionUpdate object) {
    // Each call asks the FolioFactory binding for a value instead of caching one in this adapter.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
