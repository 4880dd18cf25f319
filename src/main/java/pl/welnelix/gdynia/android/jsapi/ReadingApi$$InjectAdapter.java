/*
 * Builds and fills ReadingApi for the object graph. attach resolves the FolioViewModel binding and
 * the members binding of FolioApiService. get constructs the service with the model before
 * injecting the fields FolioApiService declares. The true singleton flag matches @Singleton on
 * ReadingApi.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;

public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.jsapi.ReadingApi", "members/pl.welnelix.gdynia.android.jsapi.ReadingApi", true, pl.welnelix.gdynia.android.jsapi.ReadingApi.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", pl.welnelix.gdynia.android.jsapi.ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.FolioApiService", pl.welnelix.gdynia.android.jsapi.ReadingApi.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The model is a constructor argument and so a get-time dependency; the supertype matters only
    // for field injection.
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }
  @Override public pl.welnelix.gdynia.android.jsapi.ReadingApi get() {
    pl.welnelix.gdynia.android.jsapi.ReadingApi result = new pl.welnelix.gdynia.android.jsapi.ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }
  /**
   * ReadingApi declares no injected fields of its own, so member injection is entirely the
   * supertype's.
   */
  @Override public void injectMembers(pl.welnelix.gdynia.android.jsapi.ReadingApi object) {
    supertype.injectMembers(object);
  }
}
