package pl.welnelix.gdynia.android.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Dagger binding that constructs an {@link EntitlementService} and injects
 * its members.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService>
{
	/**
	 * One binding per dependency; the three constructor arguments are resolved before construction
	 * and the rest are field-injected afterwards.
	 */
	private Binding<SignalFactory> signalFactory;
	private Binding<BackgroundExecutor> backgroundExecutor;
	private Binding<HttpUtils> httpUtils;
	private Binding<SettingsService> settingsService;
	private Binding<EntitlementXmlParser> xmlParser;
	private Binding<DeviceUtils> deviceUtils;
	private Binding<DirectEntitlementService> directEntitlementService;
	private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

	public EntitlementService$$InjectAdapter()
	{
        // The first key is the provider key, the second the members-injection key, and true marks
        // the binding a singleton, matching @Singleton.
        super("pl.welnelix.gdynia.android.entitlement.EntitlementService", "members/pl.welnelix.gdynia.android.entitlement.EntitlementService", true, EntitlementService.class);
	}

	/**
	 * Used internally by the Injector to initialize the Bindings.
	 * 
	 * @param linker
	 *            the linker used to request other Bindings.
	 */
	@Override
	public void attach(Linker linker)
	{
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.welnelix.gdynia.android.signal.SignalFactory", EntitlementService.class);
		backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", EntitlementService.class);
		sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.SharedPreferencesFactory", EntitlementService.class);
		httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.HttpUtils", EntitlementService.class);
		settingsService = (Binding<SettingsService>) linker.requestBinding("pl.welnelix.gdynia.android.configuration.SettingsService", EntitlementService.class);
		xmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementXmlParser", EntitlementService.class);
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.DeviceUtils", EntitlementService.class);
		directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.DirectEntitlementService", EntitlementService.class);
	}

	/**
	 * Used internally by the Injector to collect dependencies.
	 * 
	 * @param needed
	 *            a Set which can be added to for dependencies needed as
	 *            parameters to the constructor.
	 * @param injectMembers
	 *            a Set which can be added to for field dependencies which are
	 *            injected by injectMembers().
	 */
	@Override
	public void getDependencies(Set<Binding<?>> needed, Set<Binding<?>> injectMembers)
	{
		// Constructor dependencies go into needed and field dependencies into injectMembers;
		// moving one to the wrong set breaks the dependency graph.
		needed.add(signalFactory);
		needed.add(backgroundExecutor);
		needed.add(sharedPreferencesFactory);
		injectMembers.add(httpUtils);
		injectMembers.add(settingsService);
		injectMembers.add(xmlParser);
		injectMembers.add(deviceUtils);
		injectMembers.add(directEntitlementService);
	}

	/**
	 * Returns a new EntitlementService built from the constructor
	 * dependencies, with its member fields injected.
	 */
	@Override
	public EntitlementService get()
	{
        // The constructor's background task starts before injectMembers runs, so it must not touch
        // the injected fields.
        EntitlementService result = new EntitlementService(signalFactory.get(), backgroundExecutor.get(), sharedPreferencesFactory.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the member fields of the given EntitlementService.
	 */
	@Override
	public void injectMembers(EntitlementService object)
	{
		object._httpUtils = httpUtils.get();
		object._settingsService = settingsService.get();
		object._xmlParser = xmlParser.get();
		object._deviceUtils = deviceUtils.get();
		object._directEntitlementService = directEntitlementService.get();
	}
}
