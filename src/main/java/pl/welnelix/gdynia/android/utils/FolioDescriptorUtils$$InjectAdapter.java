/*
 * Dagger binding that creates FolioDescriptorUtils and then fills its _libraryModel field. After
 * the linker calls attach to resolve the LibraryModel binding, getDependencies reports it as a
 * members-injection dependency. get calls the empty constructor and then injectMembers, so the
 * field is set before the instance is returned.
 */
package pl.welnelix.gdynia.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.library.model.LibraryModel;

public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils>
    implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  /**
   * Resolved in attach; get and injectMembers read it, so they need the linker to have run.
   */
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("pl.welnelix.gdynia.android.utils.FolioDescriptorUtils",
        "members/pl.welnelix.gdynia.android.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
