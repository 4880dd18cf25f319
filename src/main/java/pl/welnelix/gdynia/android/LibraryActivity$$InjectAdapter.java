/*
 * Binds LibraryActivity into the Dagger object graph. attach requests a binding for each of the
 * activity's eight injected fields, plus a members binding for the PurchasingActivity superclass.
 * getDependencies reports all nine bindings for graph checks. injectMembers sets the activity's
 * own fields, then hands the object to the superclass binding so inherited fields are filled too.
 * attach must run before get or injectMembers.
 */
package pl.welnelix.gdynia.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory;
import pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.purchasing.PurchasingActivity;
import pl.welnelix.gdynia.android.utils.AssetUtils;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  /**
   * Members binding for the superclass, used only to inject the fields that PurchasingActivity
   * declares.
   */
  private Binding<PurchasingActivity> supertype;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;

  public LibraryActivity$$InjectAdapter() {
    // Keys for the provided type and for members-only injection. The false flag means each get()
    // makes a new activity.
    super("pl.welnelix.gdynia.android.LibraryActivity", "members/pl.welnelix.gdynia.android.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.AssetUtils", LibraryActivity.class);
    // Uses the members key, so only the superclass's fields are injected and no PurchasingActivity
    // is constructed.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/pl.welnelix.gdynia.android.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled, because the activity is built through its no-argument
    // constructor.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // Listing the superclass binding brings its dependencies into this activity's graph checks.
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The activity constructor already injects itself from the application graph, and the fields
    // are injected again here.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // Each field receives whatever its binding provides; any scoping is set by the bindings, not
    // here.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Runs after the subclass fields are set, so superclass fields are filled last.
    supertype.injectMembers(object);
  }

}
