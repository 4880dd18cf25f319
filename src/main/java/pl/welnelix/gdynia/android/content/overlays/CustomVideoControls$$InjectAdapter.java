/*
 * Fills the injected SignalFactory field of CustomVideoControls through Dagger's binding system.
 * attach asks the linker for the SignalFactory binding, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies its value into the field, so attach must
 * run before injectMembers.
 */
package pl.welnelix.gdynia.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.signal.SignalFactory;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
    private Binding<SignalFactory> _signalFactory;

    public CustomVideoControls$$InjectAdapter() {
        // The provide key is null and only a members key is given, so this binding injects
        // existing instances and never constructs them; false marks it as not a singleton.
        super(null, "members/pl.welnelix.gdynia.android.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", CustomVideoControls.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(CustomVideoControls object) {
        object._signalFactory = _signalFactory.get();
    }
}
