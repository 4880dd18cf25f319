/*
 * Builds FolioArchive instances for Dagger's runtime linker and fills their injected fields.
 * attach looks up one binding per dependency by its key string, getDependencies reports them all
 * as field-injection dependencies, and get creates the object through its no-argument constructor
 * before calling injectMembers. injectMembers copies a value from each binding into the matching
 * package-visible field, then hands the object to the Operation members binding. attach must run
 * before get or injectMembers, because until then every binding field is null.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@code pl.welnelix.gdynia.android.library.operation.FolioArchive}.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, the singleton flag and the
    // requiring class; false means each get() call builds a new FolioArchive.
    super("pl.welnelix.gdynia.android.library.operation.FolioArchive", "members/pl.welnelix.gdynia.android.library.operation.FolioArchive", false, pl.welnelix.gdynia.android.library.operation.FolioArchive.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.welnelix.gdynia.android.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.DownloadManager", FolioArchive.class);
    // The "members/" key requests Operation's field injector rather than a provider, so the
    // superclass fields can be filled on an object that already exists.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is placed in the members set and none in the get set, because the
    // constructor takes no arguments and all values arrive through fields.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public pl.welnelix.gdynia.android.library.operation.FolioArchive get() {
    pl.welnelix.gdynia.android.library.operation.FolioArchive result = new pl.welnelix.gdynia.android.library.operation.FolioArchive();
    // The constructor is protected, and this adapter can call it because it shares FolioArchive's
    // package.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(pl.welnelix.gdynia.android.library.operation.FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    // Operation's inherited fields are filled last, after all six fields declared in FolioArchive.
    supertype.injectMembers(object);
  }
}
