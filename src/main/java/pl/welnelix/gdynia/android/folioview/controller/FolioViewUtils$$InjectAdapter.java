package pl.welnelix.gdynia.android.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that knows how to inject an instance of {@link FolioViewUtils}.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {

  /**
   * Arguments are the provider key, the members key, singleton, and the injected class.
   */
  public FolioViewUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", "members/pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  /**
   * The constructor injects nothing, so building the object needs no other bindings.
   */
  @Override
  public FolioViewUtils get() {
    FolioViewUtils result = new FolioViewUtils();
    return result;
  }
}
