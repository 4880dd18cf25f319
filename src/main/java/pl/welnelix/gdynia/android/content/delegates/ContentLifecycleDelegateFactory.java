/*
 * Injectable singleton that builds the two concrete lifecycle delegates, passing its arguments
 * unchanged to their package-private constructors. Because of that access level, code outside this
 * package can obtain the delegates only through this factory.
 */
package pl.welnelix.gdynia.android.content.delegates;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.content.HtmlAssetView;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;

@Singleton
public class ContentLifecycleDelegateFactory
{

	@Inject
	public ContentLifecycleDelegateFactory()
	{
	}

	/**
	 * Returns a new delegate on every call; the factory itself keeps no state.
	 */
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(final HtmlAssetView htmlAssetView, final LoadPriority.ContentType contentType, final SignalFactory signalFactory)
	{
		return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
	}

	/**
	 * autoStart and autoStartDelay reach both the overlay base class and the delegate's own
	 * fields.
	 */
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean autoStart, final int autoStartDelay, final Executor executor, final ActivityLifecycleService activityLifecycleService, final SignalFactory signalFactory)
	{
		return new WebOverlayLifecycleDelegate(webOverlayView, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}
}
