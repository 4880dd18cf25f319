/*
 * Fills JavascriptEventToViewerGesture's _centralGestureDetector field from the dependency graph;
 * attach resolves the FolioViewGestureDetector binding and injectMembers assigns its instance.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key and the absence of Provider mean the graph can only inject members into
    // an existing instance and never constructs one; the class's constructor needs a web view
    // argument.
    super(null, "members/pl.welnelix.gdynia.android.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // Requires attach to have run first, otherwise the binding field is still null.
    object._centralGestureDetector = _centralGestureDetector.get();
  }

}
