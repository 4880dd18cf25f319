/*
 * Singleton factory that creates the folio view controllers, so callers need not hold the services
 * some of those controllers require. Article, content and folio controllers are built from the
 * caller's arguments alone. The back-stack manager receives the injected signal factory and view
 * utilities, and the HUD controller receives the settings service. The injected fields are filled
 * after construction, so an instance created with new directly leaves them null.
 */
package pl.welnelix.gdynia.android.folioview.controller;

import android.app.Activity;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.signal.SignalFactory;

@Singleton
public class ViewControllerFactory
{
	@Inject
	SettingsService _settingsService;

	@Inject
	SignalFactory	_signalFactory;

	@Inject
	FolioViewUtils	_folioViewUtils;

	@Inject
	public ViewControllerFactory()
	{
	}

	public ArticleViewController createArticleController(Article model, int position, Context context, int index, boolean dualPageMode,
														 float additionalRotationY, Dimension toolbarSize)
	{
		return new ArticleViewController(model, position, context, index, dualPageMode, additionalRotationY, toolbarSize);
	}

	public ArticleContentViewController createArticleContentController(Article model, ArticleDescriptor pageCounterDescriptor, Context context,
																	   int index, boolean dualPageMode, float additionalMarginSmaller,
																	   Dimension toolbarSize)
	{
		return new ArticleContentViewController(model, pageCounterDescriptor, context, index, dualPageMode, additionalMarginSmaller, toolbarSize);
	}

	public FolioViewController createFolioController(Folio model, Context context)
	{
		return new FolioViewController(model, context);
	}

	public FolioBackStackManager createBackStackManager(Folio folioModel)
	{
		return new FolioBackStackManager(folioModel, _signalFactory, _folioViewUtils);
	}

	public HudViewController createHudViewController(Activity context, Folio model)
	{
		final HudViewController controller = new HudViewController(context, _settingsService);
		// The HUD is bound to the folio before it is returned, so callers get a controller already
		// set up for that model.
		controller.initWithFolio(model);
		return controller;
	}
}
