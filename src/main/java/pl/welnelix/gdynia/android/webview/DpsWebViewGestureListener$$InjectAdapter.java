/*
 * Dagger members injector for DpsWebViewGestureListener. Its provide key is null, so it only fills
 * fields of listeners that already exist and never constructs them. attach resolves TrackerService
 * and the members binding of the SimpleOnGestureListener superclass. injectMembers sets the
 * tracker field, then hands the same object to the superclass binding so inherited injected fields
 * are filled too. attach must run before injectMembers because both binding fields are null until
 * then.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;

/**
 * Injection adapter for {@link DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener>
        implements MembersInjector<DpsWebViewGestureListener> {

    private Binding<TrackerService> _trackerService;
    private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

    public DpsWebViewGestureListener$$InjectAdapter() {
        super(
                null,
                "members/pl.welnelix.gdynia.android.webview.DpsWebViewGestureListener",
                false,
                DpsWebViewGestureListener.class);
    }

    @Override
    public void attach(Linker linker) {
        _trackerService =
                (Binding<TrackerService>) linker.requestBinding(
                        "pl.welnelix.gdynia.android.analytics.TrackerService", DpsWebViewGestureListener.class);
        // Requests the members binding of the superclass itself, so its own fields are injected by
        // that binding and not repeated here.
        supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding(
                "members/pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener$SimpleOnGestureListener",
                DpsWebViewGestureListener.class,
                false,
                true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DpsWebViewGestureListener object) {
        object._trackerService = _trackerService.get();
        // The subclass field is set first, then the superclass members are injected.
        supertype.injectMembers(object);
    }
}
