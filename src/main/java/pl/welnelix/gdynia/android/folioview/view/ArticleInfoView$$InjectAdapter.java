/*
 * Fills the two injected fields of ArticleInfoView through Dagger. attach looks up the executor
 * binding and the alert-helper binding in the Linker by their key strings. getDependencies reports
 * both as members-injection dependencies. injectMembers then copies each binding's current value
 * into the view, so attach must have run first.
 */
package pl.welnelix.gdynia.android.folioview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import pl.welnelix.gdynia.android.utils.AlertUtils;

public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView>
        implements MembersInjector<ArticleInfoView> {
    private Binding<ScheduledExecutorService> _executor;
    private Binding<AlertUtils> _alertUtils;

    public ArticleInfoView$$InjectAdapter() {
        // Passes no provide key and only the members key, so this binding can fill the fields of
        // an existing ArticleInfoView but cannot create one.
        super(null, "members/pl.welnelix.gdynia.android.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
    }

    @Override
    public void attach(Linker linker) {
        _executor = (Binding<ScheduledExecutorService>) linker.requestBinding(
                "java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding(
                "pl.welnelix.gdynia.android.utils.AlertUtils", ArticleInfoView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_alertUtils);
    }

    @Override
    public void injectMembers(ArticleInfoView object) {
        object._executor = _executor.get();
        object._alertUtils = _alertUtils.get();
    }
}
