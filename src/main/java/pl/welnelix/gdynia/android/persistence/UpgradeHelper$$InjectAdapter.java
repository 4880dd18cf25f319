/*
 * Wires an UpgradeHelper for Dagger 1 by field injection. attach looks up the four dependency
 * bindings through the linker, and getDependencies reports them to the graph. get builds the
 * object with its no-argument constructor and then fills its fields through injectMembers. attach
 * has to run before get or injectMembers, since until then the binding fields are null.
 */
package pl.welnelix.gdynia.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.SharedPreferencesFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {

    private Binding<BackgroundExecutor> _backgroundExecutor;

    private Binding<EntitlementService> _entitlementService;

    private Binding<FileUtils> _fileUtils;

    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public UpgradeHelper$$InjectAdapter() {
        // The first key is used for provision and the second for members injection. The true flag
        // marks the binding as a singleton, matching the @Singleton annotation on UpgradeHelper.
        super("pl.welnelix.gdynia.android.persistence.UpgradeHelper", "members/pl.welnelix.gdynia.android.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }
    @Override
    public void attach(Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.SharedPreferencesFactory", UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.welnelix.gdynia.android.entitlement.EntitlementService", UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }
    @Override
    public UpgradeHelper get() {
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }
    @Override
    public void injectMembers(UpgradeHelper arg) {
        // Each value comes from that dependency's own binding, so whether it is shared or fresh
        // depends on how that type is bound.
        arg._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        arg._entitlementService = _entitlementService.get();
        arg._fileUtils = _fileUtils.get();
        arg._backgroundExecutor = _backgroundExecutor.get();
    }
}
