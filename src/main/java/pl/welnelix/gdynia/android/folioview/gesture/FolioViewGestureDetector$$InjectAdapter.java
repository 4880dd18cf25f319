/*
 * Dagger binding that builds a FolioViewGestureDetector from a Context binding and a
 * FolioViewGestureListener binding. The linker calls attach to resolve both bindings,
 * getDependencies reports them, and get then constructs a detector from their current values.
 */
package pl.welnelix.gdynia.android.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation to inject a {@link FolioViewGestureDetector}.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends
    Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {

    private Binding<Context> context;
    private Binding<FolioViewGestureListener> listener;

    /** Constructor */
    public FolioViewGestureDetector$$InjectAdapter() {
        // The third argument marks the binding as singleton, matching the @Singleton annotation on
        // the detector class.
        super("pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector", "members/pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector",
            true, FolioViewGestureDetector.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        // Bindings are looked up by fully qualified type name, with the detector class recorded as
        // the requester.
        this.context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
        this.listener = (Binding<FolioViewGestureListener>) linker.requestBinding(
            "pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureListener",
            FolioViewGestureDetector.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are constructor arguments, so neither goes into injectMembersBindings.
        getBindings.add(this.context);
        getBindings.add(this.listener);
    }

    @Override
    public FolioViewGestureDetector get() {
        // Needs attach to have run first, or both fields are still null.
        return new FolioViewGestureDetector(this.context.get(), this.listener.get());
    }

}
