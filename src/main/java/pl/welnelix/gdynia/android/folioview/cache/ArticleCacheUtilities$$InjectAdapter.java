/*
 * Supplies injected ArticleCacheUtilities instances to a Dagger 1 object graph. attach resolves
 * the FileUtils and StreamFactory bindings, getDependencies reports them as member dependencies,
 * and get builds an instance with the no-argument constructor before injectMembers fills both
 * fields.
 */
package pl.welnelix.gdynia.android.folioview.cache;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * A Binding for instances of {@link pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities}.
 * <p>
 * This class is an implementation detail of Dagger, and should not be referenced by application
 * code.
 */
public final class ArticleCacheUtilities$$InjectAdapter extends Binding<ArticleCacheUtilities> implements Provider<ArticleCacheUtilities>, MembersInjector<ArticleCacheUtilities> {
  /**
   * Stays null until attach runs, so injectMembers or get called before linking fails with a
   * NullPointerException.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<StreamFactory> _streamFactory;

  public ArticleCacheUtilities$$InjectAdapter() {
    // Registers under the provider key and the "members/" key; the true flag marks the binding a
    // singleton, matching the class's annotation.
    super("pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities", "members/pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities", true, ArticleCacheUtilities.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", ArticleCacheUtilities.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.StreamFactory", ArticleCacheUtilities.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both count as member-injection dependencies because the constructor takes no arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_streamFactory);
  }

  @Override
  public ArticleCacheUtilities get() {
    ArticleCacheUtilities result = new ArticleCacheUtilities();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleCacheUtilities object) {
    object._fileUtils = _fileUtils.get();
    object._streamFactory = _streamFactory.get();
  }

}
