/*
 * Builds the on-screen view for a folio overlay model, picking a view class by the model's
 * concrete type and handing each view the injected services it needs. contentForOverlay is the
 * entry point. Image overlays get a full view, wrapped in a crossfade when a thumbnail or PDF
 * viewport exists. Hyperlink overlays are turned into a synthetic button model and rendered
 * through the button path, and multi-state views receive this factory, which also offers
 * createStateView for single states. The factory is a singleton whose only fields are injected
 * services, and it also supplies the remote layout and builder for audio notifications.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.RendererFactory;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.foliomodel.ButtonOverlay;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HyperlinkOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImagePanOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageSequenceOverlay;
import pl.welnelix.gdynia.android.foliomodel.MultiStateOverlay;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OpenLinkAction;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.foliomodel.ScrollableFrameOverlay;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.foliomodel.WebviewOverlay;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.model.VideoOverlayViewModel;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.pdf.PdfManager;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.MediaUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * The injected fields are package-private because the injection adapter in the same package
 * assigns them directly; making them private would break that adapter.
 */
@Singleton
public class OverlayFactory 
{
	// Injected
	@Inject RendererFactory _rendererFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;
    @Inject InstantViewingUtils _instantViewingUtils;

	
    /**
     * Returns null for any overlay type not matched below, so callers must handle a missing view.
     * The tests run in order and the first match wins, so if one model class extends another, the
     * earlier test decides which view is built.
     */
    public IOverlayView contentForOverlay( Context context, Article article, Overlay overlay, IOverlayDataStore overlaySettings, 
    		Orientation orientation ) 
    {
    	IOverlayView view;
    	
		if(overlay instanceof ImageOverlay)
			view = contentForImageOverlay( context, article, (ImageOverlay)overlay, orientation );
		else if(overlay instanceof HyperlinkOverlay)
			view = contentForHyperlinkOverlay( context, article, (HyperlinkOverlay)overlay, overlaySettings, orientation );
		else if(overlay instanceof MultiStateOverlay)
			view = contentForContainerOverlay( context, article, (MultiStateOverlay)overlay, overlaySettings, orientation );
		else if(overlay instanceof ButtonOverlay)
			view = contentForButtonOverlay( context, article, (ButtonOverlay)overlay, overlaySettings, orientation );
		else if(overlay instanceof WebviewOverlay)
			view = new WebOverlayView( context, article, (WebviewOverlay)overlay, overlaySettings, _activityLifecycleService, _signalFactory );
		else if(overlay instanceof VideoOverlay)
			view = new VideoOverlayView( context, article, (VideoOverlayViewModel)_folioViewModel.getOverlay( overlay, article ), 
														orientation, _bindingService, _activityLifecycleService, _signalFactory );
		else if(overlay instanceof ScrollableFrameOverlay)
			view = new ScrollableFrameOverlayView( context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory );
		else if(overlay instanceof ImageSequenceOverlay)
			view = new ImageSequenceOverlayView( article, (ImageSequenceOverlay)overlay, context, orientation, 
					_bitmapUtils, _activityLifecycleService );
		else if(overlay instanceof ImagePanOverlay)
			view = new ImagePanOverlayView( context, article, (ImagePanOverlay)overlay, orientation, _signalFactory );
		else if(overlay instanceof AudioOverlay) {
			view = new AudioOverlayView( context, article, (AudioOverlay)overlay, orientation, _bindingService, _executor, 
					_activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _instantViewingUtils, _bitmapFactory, 
					_bitmapUtils, _signalFactory );
		}
		else
			view = null;
    	
    	return view;
    }
    
    
    /**
     * Returns null with a logged warning when the overlay has no asset for the orientation.
     * Otherwise it returns either the full view alone or a crossfade container holding the
     * thumbnail, full and viewport views.
     */
    private IOverlayView contentForImageOverlay( Context context, Article article, ImageOverlay overlay, Orientation orientation ) 
    {
    	// Pick the assets for the orientation
    	Asset asset;
    	Asset thumbAsset;
    	// Any orientation other than PORTRAIT takes the landscape asset and thumbnail.
    	if(orientation==Orientation.PORTRAIT) {
    		asset = overlay.portraitAsset;
    		thumbAsset = overlay.portraitPdfThumbnail;
    	}
    	else
    	{
    		asset = overlay.landscapeAsset;
    		thumbAsset = overlay.landscapePdfThumbnail;
    	}
    	
    	IOverlayView renderingView;
        if(asset==null)
        {
            DpsLog.w( DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation );
            renderingView = null;
        }
        else
        {
	    	// Create the views
	    	boolean isPdf = asset instanceof PdfAsset;
	    	
	    	ImageOverlayView overlayThumb = null;
	    	// The thumbnail view is made only when a PDF thumbnail asset exists and loads at
	    	// OVERLAY_BACKGROUND priority. For a PDF it renders the thumbnail asset itself. For a
	    	// raster asset it renders the main asset while carrying the thumbnail asset as its
	    	// model. Its last argument is true only for non-PDF assets.
	    	if(thumbAsset!=null)
	    		overlayThumb = new ImageOverlayView( context, article, overlay, thumbAsset, orientation,
	    				isPdf ? 
	    						_rendererFactory.rendererForAsset( article, thumbAsset ) 
	    						: _rendererFactory.rendererForAsset( article, asset ), 
	    				LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isPdf ); 
	    	
	    	// A PDF is rendered through the PDF renderer with the flags true and false, while the
	    	// viewport view below uses true and true. Raster assets use the generic renderer for
	    	// the asset.
	    	ImageOverlayView overlay_full = new ImageOverlayView( context, article, overlay, asset, orientation, 
	    			isPdf ? 
	    					_rendererFactory.rendererForPdfAsset( article, (PdfAsset)asset, true, false ) 
	    					: _rendererFactory.rendererForAsset( article, asset ),
	    					LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdf );
	    	
	    	ImageOverlayView overlay_viewport = null;
	    	// Only PDF assets get a third, viewport view, loaded at OVERLAY_VIEWPORT priority; its
	    	// last argument is always false because isPdf is true inside this branch.
	    	if(isPdf) {
	    		overlay_viewport = new ImageOverlayView( context, article, overlay, asset, orientation, 
	    				_rendererFactory.rendererForPdfAsset( article, (PdfAsset)asset, true, true ),  
	    				LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isPdf );
	    	}
	    	
	    	// Wrap the views in a crossfade container when there is a thumbnail or viewport view.
	    	if( overlay_viewport!=null || overlayThumb!=null )
	    	{
		    	// Examples: a raster asset with a thumbnail gives crossfade(thumb, full, null); a
		    	// raster asset without a thumbnail skips this branch and returns the full view
		    	// alone; a PDF always lands here because its viewport view exists, with or without
		    	// a thumbnail.
		    	renderingView = new CrossfadeOverlayView( context, LoadPriority.ContentType.OVERLAY, 
		    			overlayThumb, overlay_full, overlay_viewport, _signalFactory, article, overlay, -1 ); 
	    	}
	    	else
	    		renderingView = overlay_full;
	    	
	    	// The automation description is set on the outermost view, so for a crossfade it sits
	    	// on the container and not on the inner full view.
	    	if(overlay.contentDescriptionForAutomation!=null)
	    		renderingView.getView().setContentDescription( overlay.contentDescriptionForAutomation );
        }

        return renderingView;
    }
    
    
    /**
     * Returns null when the hyperlink has no bounds for the orientation. Otherwise it builds a
     * ButtonOverlay with the same id and both bounds, gives it a click binding that opens the
     * hyperlink's URI, and renders it through contentForButtonOverlay.
     */
    private ButtonOverlayView contentForHyperlinkOverlay( Context context, Article article, HyperlinkOverlay overlay, 
    													  IOverlayDataStore overlaySettings, Orientation orientation ) 
    {

    	Rect rect;
    	if(orientation==Orientation.PORTRAIT)
    		rect = overlay.portraitBounds;
    	else
    		rect = overlay.landscapeBounds;
    	
    	ButtonOverlayView buttonView;
		if(rect==null)
			buttonView = null;
		else
		{   
			ButtonOverlay button = new ButtonOverlay( overlay.id );
            button.portraitBounds = overlay.portraitBounds;
            button.landscapeBounds = overlay.landscapeBounds;
            button.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
            
			OnEventOverlayBinding binding = new OnEventOverlayBinding( OnEventOverlayBinding.Type.CLICK );
			// The navigation-confirmation and open-in-application flags pass from the hyperlink to
			// the link action unchanged.
			binding.action = new OpenLinkAction( overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication );
			button.bindings.add( binding );
			
			// State images are sized from the current orientation's bounds only, yet assigned to
			// both portrait and landscape slots. For example, portrait bounds 200 wide and 80 high
			// give a 200 by 80 raster for both orientations.
			if(overlay.upStateAssetUri!=null)
				button.portraitNormalAsset = button.landscapeNormalAsset = new RasterAsset( overlay.upStateAssetUri, new Dimension( rect.width(), rect.height() ) );
			
			if(overlay.downStateAssetUri!=null)
				button.portraitDownAsset = button.landscapeDownAsset = new RasterAsset( overlay.downStateAssetUri, new Dimension( rect.width(), rect.height() ) );
		
			buttonView = contentForButtonOverlay( context, article, button, overlaySettings, orientation );
			// The button view's own tracking is switched off for buttons made from hyperlinks.
			buttonView.getTracker().setOwnTrackingEnabled( false );
		}

		return buttonView;
    }


	/**
	 * Creates a ButtonView instance for the specified overlay.
	 * @param article Article the overlay belongs to.
	 * @param overlay Overlay model object.
	 * @param overlaySettings Stored overlay settings
	 * @param context Activity context.
	 * @param orientation Portrait or landscape mode.
	 * @return The button view.
	 */
	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, 
			IOverlayDataStore overlaySettings, Orientation orientation) {
		return new ButtonOverlayView(article, overlay, overlaySettings, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}


	/**
	 * Creates a MultiStateView instance for the specified overlay.
	 * @param article Article the overlay belongs to.
	 * @param overlay Overlay model object.
	 * @param overlaySettings Stored overlay settings
	 * @param context Activity context.
	 * @param orientation Portrait or landscape mode.
	 * @return The container view.
	 */
	private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, 
			IOverlayDataStore overlaySettings, Orientation orientation) {
		// Passing this gives the multi-state view access to the factory, including
		// createStateView. A new PlaySlideshowTaskFactory is created for each view instead of
		// being shared.
		return new MultiStateOverlayView( article, overlay, overlaySettings, context, orientation, this, _activityLifecycleService, 
				new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService );
	}
    

    /**
     * Builds the view for a single state of a multi-state overlay, reusing the caller's tracker
     * and passing this factory on as well.
     */
    StateView createStateView( Context context, Article article, MultiStateOverlay.State stateObj, 
    		IOverlayDataStore overlaySettings, Orientation orientation, OverlayTracker tracker )
    {
    	StateView state = new StateView(
				context, article, stateObj, overlaySettings, orientation, 
    			this, _folioViewUtils, _threadUtils, tracker, _signalFactory );
    	return state;
    }
    
    
    RemoteViews getViewForAudioNotification()
	{
	    // RemoteViews names its layout by package and resource id, so the package is taken from
	    // the application context rather than from a caller-supplied context.
	    String pkg = MainApplication.getAppContext().getPackageName();
	    return new RemoteViews( pkg, R.layout.audio_notification );
	}
    
    
	NotificationCompat.Builder getBuilderForAudioNotification( Context context )
	{
	    // A fresh builder is returned on each call, so callers configure it independently.
	    return new NotificationCompat.Builder( context );
	}
	
}
