/*
 * Dagger static injection adapter for ARApp: attach asks the linker for the DeviceUtils and
 * BitmapPool bindings, keyed by class name, and inject then writes their instances into ARApp's
 * static fields, so attach must run before inject.
 */
package com.adobe.reader;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.welnelix.gdynia.android.image.BitmapPool;
import pl.welnelix.gdynia.android.utils.DeviceUtils;

public final class ARApp$$StaticInjection extends StaticInjection
{
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  public @Override void attach(Linker linker)
  {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("pl.welnelix.gdynia.android.image.BitmapPool", ARApp.class);
  }

  public @Override void inject()
  {
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
