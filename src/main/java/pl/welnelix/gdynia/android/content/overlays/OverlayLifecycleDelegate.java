/*
 * Extends the content lifecycle with optional auto-start for overlays and with registration in an
 * overlay binding service. The overlay is registered when it is near, far or in view, and on
 * exiting far it is unregistered and the activity-paused handler is detached. Auto-start calls
 * onAutoStart once the overlay is in view, focused and unblocked, through a DelayedStarter that
 * runs directly or on the executor, possibly after a wait. Moving near or far, unfocusing, a
 * FolioActivity pausing, or a manual start cancels a pending starter. Subclasses override
 * onAutoStart to do the actual start.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.app.Activity;

import java.util.concurrent.Executor;

import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.content.overlays.binding.OverlayBindingActionService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
	private boolean							_autoStart;
	private int								_autoStartDelay;
	/**
	 * Non-null while a start is pending or after it has fired; autoStart schedules nothing while
	 * it is set, so the overlay auto-starts at most once until resetAutoStart clears it.
	 */
	private DelayedStarter					_starter;
	private Executor						_executor;
	private OverlayBindingActionService     _bindingService;
    private final Signal.Handler<Activity>  _activityPausedHandler;
    private final ActivityLifecycleService  _activityLifecycleService;
	
	/**
	 * Runs on the executor or on the caller's thread. It waits on its own monitor so that cancel
	 * can wake it early through notifyAll.
	 */
	private class DelayedStarter implements Runnable
	{
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		private int _delay;
		
		public DelayedStarter( int delay )
		{
			_delay = delay;
		}
		
		@Override
		public synchronized void run()
		{
			// A zero delay skips the wait, and an interrupt just ends the wait early and falls
			// through to the checks. The checks repeat canAutoStart after the wait because focus,
			// state or blockers may have changed meanwhile.
			if(_delay>0)
				try {
					wait( _delay );
				} catch (InterruptedException e) {};
				
			// Don't start if we have already been canceled.
			if(!_canceled 
				&& _state==IContentLifecycle.LifecycleState.IN_VIEW 
				&& _isFocused
				&& _visibilityBlockers.isEmpty()) 
			{
				// run holds the monitor from here through onAutoStart, so a concurrent cancel
				// blocks until the start finishes and then returns false.
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		/** @return true if the overlay has *not* started and was successfully canceled. */
		public synchronized boolean cancel()
		{
			// Returns false once onAutoStart has run, so cancelAutoStart keeps the finished
			// starter and autoStart will not start again; resetAutoStart clears it either way.
			_canceled = true;
			notifyAll();
			return !_hasStarted;
		}
	}
	
	
	public OverlayLifecycleDelegate( IOverlayView content, 
	        OverlayBindingActionService bindingService, boolean autoStart, 
        	int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService,
        	SignalFactory signalFactory ) 
	{
		super( content, LoadPriority.ContentType.OVERLAY, signalFactory );
		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		// Without an ActivityLifecycleService no paused handler is registered, so a paused
		// activity does not cancel auto-start.
		if(activityLifecycleService!=null) {
		    _activityLifecycleService = activityLifecycleService;
		    _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override public void onDispatch( Activity activity ) {
                    if(activity instanceof FolioActivity)
                        cancelAutoStart();
                }
            };
            // The handler stays registered until onExitFar removes it.
            activityLifecycleService.getActivityPausedSignal().add( _activityPausedHandler );
		}else {
		    _activityLifecycleService = null;
		    _activityPausedHandler = null;
		}
	}
	
	
	public OverlayLifecycleDelegate( IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, 
	        ActivityLifecycleService activityLifecycleService,  SignalFactory signalFactory )
	{
	    this( content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory );
	}
	
	
	public OverlayLifecycleDelegate( IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory )
	{
	    // autoStart is false in this form, so the null executor is never used.
	    this( content, bindingService, false, 0, null, null, signalFactory );
	}
	

	@Override
	public void onInView()
	{
		// The overlay is registered before the superclass handles the transition. autoStart
		// follows super.onInView and starts only when _state is IN_VIEW.
		registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	
	public void onAutoStart()
	{
		// Empty for subclasses to override.
	}
	
	
	public void manuallyStart()
	{
		// Outside IN_VIEW this only logs an error. In view it cancels a pending auto-start, but a
		// starter that has already fired is kept.
		if(_state!=IContentLifecycle.LifecycleState.IN_VIEW)
			DpsLog.e( DpsLogCategory.OVERLAYS, 
					"OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", 
								_content.getClass().getSimpleName(), _state );
		else
			cancelAutoStart();
	}

	
	@Override
	public void onNear( int pageIdxDistance, WindowLocation observerLocation )
	{
		// Near and far keep the overlay registered but cancel any pending start.
		registerWithBindingService();
		super.onNear( pageIdxDistance, observerLocation );
		cancelAutoStart();
	}

	
	@Override
	public void onFar( int pageIdxDistance, WindowLocation observerLocation )
	{
		registerWithBindingService();
		super.onFar( pageIdxDistance, observerLocation );
		cancelAutoStart();
	}

	
	@Override
	public void onExitFar()
	{
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		// This is the only place the paused handler is detached.
		if(_activityLifecycleService!=null)
		    _activityLifecycleService.getActivityPausedSignal().remove( _activityPausedHandler );
	}


	@Override
	public void onFocus()
	{
		super.onFocus();
		autoStart();
	}
	
	
	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		// Unlike cancelAutoStart, this drops the starter even after it has fired, so the next
		// focus can auto-start again.
		resetAutoStart();
	}
	

	@Override
	public boolean removeVisibilityBlocker( Object token )
	{
		boolean superToken = super.removeVisibilityBlocker( token );
		// A starter that found the overlay blocked did not start it; drop it so autoStart can
		// schedule a new one.
		if( superToken )
			cancelAutoStart();
		autoStart();
		return superToken;
	}
	

	/**
	 * Published to allow for insight into the delegate's determination of whether it can
	 * really auto-start right now.
	 * 
	 * @return True if the delegate determines the overlay can really auto-start right now.
	 */
	protected boolean canAutoStart() 
	{
		return _state==IContentLifecycle.LifecycleState.IN_VIEW 
				&& _isFocused
				&& _visibilityBlockers.isEmpty();
	}
	
	
	private void autoStart()
	{
		if( _autoStart
			 && _starter==null
			 && canAutoStart() ) 
		{
			// With no delay, the starter runs on the executor if there is one, or synchronously
			// otherwise, in which case onAutoStart may run inside this call. A positive delay
			// requires a non-null executor, because the starter blocks in wait.
			if(_autoStartDelay<=0) {
				_starter = new DelayedStarter( 0 );

				if(_executor!=null)
					_executor.execute( _starter );
				else
					_starter.run();
			}
			else {
				_starter = new DelayedStarter( _autoStartDelay );
				_executor.execute( _starter );
			}
		}
	}
	
	
	protected void resetAutoStart()
	{
		if(_starter!=null) {
			_starter.cancel();
			_starter = null;
		}
	}
	
	
	private void cancelAutoStart() 
	{
		if( _starter!=null 
			&& _starter.cancel() )
			_starter = null;
	}
	
	
	private void registerWithBindingService()
	{
		if(_bindingService!=null) 
		{
			// The constructor takes IOverlayView content, which is why _content is cast back to it
			// here.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay( article, overlay, _content.getView() );
		}
	}
	
	
	private void unregisterWithBindingService()
    {
        if(_bindingService!=null) 
        {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay( article, overlay );
        }
    }
}
