/*
 * Builds the members-injection binding that fills the dependency fields of an existing
 * BaseFolioDownload. attach asks the Linker for one Binding per field, keyed by the field type's
 * fully qualified name. getDependencies reports those bindings so the graph can be validated and
 * linked. injectMembers copies an instance from each binding into the matching field on the
 * target, then passes the object to the Operation binding so superclass members are filled as
 * well. attach must run before the other two methods, because every binding field stays null until
 * then. The static _persistenceManager field is not handled here.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.instantviewing.InstantDownloadUtils;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.utils.AlertUtils;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.NotificationHelper;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * A {@code dagger.internal.Binding} implementation which injects the members of a given
 * object and delegates to another {@code Binding}, usually the default {@code Binding},
 * to construct the instance.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  /**
   * Each field holds the binding for the same-named package-private field on BaseFolioDownload and
   * stays null until attach runs.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<InstantDownloadUtils> _instantDownloadUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members-only binding for the Operation superclass, used to fill fields declared there once
   * this class's own fields are set.
   */
  private Binding<Operation> operationBinding;

  public BaseFolioDownload$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only binding: it can fill an
    // object that already exists but cannot construct one. The false flag means it is not a
    // singleton, and the class argument is the requiredBy value for linker errors.
    super(null, "members/pl.welnelix.gdynia.android.library.operation.BaseFolioDownload", false, pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is called only once.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request passes BaseFolioDownload.class as requiredBy, so a missing binding is reported
    // against this class rather than against the dependency type.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.PersistenceUtils", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.OperationFactory", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("pl.welnelix.gdynia.android.library.operation.DownloadManager", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("pl.welnelix.gdynia.android.distribution.DistributionService", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NotificationHelper", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.welnelix.gdynia.android.image.BitmapFactory", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.AlertUtils", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _instantDownloadUtils = (Binding<InstantDownloadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.instantviewing.InstantDownloadUtils", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.StreamFactory", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class);
    // Unlike the field requests above, this request for the superclass members binding passes two
    // boolean flags that change how the linker checks and resolves it.
    operationBinding = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", pl.welnelix.gdynia.android.library.operation.BaseFolioDownload.class, false, true);
  }

  /**
   * Invoked to retrieve the direct dependencies of the given
   * binding, and add them to the {@code Set}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into bindings, because this adapter
    // only injects fields and never calls a constructor.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_instantDownloadUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(operationBinding);
  }

  /**
   * Injects any member fields on the given object that have been
   * requested.
   */
  @Override
  public void injectMembers(pl.welnelix.gdynia.android.library.operation.BaseFolioDownload object) {
    // Each get() asks its binding for an instance. Whether two downloads share the same object
    // depends on how that type is bound elsewhere, not on this adapter.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._settingsService = _settingsService.get();
    object._instantDownloadUtils = _instantDownloadUtils.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Superclass members are filled last, after all seventeen fields of this class have been
    // assigned.
    operationBinding.injectMembers(object);
  }
}
