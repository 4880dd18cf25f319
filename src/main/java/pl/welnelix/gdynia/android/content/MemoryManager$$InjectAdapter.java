/*
 * Dagger binding for MemoryManager. It combines constructor injection of SignalFactory with field
 * injection of DeviceUtils and ThreadUtils. attach resolves all three bindings by key. get()
 * passes the SignalFactory instance to the constructor and then assigns the two fields.
 * getDependencies reports the constructor argument and the field dependencies in separate sets, as
 * Dagger expects.
 */
package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * A graph adapter for {@link MemoryManager}.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
    implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    // Passes the provide key, the members-injection key, singleton = true, and the class that
    // requests the bindings.
    super("pl.welnelix.gdynia.android.content.MemoryManager", "members/pl.welnelix.gdynia.android.content.MemoryManager", true, MemoryManager.class);
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory goes into getBindings because get() needs it to call the constructor. The
    // other two are needed only by injectMembers.
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  /** {@inheritDoc} */
  @Override public MemoryManager get() {
    // The constructor receives its SignalFactory here, and the injected fields are assigned only
    // after it returns.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(MemoryManager object) {
    // Assigns the package-private fields directly, which is why MemoryManager does not declare
    // them private.
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
