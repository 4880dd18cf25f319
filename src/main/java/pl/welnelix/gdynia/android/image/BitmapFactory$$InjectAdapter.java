/*
 * Wires BitmapFactory into Dagger's object graph by field injection. attach looks up one binding
 * per injected field, getDependencies reports those seven bindings to the linker, and get builds
 * an instance with the no-argument constructor before filling its fields through injectMembers.
 * The binding fields stay null until attach has run, so it must come before the other calls.
 */
package pl.welnelix.gdynia.android.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.FileUtils;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The first key serves requests for whole instances and the "members/" key serves injection
    // into existing ones; true marks the binding as a singleton, and BitmapFactory.class is
    // recorded as what requires it.
    super("pl.welnelix.gdynia.android.image.BitmapFactory", "members/pl.welnelix.gdynia.android.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is a plain fully qualified class name with no qualifier, and the cast is unchecked
    // because requestBinding returns an untyped binding.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("pl.welnelix.gdynia.android.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", BitmapFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pl.welnelix.gdynia.android.content.MemoryManager", BitmapFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members set and none into getBindings, because the constructor takes
    // no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    // These direct assignments need BitmapFactory's fields to be package-private and this adapter
    // to share its package.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._memoryManager = _memoryManager.get();
  }
}
