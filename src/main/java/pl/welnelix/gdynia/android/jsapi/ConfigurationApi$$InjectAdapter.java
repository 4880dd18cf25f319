/*
 * Dagger binding for ConfigurationApi. attach resolves DeviceUtils, ExternalIntentHandler and the
 * JsApiService members binding, and getDependencies reports them. get calls the public constructor
 * with the two utilities, then injects the inherited members. attach must come before get and
 * injectMembers, because the binding fields are null until it runs.
 */
package pl.welnelix.gdynia.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
        implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
    private Binding<DeviceUtils> deviceUtils;
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

    public ConfigurationApi$$InjectAdapter() {
        // The false flag makes the binding unscoped, which matches ConfigurationApi having no
        // @Singleton annotation. Each get call therefore constructs a new instance.
        super("pl.welnelix.gdynia.android.jsapi.ConfigurationApi", "members/pl.welnelix.gdynia.android.jsapi.ConfigurationApi", false, ConfigurationApi.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Ensure that dependencies are resolved properly
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", ConfigurationApi.class);
        externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.welnelix.gdynia.android.utils.ExternalIntentHandler", ConfigurationApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.welnelix.gdynia.android.jsapi.JsApiService", ConfigurationApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Pass the resolved dependencies to Dagger
        getBindings.add(deviceUtils);
        // The two constructor dependencies go into getBindings. The supertype goes into
        // injectMembersBindings because it only fills fields.
        getBindings.add(externalIntentHandler);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ConfigurationApi get() {
        // Create an ConfigurationApi instance
        ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
        // Inject fields/methods into it
        injectMembers(result);
        // Return what we created
        return result;
    }

    @Override
    public void injectMembers(ConfigurationApi object) {
        // Only fields declared by JsApiService are injected; the two utilities are already set by
        // the constructor.
        supertype.injectMembers(object);
    }
}
