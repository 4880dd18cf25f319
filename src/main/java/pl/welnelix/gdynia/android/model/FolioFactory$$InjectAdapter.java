package pl.welnelix.gdynia.android.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioFactory>} implementation which satisfies
 * JIT bindings for references returned by type.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The final true marks the binding as singleton, matching @Singleton on the class.
    super("pl.welnelix.gdynia.android.model.FolioFactory", "members/pl.welnelix.gdynia.android.model.FolioFactory", true, FolioFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Asks for the object graph itself, which the factory uses to inject each model it creates.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  /**
   * Register this as a member injector of {@code target}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  /**
   * Provides an instance constructed using the {@code @Inject} annotated
   * constructor. After on-construction provider injection completes, this's {@code inject}
   * field and method annotated member fields are injected.
   */
  @Override public FolioFactory get() {
    // Builds with the @Inject constructor and then sets the field, so applicationGraph is null
    // only during construction.
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Inject this's f{@code ield} annotated fields.
   */
  @Override public void injectMembers(FolioFactory target) {
    target.applicationGraph = applicationGraph.get();
  }
}
