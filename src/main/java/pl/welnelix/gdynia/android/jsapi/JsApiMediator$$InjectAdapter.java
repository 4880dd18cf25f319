/*
 * Fills the injected ThreadUtils field of a JsApiMediator that was built elsewhere. attach looks
 * up the ThreadUtils binding, getDependencies reports it as a members dependency, and
 * injectMembers copies that binding's current value into the field.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // The null provide key makes this a members-only binding: it injects fields into an existing
    // instance and never constructs a JsApiMediator itself.
    super(null, "members/pl.welnelix.gdynia.android.jsapi.JsApiMediator", false, pl.welnelix.gdynia.android.jsapi.JsApiMediator.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", pl.welnelix.gdynia.android.jsapi.JsApiMediator.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }
  @Override public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }
}
