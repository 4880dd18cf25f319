/*
 * Dagger members-only binding that fills the four injected fields of CoverGridView. The view's
 * constructors call the application graph's inject(this) before reading these fields, so attach()
 * must have linked them by then. It requests no superclass binding, because CoverGridView's parent
 * classes declare no injected fields.
 */
package pl.welnelix.gdynia.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.utils.AssetUtils;
import pl.welnelix.gdynia.android.utils.DeviceUtils;

/**
 * A {@code Binding<CoverGridView>} implementation which satisfies Dagger's requirements
 * for injecting instances of {@link members/pl.welnelix.gdynia.android.library.CoverGridView}.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  /**
   * Each of these is null until attach() runs.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // The null provide key means the graph cannot create a CoverGridView; the view is built by
    // layout inflation or code and then injected.
    super(null, "members/pl.welnelix.gdynia.android.library.CoverGridView", false, CoverGridView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The requester is CoverGridView, so a failed lookup can be traced to it.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.AssetUtils", CoverGridView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are field dependencies, so they all go into the members set.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  @Override
  public void injectMembers(CoverGridView object) {
    // Assigns one instance from each binding; there is no superclass injection step.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }

}
