/*
 * Dagger binding that creates DpsWebViewClient instances and fills their NetworkUtils field.
 * attach resolves the NetworkUtils binding that get and injectMembers read, so it must run first.
 * getDependencies reports that binding as a members dependency so the linker prepares it; the
 * false flag marks the binding as not a singleton.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.NetworkUtils;

/**
 * Injection adapter for {@link DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
        implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {

    /**
     * Null until attach runs; injectMembers dereferences it.
     */
    private Binding<NetworkUtils> _networkUtils;

    public DpsWebViewClient$$InjectAdapter() {
        super(
                "pl.welnelix.gdynia.android.webview.DpsWebViewClient",
                "members/pl.welnelix.gdynia.android.webview.DpsWebViewClient",
                false,
                DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils =
                (Binding<NetworkUtils>) linker.requestBinding(
                        "pl.welnelix.gdynia.android.utils.NetworkUtils", DpsWebViewClient.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
    }

    @Override
    public DpsWebViewClient get() {
        DpsWebViewClient result = new DpsWebViewClient();
        // get builds through the no-argument constructor, then sets the field from the linked
        // binding before returning.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsWebViewClient object) {
        // Takes a NetworkUtils instance from the binding linked in attach.
        object._networkUtils = _networkUtils.get();
    }
}
