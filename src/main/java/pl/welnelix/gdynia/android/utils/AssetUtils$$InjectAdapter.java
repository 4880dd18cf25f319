/*
 * Dagger binding that builds the singleton AssetUtils from the graph's Context: attach looks up
 * the Context binding, getDependencies declares it as a dependency of get, and get passes its
 * instance to the constructor.
 */
package pl.welnelix.gdynia.android.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.AssetUtils", "members/pl.welnelix.gdynia.android.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }
}
