package pl.welnelix.gdynia.android.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HorizontalJustification;
import pl.welnelix.gdynia.android.foliomodel.ScalingBehavior;
import pl.welnelix.gdynia.android.foliomodel.VerticalJustification;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Base renderer that schedules at most one render task at a time through a priority scheduler and
 * shares it among callers while it is in flight.
 */
public abstract class AbstractRenderer {
	private LoadPriority _loadPriority = null;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
	
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}
	
	/**
	 * Synchronously renders the Bitmap.
	 * NOTE: This method should not be called directly by subclasses of AbstractRenderer. 
	 *       It is only called from renderAsync. External callers should call renderAsync. 
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
	
	/**
	 * Call this to use the main render mechanism used within the framework
	 * 
	 * @param callback Add a listener to the returned object or pass it in here, you will get a Bitmap notification
	 * @return the pending or newly scheduled render task
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> callback) {
		// A priority is required before scheduling because the task is submitted with it.
		if (_loadPriority == null) {
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}
		
		ListenableFutureTask<RefCountedBitmap> retValue = null;
		
		// A render already in flight is returned as is; a callback passed here is attached to
		// it as well.
		if (_renderTask != null) {
			// Return previous render task
			retValue = _renderTask;
			if (callback != null) {
				Futures.addCallback(retValue, callback, MoreExecutors.directExecutor());
			}
		} else {
			// Setup new render task
			retValue = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
				@Override
				public RefCountedBitmap call() throws Exception {
					return AbstractRenderer.this.render();
				}
			});
			
			// Clear out the retained reference when rendering is complete
			Futures.addCallback(retValue, new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onFailure(Throwable t) {
					AbstractRenderer.this.clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					AbstractRenderer.this.clearRenderTask();
				}
			}, MoreExecutors.directExecutor());
			
			// Add in callback from caller
			if (callback != null) {
				Futures.addCallback(retValue, callback, MoreExecutors.directExecutor());	
			}
			
			_taskScheduler.schedule(retValue, _loadPriority);
			
			// Remember current render task for subsequent
			// Incoming requests while still in flight
			_renderTask = retValue;
		}
		
		return retValue;
	}
	
	public synchronized void setLoadPriority(LoadPriority loadPriority) {
		if (loadPriority != _loadPriority) {
			if (_renderTask != null) {
				// A pending task is submitted again with the new priority; what the scheduler does
				// with the earlier entry is up to it.
				_taskScheduler.schedule(_renderTask, loadPriority);
			}
			_loadPriority = loadPriority;
		}
	}
	
	public boolean isViewportScalable() {
		return false;
	}
	
	/**
	 * Sets the scaling factors; does nothing by default.
	 * @param xScale
	 * @param yScale
	 */
	public void setScalingFactor(float xScale, float yScale) {
		
	}

	/**
	 * To be used by renderers which are capable of
	 * rendering only partial images/tiles
	 * @param viewport
	 */
	public void setViewport(Rect viewport) {
		// Unsupported by default
	}

	/**
	 * To be used by renderers which are capable of
	 * rendering only partial images/tiles
	 * Implementations should return null by default.
	 */
	public Rect getViewport() {
		return null;
	}
	
	/**
	 * Set the size of this renderable content as specified by the content authoring tools.
	 * This should be a property of the content file itself and needs to be set prior to 
	 * rendering.
	 * 
	 * @param contentDeclaredSize
	 */
	public void setContentDeclaredSize(Dimension contentDeclaredSize) {
		
	}

	/**
	 * Override to provide any special behavior to your renderer
	 * for handling scaling.
	 */
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		// Default to no-op
	}
	
	/**
	 * When disposing of this renderer you MUST call unload.
	 * Note while this is typically synchronous, there are potential
	 * async ramifications in subclasses. If necessary, cancel any async 
	 * machinery in this method
	 */
	public void unload() {
		
	}

	public synchronized void cancel() {
		if (_renderTask != null) {
			// Interrupts a running render; the completion listener then clears the slot too, which
			// is harmless after it is nulled here.
			_renderTask.cancel(true);	
		}
		_renderTask = null;
	}
	
	private synchronized void clearRenderTask() {
		_renderTask = null;
	}
	
	public void setWindowSize(Dimension windowSize)
	{
		// Default no-op for now.
	}
	
	public void setHorizontalJustification(HorizontalJustification horizontalJustification)
	{
		// Default no-op for now.
	}

	public void setVerticalJustification(VerticalJustification verticalJustification)
	{
		// Default no-op for now.
	}

}
