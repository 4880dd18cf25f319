/*
 * Supplies RendererFactory instances to the Dagger object graph. attach looks up the six
 * dependency bindings by their fully qualified type names. get builds a factory through its
 * constructor with the executor, then fills the other five fields through injectMembers.
 * getDependencies reports the same bindings, split into constructor and member dependencies.
 * attach must run before get or injectMembers, because until then every binding field is null.
 */
package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Dagger binding for {@link RendererFactory}.
 */
public final class RendererFactory$$InjectAdapter extends Binding<pl.welnelix.gdynia.android.content.RendererFactory> implements MembersInjector<pl.welnelix.gdynia.android.content.RendererFactory>, Provider<pl.welnelix.gdynia.android.content.RendererFactory> {
  /**
   * This is the only dependency passed to the RendererFactory constructor; the other five bindings
   * feed package-private fields.
   */
  private Binding<BackgroundExecutor> executor;
  private Binding<PdfManager> pdfManager;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<ThreadUtils> threadUtils;
  private Binding<FileUtils> fileUtils;

  public RendererFactory$$InjectAdapter() {
    // Both keys are built from the fully qualified class name, so renaming or moving
    // RendererFactory means changing these strings with it. The true flag marks the binding as a
    // singleton, matching the @Singleton annotation on the class.
    super("pl.welnelix.gdynia.android.content.RendererFactory", "members/pl.welnelix.gdynia.android.content.RendererFactory", true, pl.welnelix.gdynia.android.content.RendererFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified type name and must match the key of whichever binding provides
    // that type, or linking cannot resolve it.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", pl.welnelix.gdynia.android.content.RendererFactory.class);
    pdfManager = (Binding<PdfManager>) linker.requestBinding("pl.welnelix.gdynia.android.pdf.PdfManager", pl.welnelix.gdynia.android.content.RendererFactory.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", pl.welnelix.gdynia.android.content.RendererFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.welnelix.gdynia.android.image.BitmapFactory", pl.welnelix.gdynia.android.content.RendererFactory.class);
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", pl.welnelix.gdynia.android.content.RendererFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", pl.welnelix.gdynia.android.content.RendererFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is listed under get bindings because the constructor needs it; the remaining
    // five are member-injection dependencies.
    getBindings.add(executor);
    injectMembersBindings.add(pdfManager);
    injectMembersBindings.add(folioViewUtils);
    injectMembersBindings.add(bitmapFactory);
    injectMembersBindings.add(threadUtils);
    injectMembersBindings.add(fileUtils);
  }

  @Override
  public pl.welnelix.gdynia.android.content.RendererFactory get() {
    pl.welnelix.gdynia.android.content.RendererFactory result = new pl.welnelix.gdynia.android.content.RendererFactory(executor.get());
    // Fields are set only after the constructor returns. The RendererFactory constructor can
    // therefore use the executor but not any injected field.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(pl.welnelix.gdynia.android.content.RendererFactory object) {
    // These assignments write the factory's package-private fields directly, so those fields
    // cannot be made private without breaking this injection.
    object._pdfManager = pdfManager.get();
    object._folioViewUtils = folioViewUtils.get();
    object._bitmapFactory = bitmapFactory.get();
    object._threadUtils = threadUtils.get();
    object._fileUtils = fileUtils.get();
  }
}
