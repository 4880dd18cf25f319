package pl.welnelix.gdynia.android.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.UiUtils;
import pl.welnelix.gdynia.android.utils.concurrent.CalledFromWrongThreadException;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * An implementation of {@link IContent} which is backed by a content {@link Asset},
 * and uses an {@link AbstractRenderer} to convert it to a {@link Bitmap} for display.
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
	public enum ThreadPreference
	{
		/** ThreadPreference.MAIN renders the Bitmap on the main thread */
		MAIN,

		/** ThreadPreference.BACKGROUND renders the Bitmap on a background thread */
		BACKGROUND,
	}

	@Inject
	ThreadUtils _threadUtils;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	BitmapUtils _bitmapUtils;
	@Inject
	FolioViewModel _folioViewModel;
	
	/**
	 * Holds the last viewport passed in by the touch handler; empty rather than null when none was
	 * given, so equals() comparisons stay valid.
	 */
	protected final Rect _currentViewport = new Rect();
	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final LoadPriority.ContentType _contentType;
	protected final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * Fixed at construction from the asset size at the folio anchor scale; later scaling changes
	 * do not update it.
	 */
	private final int _memoryEstimate;
	private ListenableFuture<RefCountedBitmap> _future = null;

	/**
	 * Ownership: the bitmap is held until onDraw adopts it as _canvasBitmap, or until it is
	 * released on replacement or reset. Exactly one reference is released per bitmap.
	 */
	protected RefCountedBitmap _postedBitmap = null;
	protected RefCountedBitmap _canvasBitmap = null;

	protected float _scalingFactor = 1.0f;
	protected float _scalingFactorAdjuster = 1.0f;

	/** indicates the last non-transient factor we have been asked to render at */
	protected float _anchorScalingFactor = 1.0f;

	private boolean _scaleActive = false;
	protected boolean _isBitmapRendered = false;
	protected final Rect _canvasBitmapRect = new Rect();

	private boolean _shouldRenderAsset = false;
	/**
	 * True when no _loadAndUnloadRunnable is pending. A delayed post is skipped while one is still
	 * queued, which coalesces bursts of viewport changes.
	 */
	private boolean _loadRunnableCompleted = true;

	public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory)
	{
		super (context);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject (this);

		// Validation happens after injection, so a failed check still leaves the injected members
		// set. asset.size is dereferenced just below for the memory estimate.
		if (renderer == null)
		{
			throw new IllegalArgumentException ("Renderer is null");
		}
		else if (asset == null)
		{
			throw new IllegalArgumentException ("Asset is null");
		}
		else if (asset.size == null)
		{
			throw new IllegalArgumentException ("Asset size is null");
		}

		_asset = asset;
		_renderer = renderer;
		_contentType = contentType;

		float anchorScalingFactor = 1.0f;

		// only PdfAssets use the folio anchor scale for the estimate
		if (_asset instanceof PdfAsset)
		{
			anchorScalingFactor = _folioViewModel.getCurrentFolioAnchorScale();
		}

		Bitmap.Config config = Bitmap.Config.ARGB_8888;

		// compute using smaller memory footprint Bitmap.Config iff Asset is PdfAsset and display mode is foreground
		if ((_asset instanceof PdfAsset) && contentType == LoadPriority.ContentType.TILE_FOREGROUND)
		{
			config = Bitmap.Config.RGB_565;
		}

		// Estimate example: a 1000x800 PdfAsset at anchor scale 1.5 is sized as 1500x1200 pixels.
		// RGB_565 is expected to need about half the bytes of ARGB_8888.
		_memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes (Math.round (_asset.size.width * anchorScalingFactor), Math.round (_asset.size.height * anchorScalingFactor), config);

		//create lifecycle delegate with overridden callbacks to manage content creation/loading depending on location relative to screen
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
		{
			@Override
			public void onNear (int priority, WindowLocation relativeLocation)
			{
				super.onNear (priority, relativeLocation);

				_renderer.setLoadPriority (new LoadPriority (contentType, IContentLifecycle.LifecycleState.NEAR, priority));
				// Each lifecycle transition first removes any queued delayed load or unload, so a
				// stale runnable cannot undo the state set here.
				_threadUtils.removeUiThreadRunnable (_loadAndUnloadRunnable);
				_shouldRenderAsset = true;
				loadContent (AssetView.ThreadPreference.BACKGROUND);
			}

			@Override
			public void onFar (int priority, WindowLocation relativeLocation)
			{
				super.onFar (priority, relativeLocation);

				// Background content stays rendered while FAR, so that it is ready on immediate
				// screen entry. All other content types are unloaded.
				switch (contentType)
				{
				case OVERLAY_BACKGROUND:
				case TILE_BACKGROUND:
					_renderer.setLoadPriority (new LoadPriority (contentType, IContentLifecycle.LifecycleState.FAR, priority));
					_threadUtils.removeUiThreadRunnable (_loadAndUnloadRunnable);
					_shouldRenderAsset = true;
					loadContent (AssetView.ThreadPreference.BACKGROUND);
					break;
				default:
					_threadUtils.removeUiThreadRunnable (_loadAndUnloadRunnable);
					_shouldRenderAsset = false;
					unloadInternal();
					break;
				}
			}

			@Override
			public void onInView()
			{
				super.onInView();

				_renderer.setLoadPriority (new LoadPriority (contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
				_threadUtils.removeUiThreadRunnable (_loadAndUnloadRunnable);
				_shouldRenderAsset = true;
				loadContent (AssetView.ThreadPreference.BACKGROUND);
			}

			@Override
			public void onOutside()
			{
				super.onOutside();

				_threadUtils.removeUiThreadRunnable (_loadAndUnloadRunnable);
				_shouldRenderAsset = false;
				unloadInternal();
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();

				_threadUtils.removeUiThreadRunnable (_loadAndUnloadRunnable);
				_shouldRenderAsset = false;
				unloadInternal();
			}
		};

		// Visibility stays blocked until the first bitmap reaches ReadyState.FULL through
		// setReadyState.
		_lifecycleDelegate.addVisibilityBlocker (this);
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public void onImmediateScreenEnter()
	{
		// Foreground and viewport content types do nothing here; they load only through lifecycle
		// callbacks.
		switch (_contentType)
		{
		// background content is rendered immediately on the main thread
		case OVERLAY_BACKGROUND:
		case TILE_BACKGROUND:
			loadContent (ThreadPreference.MAIN);
			break;
		}

	}

	@Override
	public void onImmediateScreenExit() {}

	// Delay before re-rendering, in an attempt to prevent re-rendering on rapid-fire location changed events
	private static final long DELAY_BEFORE_RENDER_MS = 500;
	
	/**
	 * Runs on the UI thread. It decides between loading and unloading from _shouldRenderAsset at
	 * run time rather than at post time.
	 */
	private final Runnable _loadAndUnloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try 
			{
				if (_shouldRenderAsset)
				{
					loadContent (ThreadPreference.BACKGROUND);
				}
				else
				{
					// clean up previous viewport if applicable
					cancelAndReset();
				}
			} 
			finally
			{
				// reset loadRunnableCompleted flag
				_loadRunnableCompleted = true;
			}
		}
	};

	/**
	 * Method used to post the load to the UI thread to avoid concurrency issues
	 * @param immediate - set to true if Bitmap should be drawn immediately, false to enforce delay
	 * before load (in case we get rapid fire location changed events)
	 */
	private void postLoadContent (boolean immediate)
	{
		// _future, _isBitmapRendered and _loadRunnableCompleted are used only on the main thread
		// without locking, hence the hard check.
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException ("Must call on main thread. Variables not protected");
		}

		// The immediate path cancels any in-flight render and posts even if a runnable is already
		// queued. The delayed path posts only when none is pending.
		if (immediate)
		{
			_isBitmapRendered = false;
			_loadRunnableCompleted = false;

			if (_future != null)
			{
				_future.cancel (true);
			}

			// post to main thread with 0 delay
			_threadUtils.postOnUiThread (_loadAndUnloadRunnable, 0, true);
		}
		else if (_loadRunnableCompleted)
		{
			_loadRunnableCompleted = false;
			_isBitmapRendered = false;

			// post to main thread with delay
			_threadUtils.postOnUiThread (_loadAndUnloadRunnable, DELAY_BEFORE_RENDER_MS, true);
		}
	}

	/**
	 * Method used to load the content, with thread preference option
	 * @param thread the preferred thread to load content in
	 */
	private void loadContent (final ThreadPreference thread)
	{
		// if no bitmap has been rendered yet, and the renderer is not scalable or we are away from the anchor scaling factor,
		// invoke renderer
		if (!_isBitmapRendered &&
			(!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor)
		)
		{
			if (thread == ThreadPreference.MAIN)
			{
				DpsLog.v (DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), AssetView.this.hashCode());

				// cancel any pending asynchronous render
				if (_future != null)
				{
					_future.cancel (true);
				}

				try
				{
					DpsLog.d (DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass().getSimpleName(), AssetView.this.hashCode(), _contentType, _asset.uri);
					postBitmap (_renderer.render());
				}
				catch (InterruptedException e)
				{
					DpsLog.e (DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
					cancelAndReset();
				}
				catch (ExecutionException e)
				{
					DpsLog.e (DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
					cancelAndReset();
				}
				catch (OutOfMemoryError error)
				{
					DpsLog.w (DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
					cancelAndReset();
					_memoryManager.onOutOfMemory (_asset, _lifecycleDelegate.getLifecycleState());
				}
			}
			else
			{
				DpsLog.v (DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), AssetView.this.hashCode(), _asset.uri);
				// Only one async render runs at a time, and none starts while OUTSIDE. A request
				// made while a render is in flight is dropped rather than queued.
				if (((_future == null) || _future.isDone()) && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE)
				{
					_future = _renderer.renderAsync (new FutureCallback<RefCountedBitmap>()
					{
						@Override
						public void onSuccess (RefCountedBitmap result)
						{
							postBitmap (result);
						}

						@Override
						public void onFailure (Throwable t)
						{
							// OutOfMemoryError is passed to the memory manager. A
							// CancellationException is expected after cancel(true) and is not
							// logged.
							if (t instanceof OutOfMemoryError)
							{
								DpsLog.w (DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
								_memoryManager.onOutOfMemory (_asset, _lifecycleDelegate.getLifecycleState());
							}
							else if (!(t instanceof CancellationException))
							{
								DpsLog.w (DpsLogCategory.FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}

	@Override
	public int getMemoryEstimate (IContentLifecycle.LifecycleState state)
	{
		int result = 0;

		// Example: viewport content that is NEAR reports 0. Background content reports the full
		// estimate in IN_VIEW, NEAR and FAR, and foreground content only in IN_VIEW and NEAR.
		switch (state)
		{
		// For an IN_VIEW lifecycle state, we return the memory estimate, since this asset will be drawn.
		case IN_VIEW:
			result = _memoryEstimate;
			break;

		case NEAR:
			switch (_contentType)
			{
			// viewport content does not count
			case OVERLAY_VIEWPORT:
			case TILE_VIEWPORT:
				break;
			// others do count
			default:
				result = _memoryEstimate;
			}
			break;
		case FAR:
			switch (_contentType)
			{
			// background content does count
			case OVERLAY_BACKGROUND:
			case TILE_BACKGROUND:
				result = _memoryEstimate;
				break;
			// foreground content does not count
			default:
			}
			break;
		case EXIT_FAR:
		case OUTSIDE:
			break;
		// Any newly added LifecycleState must be handled here explicitly, or this throws.
		default:
			throw new IllegalArgumentException ("Unhandled state: " + state);
		}
		return result;
	}

	@Override
	public void setScalingFactor (float anchorScalingFactor, float scalingFactor, Rect viewport, boolean isAnchor)
	{
		//adjust incoming scaling factors by the scaling factor adjuster
		final float adjustedScalingFactor = scalingFactor * _scalingFactorAdjuster;
		_anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
		_scaleActive = !isAnchor;

		if (_renderer.isViewportScalable())
		{
			// Only scalable renderers reject non-positive factors. The non-scalable branch stores
			// the value unchecked.
			if (adjustedScalingFactor <= 0.0f)
			{
				throw new IllegalArgumentException ("Scaling factor must be greater than 0");
			}
			else if (adjustedScalingFactor != _scalingFactor)
			{
				_scalingFactor = adjustedScalingFactor;
				_renderer.setScalingFactor (_anchorScalingFactor, _scalingFactor);
			}

			if (!_currentViewport.equals (viewport))
			{
				if (viewport != null)
				{
					_currentViewport.set (viewport);
				}
				else
				{
					_currentViewport.setEmpty();
				}

				// set up the renderers viewport to match the widgets viewport
				_renderer.setViewport (viewport);
			}

			// when the anchor is reached, reset our view
			if (isAnchor)
			{
				// When an anchor is reached, the old bitmap is dropped before deciding whether to
				// re-render at the new scale.
				cancelAndReset();

				// if we have returned to the anchor scale factor, block visibility until content is ready.
				if (_scalingFactor == _anchorScalingFactor)
				{
					_lifecycleDelegate.addVisibilityBlocker (this);
				}
				else
				{
					// if this view is both in view bounds and in view lifecycle, post load content to UI queue.
					if (isRelativeRectInViewBounds (viewport) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
					{
						postLoadContent (true);
					}
				}
			}
		}
		else
		{
			_scalingFactor = adjustedScalingFactor;
			// A non-scalable renderer is always rendered at the anchor factor, whatever the
			// current zoom is.
			_renderer.setScalingFactor (_anchorScalingFactor, _anchorScalingFactor);
		}
	}

	/**
	 * Method called when viewport is changed due to (scrolling or anchor) touch event
	 */
	@Override
	public void setViewportWhenScaled (Rect viewport, boolean isAnchor)
	{
		// if viewport is not scalable, avoid worker thread creation entirely
		if (_renderer.isViewportScalable())
		{
			// if the viewports do not match, we need to render the newly viewed area
			if (!_currentViewport.equals (viewport) || !isAnchor)
			{
				if (viewport != null)
				{
					_currentViewport.set (viewport);
				}
				else
				{
					_currentViewport.setEmpty();
				}

				// if we have finished the last rendering job posted, post a load, passing isAnchor state
				if (_future == null || _future.isDone())
				{
					//update the renderer's viewport every time to allow for accurate viewport comparisons within queued render tasks
					_renderer.setViewport (viewport);
										
					// fire new render job
					if (!_scaleActive &&
						_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW &&
						isRelativeRectInViewBounds (viewport)
					)
					{
						// A non-anchor move renders immediately, and an anchor move renders after
						// DELAY_BEFORE_RENDER_MS.
						postLoadContent (!isAnchor);
					}
					else
					{
						// cancel and reset if zooming is still active, or the view is not in view or out of bounds
						cancelAndReset();
					}
				}
			}
		}
	}

	private void postBitmap(final RefCountedBitmap bitmap)
	{
		// Render callbacks may arrive on a worker thread. All state below is touched only on the
		// main thread.
		if (!_threadUtils.isMainThread())
		{
			// re-post in case this was posted from a background thread
			_threadUtils.postOnUiThread (new Runnable()
			{
				@Override
				public void run()
				{
					postBitmap (bitmap);
				}
			}, 0, false);
		}
		else
		{
			DpsLog.v (DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), AssetView.this.hashCode());

			_isBitmapRendered = true;

			// Clearing _future lets the next loadContent start a new async render.
			_future = null;

			// if called with same bitmap, just set readyState... onDraw will notice update.
			if (_postedBitmap == bitmap)
			{
				setReadyState (IContentLifecycle.ReadyState.FULL);
			}
			// else posted from async rendered, may have new viewport, or be assigning first posted bitmap
			else if (bitmap != null)
			{
				if (_postedBitmap != null)
				{
					// release old posted bitmap before assigning reference to new.
					_postedBitmap.release();
					_postedBitmap = null;
				}

				// assign new posted bitmap reference
				_postedBitmap = bitmap;

				setReadyState (IContentLifecycle.ReadyState.FULL);

				// only invalidate when we have a bitmap to draw.
				UiUtils.postInvalidateWithCompatibility (this);

				// whether the renderer and this view lack a non-empty viewport
				final boolean viewportAssociatedWithAsset = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
				final boolean viewportAssociatedWithAssetView = _currentViewport == null || _currentViewport.isEmpty();

				/*
				 *  correct for approximations or changes made by renderer or asset generator,
				 *  such that for partial-width / height tiles, the viewport is correctly constrained.
				 */
				if (_renderer.isViewportScalable() && !viewportAssociatedWithAsset && !viewportAssociatedWithAssetView)
				{
					final Rect postedViewport = bitmap.getViewport();
					/*
					 * if viewport mismatch between the one applied to our bitmap, and the one we were
					 * passed by the touch handler, then we need to re-render in the area we are viewing
					 */
					if (!equalRectWithinThreshold (_currentViewport, postedViewport))
					{
						// update the renderer's viewport
						_renderer.setViewport (_currentViewport);

						// fire a delayed rendering job to correct the viewport
						postLoadContent (false);
					}
				}
			}
		}
	}

	protected boolean isRelativeRectInViewBounds (Rect viewport)
	{
		boolean result = false;

		if (viewport != null && !viewport.isEmpty())
		{
			// if non-empty viewport passed, check bounds based on 0,0
			if ((viewport.right > 0) && (viewport.bottom > 0) && (viewport.left < getWidth()) && (viewport.top < getHeight()))
			{
				result = true;
			}
		}

		return result;
	}

	private void cancelAndReset()
	{
		_isBitmapRendered = false;
		setReadyState (IContentLifecycle.ReadyState.NONE);

		if (_future != null)
		{
			_future.cancel (true);
			_future = null;
		}
		// The renderer is cancelled as well as the future, so render work started outside _future
		// is also stopped.
		_renderer.cancel();

		if (_postedBitmap != null)
		{
			_postedBitmap.release();
			_postedBitmap = null;
		}

		if (_canvasBitmap != null)
		{
			_canvasBitmap.release();
			_canvasBitmap = null;

			// set background to alpha 0 so future draw is blank.
			setBackgroundColor (0);

			// toggle visibility to force a redraw
			if (getVisibility() == View.VISIBLE)
			{
				setVisibility (View.INVISIBLE);
				setVisibility (View.VISIBLE);
			}
		}
	}

	private void unloadInternal()
	{
		cancelAndReset();

		// unload runs after cancel, so no render is left running against unloaded renderer state.
		_renderer.unload();
	}

	/**
	 * Method to set the readyState on the lifecycle delegate
	 * @param state the new ready state; anything other than FULL blocks visibility
	 */
	private void setReadyState (IContentLifecycle.ReadyState state)
	{
		_lifecycleDelegate.setReadyState (state);
	
		if (state == IContentLifecycle.ReadyState.FULL)
		{
			_lifecycleDelegate.removeVisibilityBlocker (this);
		}
		else
		{
			_lifecycleDelegate.addVisibilityBlocker (this);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " - " + _asset.uri;
	}

	private boolean equalRectWithinThreshold (final Rect r1, final Rect r2)
	{
		// allow for slight variation between requested and applied viewport
		int thresh = 3;

		// Each difference must be strictly below 3 pixels, and width and height are compared
		// instead of right and bottom.
		return (Math.abs (r1.left - r2.left) < thresh &&
			  Math.abs (r1.top - r2.top) < thresh &&
			  Math.abs (r1.width() - r2.width()) < thresh &&
			  Math.abs (r1.height() - r2.height()) < thresh);
	}

	/**
	 * onDraw should handle both bitmaps with viewports AND those without for assets that are not ScalableContent,
	 * and do not provide their own viewport.
	 */
	@Override
	public void onDraw (Canvas canvas)
	{
		if (_postedBitmap != null)
		{
			// The bitmap is swapped during draw so that the posted bitmap is adopted only when a
			// frame actually renders; the previous canvas bitmap is released first.
			if (_canvasBitmap != null)
			{
				_canvasBitmap.release();
				_canvasBitmap = null;
			}

			// did we post a new bitmap we want to set our current reference to?
			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		// if we have no bitmap, draw nothing to canvas
		if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
		{
			canvas.drawColor (0);
			DpsLog.v (DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
		}
		else if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null)
		{
			// only draw the bitmap if it was rendered at the current scaling factor
			if (_canvasBitmap.getScalingFactor() == _scalingFactor)
			{
				canvas.drawBitmap (_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
				DpsLog.v (DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
			}
			else
			{
				canvas.drawColor (0);
				DpsLog.v (DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
			}
		}
		else
		{
			// Unscaled content is stretched to fill the whole view.
			final int viewW = getWidth();
			final int viewH = getHeight();

			_canvasBitmapRect.set (0, 0, viewW, viewH);
			canvas.drawBitmap (_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
			DpsLog.v (DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
		}
	}
}
