/*
 * Dagger binding that provides PersistenceUtils as a singleton by calling its no-argument
 * constructor; nothing is looked up or injected.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.library.operation.PersistenceUtils", "members/pl.welnelix.gdynia.android.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
