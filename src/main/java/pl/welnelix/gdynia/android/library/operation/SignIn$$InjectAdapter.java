/*
 * Lets the Dagger runtime inject SignIn's fields. It has no get(), since SignIn's only constructor
 * takes credentials, and its provide key is null. Instances must therefore be created elsewhere
 * and passed to injectMembers. attach resolves the AuthenticationProvider and LibraryModel
 * bindings and the members binding of Operation. injectMembers sets both fields, then lets the
 * Operation binding inject the inherited ones. getDependencies lists all three bindings as
 * member-injection dependencies.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.library.model.LibraryModel;

/**
 * A {@code Binding<SignIn>} which injects members.
 * No dependencies are injected in the constructor.
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn>
    implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // The null provide key means SignIn cannot be requested by type from the graph; only its
    // members can be injected.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.SignIn", false, SignIn.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", SignIn.class);
    // Operation is requested by its members key, so it contributes only the injection of inherited
    // fields.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", SignIn.class, false, true);
  }

  /**
   * Adds the bindings needed to inject the members of this type
   * to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * including fields from its supertypes.
   */
  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    supertype.injectMembers(object);
  }

}
