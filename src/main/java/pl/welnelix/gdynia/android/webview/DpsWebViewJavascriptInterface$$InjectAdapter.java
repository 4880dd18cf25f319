/*
 * Dagger members injector for DpsWebViewJavascriptInterface. The interface's constructor needs a
 * handler and an overlay id, so this adapter has a null provide key and never creates instances.
 * attach resolves the NavigationController and ExternalIntentHandler bindings. getDependencies
 * reports both as members dependencies so the linker prepares them. injectMembers copies one
 * instance of each into the fields. attach must come before injectMembers, since both binding
 * fields stay null until it runs.
 */
package pl.welnelix.gdynia.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

/**
 * Injection adapter for {@link DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter
        extends Binding<DpsWebViewJavascriptInterface>
        implements MembersInjector<DpsWebViewJavascriptInterface> {

    private Binding<NavigationController> _navigationController;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // Arguments are the provide key (none), the members key, non-singleton, and the class
        // requiring the binding.
        super(
                null,
                "members/pl.welnelix.gdynia.android.webview.DpsWebViewJavascriptInterface",
                false,
                DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        _navigationController =
                (Binding<NavigationController>) linker.requestBinding(
                        "pl.welnelix.gdynia.android.folioview.controller.NavigationController",
                        DpsWebViewJavascriptInterface.class);
        _externalIntentHandler =
                (Binding<ExternalIntentHandler>) linker.requestBinding(
                        "pl.welnelix.gdynia.android.utils.ExternalIntentHandler",
                        DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_externalIntentHandler);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        // Both fields are filled from the bindings linked in attach, in declaration order.
        object._navigationController = _navigationController.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }
}
