/*
 * Supplies StackDownloadManager instances to the Dagger object graph. attach looks up one binding
 * per dependency through the Linker, and getDependencies reports those bindings. get builds an
 * instance from the Context binding and then fills its six injected fields through injectMembers.
 * attach must run before get or injectMembers, since both read the bindings it stores.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.utils.NotificationHelper;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<Context> contextBinding;

  public StackDownloadManager$$InjectAdapter() {
    // The two keys name the type for provision and for member injection. false marks the binding
    // as not a singleton, so each get call builds a new manager. The last argument is the object
    // recorded as requiring it.
    super("pl.welnelix.gdynia.android.library.operation.StackDownloadManager", "members/pl.welnelix.gdynia.android.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, with StackDownloadManager.class passed as the
    // requester. The cast is unchecked because requestBinding returns an untyped binding.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("pl.welnelix.gdynia.android.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("pl.welnelix.gdynia.android.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", StackDownloadManager.class);
  }

  @Override
  public void getDependencies(Set<Binding< ? >> getBindings, Set<Binding< ? >> injectMembersBindings) {
    // Context is a constructor argument, so it goes in the get set. The other six are field
    // dependencies and go in the members set.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public StackDownloadManager get() {
    // The object is constructed first and only then injected, so this adapter has not set the
    // fields while the constructor runs.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StackDownloadManager object) {
    // Overwrites the six @Inject fields with values from the bindings stored by attach.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
