/*
 * Supplies Dagger's runtime with the field-injection steps for ArticleViewController. The
 * constructor registers a members-only binding; attach must run first and resolves each of the
 * seven dependencies by fully qualified type name through the Linker. getDependencies then reports
 * those bindings so the graph can link and validate them. injectMembers finally copies each
 * resolved value into the matching field of the target.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;
import pl.welnelix.gdynia.android.utils.factories.ViewFactory;

/**
 * Dagger members injector for pl.welnelix.gdynia.android.folioview.controller.ArticleViewController.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController>  {
	private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ArticleCacheUtilities> _articleCacheUtilities;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

	public ArticleViewController$$InjectAdapter() {
		// The null provide key means this binding can only inject into an existing
		// ArticleViewController and never constructs one; false marks it as not a singleton.
		super(null, "members/pl.welnelix.gdynia.android.folioview.controller.ArticleViewController", false,
				ArticleViewController.class);
	}

	@Override
	public void attach(Linker linker) {
        // Each key string must equal the qualified type name of the field it fills, or the Linker
        // resolves the wrong binding or none; the second argument names ArticleViewController as
        // the requester.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory", ArticleViewController.class);
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.ViewFactory", ArticleViewController.class);
        _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", ArticleViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", ArticleViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pl.welnelix.gdynia.android.content.MemoryManager", ArticleViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.NavigationController", ArticleViewController.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into the members-injection set and none into getBindings, because
        // none of them is a constructor argument.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_articleCacheUtilities);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_navController);
	}

	@Override
	public void injectMembers(ArticleViewController object) {
        // Assignment is direct, so the target fields must stay visible within this package; each
        // get() returns whatever the linked binding supplies.
        object._controllerFactory = _controllerFactory.get();
        object._viewFactory = _viewFactory.get();
        object._articleCacheUtilities = _articleCacheUtilities.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._memoryManager = _memoryManager.get();
        object._navController = _navController.get();
	}
}
