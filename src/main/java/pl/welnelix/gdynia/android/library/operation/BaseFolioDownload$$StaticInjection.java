package pl.welnelix.gdynia.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.welnelix.gdynia.android.persistence.PersistenceManager;

/**
 * A {@code dagger.internal.StaticInjection} implementation which injects the static
 * members of {@code BaseFolioDownload}.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public BaseFolioDownload$$StaticInjection() {
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is called only once.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Binds the static PersistenceManager field of BaseFolioDownload.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
  }

  /**
   * Injects the requested static fields.
   */
  @Override
  public void inject() {
    // Writes a static field, so every BaseFolioDownload shares this value.
    pl.welnelix.gdynia.android.library.operation.BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
