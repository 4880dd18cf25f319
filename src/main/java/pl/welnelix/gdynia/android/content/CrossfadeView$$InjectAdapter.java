/*
 * Dagger members injector for CrossfadeView. attach asks the linker for the ThreadUtils binding,
 * getDependencies lists it only as a members dependency, and injectMembers writes the resolved
 * instance into the view's package-visible field. The null provide key passed to the constructor
 * means this binding fills in existing instances and never constructs one.
 */
package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * <p>Injects: members/pl.welnelix.gdynia.android.content.CrossfadeView</p>
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView>
{
    private Binding<ThreadUtils> _threadUtils;

    public CrossfadeView$$InjectAdapter()
    {
        super(null, "members/pl.welnelix.gdynia.android.content.CrossfadeView", false, CrossfadeView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", CrossfadeView.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(final CrossfadeView object)
    {
        object._threadUtils = _threadUtils.get();
    }
}
