/*
 * Dagger members injector for HtmlAssetView. attach looks up bindings for the three injected
 * fields and for the members of DpsAbstractWebView, and getDependencies lists all four as members
 * dependencies. injectMembers assigns the three fields, then hands the same object to the
 * superclass binding. The null provide key means this binding fills in existing instances and
 * never constructs one.
 */
package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.webview.DpsAbstractWebView;

/**
 * <p>Injects: members/pl.welnelix.gdynia.android.content.HtmlAssetView</p>
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView>
{
    private Binding<ContentLifecycleDelegateFactory>  _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils>                     _networkUtils;
    private Binding<ThreadUtils>                      _threadUtils;
    private Binding<DpsAbstractWebView>        supertype;

    public HtmlAssetView$$InjectAdapter()
    {
        super(null, "members/pl.welnelix.gdynia.android.content.HtmlAssetView", false, HtmlAssetView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker)
    {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
                "pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", HtmlAssetView.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", HtmlAssetView.class);
        // Uses the superclass's members key, so the superclass's own injected fields are filled by
        // that binding rather than here.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/pl.welnelix.gdynia.android.webview.DpsAbstractWebView",
                HtmlAssetView.class, false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        // getBindings is left untouched because there is no constructor injection.
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final HtmlAssetView object)
    {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        // The subclass fields are set first, then the superclass members.
        supertype.injectMembers(object);
    }
}
