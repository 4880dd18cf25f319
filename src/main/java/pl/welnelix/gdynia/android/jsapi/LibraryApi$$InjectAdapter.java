/*
 * Builds and fills LibraryApi for the object graph. attach resolves the LibraryModel binding and
 * the members binding of FolioApiService. get constructs the service with the model and then
 * injects the fields declared on FolioApiService. The true singleton flag matches the @Singleton
 * annotation, so the graph hands out one instance.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.library.model.LibraryModel;

public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.jsapi.LibraryApi", "members/pl.welnelix.gdynia.android.jsapi.LibraryApi", true, pl.welnelix.gdynia.android.jsapi.LibraryApi.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", pl.welnelix.gdynia.android.jsapi.LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.FolioApiService", pl.welnelix.gdynia.android.jsapi.LibraryApi.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // LibraryModel is a constructor argument, so it is listed among the get-time dependencies; the
    // supertype is needed only for field injection.
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }
  @Override public pl.welnelix.gdynia.android.jsapi.LibraryApi get() {
    pl.welnelix.gdynia.android.jsapi.LibraryApi result = new pl.welnelix.gdynia.android.jsapi.LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(pl.welnelix.gdynia.android.jsapi.LibraryApi object) {
    supertype.injectMembers(object);
  }
}
