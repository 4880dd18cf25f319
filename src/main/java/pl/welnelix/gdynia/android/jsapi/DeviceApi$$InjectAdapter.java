/*
 * Dagger binding for DeviceApi. attach resolves DeviceUtils, NetworkUtils,
 * PurchasingServiceFactory and the JsApiService members binding, and getDependencies reports all
 * four. get builds the service from the three utilities, then injects the inherited members
 * through the supertype binding. attach must run before get or injectMembers, because every
 * binding field is null until then.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
        implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
    private Binding<DeviceUtils> deviceUtils;
    private Binding<NetworkUtils> networkUtils;
    private Binding<PurchasingServiceFactory> purchasingServiceFactory;
    private Binding<JsApiService> supertype;

    public DeviceApi$$InjectAdapter() {
        // The true flag marks the binding as singleton, as DeviceApi is annotated @Singleton.
        super("pl.welnelix.gdynia.android.jsapi.DeviceApi", "members/pl.welnelix.gdynia.android.jsapi.DeviceApi", true, DeviceApi.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Ensure that dependencies are resolved properly
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", DeviceApi.class);
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.NetworkUtils", DeviceApi.class);
        purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.welnelix.gdynia.android.purchasing.PurchasingServiceFactory", DeviceApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", DeviceApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Pass the resolved dependencies to Dagger
        getBindings.add(deviceUtils);
        getBindings.add(networkUtils);
        // The three constructor dependencies go to getBindings. The supertype goes to
        // injectMembersBindings because it only supplies fields.
        getBindings.add(purchasingServiceFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DeviceApi get() {
        // Create an DeviceApi instance
        DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(),purchasingServiceFactory.get());
        // Inject fields/methods into it
        injectMembers(result);
        // Return what we created
        return result;
    }

    @Override
    public void injectMembers(DeviceApi object) {
        // Only fields declared by JsApiService are injected here.
        supertype.injectMembers(object);
    }
}
