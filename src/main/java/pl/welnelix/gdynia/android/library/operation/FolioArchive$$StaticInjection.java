/*
 * Fills FolioArchive's class-wide PersistenceManager. attach resolves the binding, and inject
 * writes it into the static field, which must be set before the first getDao call.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.welnelix.gdynia.android.persistence.PersistenceManager;

public final class FolioArchive$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
