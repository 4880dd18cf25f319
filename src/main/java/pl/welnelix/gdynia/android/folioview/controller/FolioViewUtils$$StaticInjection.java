/*
 * Sets the static DeviceUtils field of FolioViewUtils through Dagger. attach asks the linker for
 * the DeviceUtils binding, and inject, which must run after attach, stores that binding's instance
 * in the static field.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.welnelix.gdynia.android.utils.DeviceUtils;

/**
 * Injects the static members of {@link FolioViewUtils}.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  public FolioViewUtils$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override public void inject() {
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
