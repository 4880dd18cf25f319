/*
 * Dagger 1 members-injection binding for WebOverlayView. attach resolves one binding for the
 * lifecycle delegate factory and one for the DpsAbstractWebView superclass members, and
 * getDependencies reports both to the graph. injectMembers sets the field and then hands the
 * instance to the superclass binding. attach must run before injectMembers, since both binding
 * fields stay null until then.
 */
package pl.welnelix.gdynia.android.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory;
import pl.welnelix.gdynia.android.webview.DpsAbstractWebView;

/**
 * A Dagger Injector Adaptor for {@link WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter
    extends Binding<WebOverlayView>
    implements MembersInjector<WebOverlayView> 
{
    public WebOverlayView$$InjectAdapter()
    {
        // The provide key is null and only a members key is given, so this binding injects fields
        // into an existing instance and is not a singleton.
        super(null, "members/pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView", false,
              WebOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) 
    {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
            .requestBinding(
                "pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory",
                WebOverlayView.class);
        // The two trailing flags mark the superclass binding as one that need not have injections
        // of its own and as a library binding.
        supertypeBinding =
            (Binding<DpsAbstractWebView>) linker.requestBinding(
                "members/pl.welnelix.gdynia.android.webview.DpsAbstractWebView",
                WebOverlayView.class, false, true);
    }

    @Override
    public void getDependencies(
        final Set<Binding<?>> getBindings,
        final Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertypeBinding);
    }

    @Override
    public void injectMembers(final WebOverlayView object) 
    {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory
            .get();
        // The own field is set first and the superclass members second, so one call injects the
        // whole hierarchy.
        supertypeBinding.injectMembers(object);
    }

    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertypeBinding;
}
