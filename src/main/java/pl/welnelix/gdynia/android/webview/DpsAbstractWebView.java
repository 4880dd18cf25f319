/*
 * Provides a WebView base for the viewer's web content that decides, for each touch gesture,
 * whether events go to the page or to the shared folio gesture detector. Every accepted touch
 * passes through onTouchEvent, which resets state on DOWN and then calls routeEvent; routeEvent
 * sends events either to WebView's own handler or, in screen coordinates, to the injected
 * FolioViewGestureDetector. On SDK 15 events are also cached until JavaScript reports back through
 * setDownReturned, and they are replayed to the central detector if no answer comes. loadContent
 * and unloadContent bracket the content's life: loading applies settings, loads the URI with an
 * optional anchor and subscribes to activity pause and resume signals, while unloading blanks the
 * page and reverses this. Touches are refused until onPageFinished marks the load complete.
 */
package pl.welnelix.gdynia.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.IScalableContent;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.VisibilityOverrider;
import pl.welnelix.gdynia.android.jsapi.JsApiMediator;
import pl.welnelix.gdynia.android.jsapi.ReadingApiMediator;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ActivityLifecycleService;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.web.DpsWebChromeClient;
import pl.welnelix.gdynia.android.web.WebViewUtils;

/**
 * Abstract base for the viewer's embedded WebViews.
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    // -------------------------------------------------------------------
    // Variables :: Properties

    protected DpsWebViewGestureListener _localGestureListener = null;
    // Starts null and is not assigned in this class, yet loadContent, unloadContent, makeVisible
    // and onCreateInputConnection all call it, so it must be set before any of them runs.
    protected IContentLifecycle _lifecycleDelegate = null;
    // When true, the first-load setup in loadContent enables overview mode and a wide viewport so
    // the page scales to fit the view.
    protected boolean _scaleContentToFit = true;
    // When true, the first-load setup clears the background to transparent and, on SDK 15 only,
    // also switches the view to a software layer.
    protected boolean _useTransparentBackground = false;
    // Checked with _loadCompleted at the top of onTouchEvent; while false, every touch is refused
    // and reported as not consumed.
    protected boolean _userInteractionEnabled = true; 
    // Address loaded by loadContent; if UriUtils.isResolvableUri rejects it, nothing is loaded and
    // _hasLoaded stays false.
    protected Uri _uri = null;

    
    // Fragment for the next load only: loadContent takes it with getAndSet(null), so a later load
    // has no anchor unless one is set again.
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    // True once loadUrl has been issued for the current content; while set, loadContent skips all
    // first-load setup. forceNextReload and unloadContent clear it.
    protected boolean _hasLoaded = false;
    // Set only by onPageFinished and cleared by unloadContent; it is the second gate for touch
    // handling.
    protected boolean _loadCompleted = false;
    
    // These injected members are filled by the inject call in the constructor, which runs before
    // initViews, and initViews depends on _webViewUtils.
    @Inject protected SignalFactory _signalFactory;    
    // Shared detector for folio navigation; this view sets its pointer-handling flag on DOWN and
    // clears it on UP or CANCEL.
    @Inject protected FolioViewGestureDetector _centralGestureDetector;
    @Inject protected FolioViewGestureListener _centralGestureListener;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected NetworkUtils _networkUtils;
    @Inject WebViewUtils _webViewUtils;
    
    // Added in loadContent and removed in unloadContent; it resumes the WebView only when the
    // resumed activity is a FolioActivity, so other activities leave it untouched.
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>(){

        @Override
        public void onDispatch(Activity data) {
            if(data instanceof FolioActivity) {
                DpsAbstractWebView.this.onResume();
            }
        }
        
    };
    
    // Counterpart of the resume handler: it pauses the WebView only when a FolioActivity pauses.
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>(){

        @Override
        public void onDispatch(Activity data) {
            if(data instanceof FolioActivity) {
                DpsAbstractWebView.this.onPause();
            }
        }
        
    }; 
    
    /**
     * Returns event to central if JavaScript is not consuming touch gestures.
     */
    private Runnable _replayToCentral = new Runnable() {

        @Override
        public void run() {
            // Posted 100 ms after an UP on SDK 15 while the target is undecided, and cancelled by
            // setDownReturned. If JavaScript still has not acknowledged the DOWN when it runs,
            // every cached event is fed to the central detector in arrival order.
            if (!DpsAbstractWebView.this._downReturned) {
                for (MotionEvent event : _motionEventCache) {
                    
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(event);
                }
            }
        }
    };
    
    /** True if motion event (down) action has already been sent down to web view. */
    protected boolean _hasSentDownToWebView = false;
    // Routing decision for the current gesture. It is UNKNOWN after each DOWN and becomes CENTRAL
    // or WEBVIEW once decided. routeEvent treats only CENTRAL specially, so UNKNOWN and WEBVIEW
    // both send events to the WebView.
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    
    // Copy of the DOWN that began the current gesture, obtained in resetGestureState, which
    // recycles the previous copy. retrieveLatestDownEventForConsumption hands it to a caller and
    // clears it.
    private MotionEvent _latestDownEvent = null;
    // Copy of the last UP. It is recycled at the next DOWN unless
    // retrieveLatestUpEventForConsumption has already taken it.
    private MotionEvent _latestUpEvent = null;
    // On SDK 15, copies of events received before JavaScript answered; cleared at each DOWN and
    // replayed to the central detector when routing falls back to it.
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();  
    // Volatile, so a write through the public setDownReturned is seen by both the touch path and
    // the posted replay runnable.
    private volatile boolean _downReturned;
    // Grows together with the cache while no answer has arrived; once it exceeds 3, the next event
    // forces a routing decision.
    private int _numUnansweredEvents = 0;
    // Raw screen coordinates of the most recently accepted event, exposed through getLatestX and
    // getLatestY.
    private float _latestX, _latestY;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    // Reusable buffer for getLocationOnScreen in routeEvent and GestureMotionState.reset, so no
    // array is allocated on each move.
    private final int[] _viewLocation = new int[2];  
    // Bridge installed by setReadingApiEnabled. unloadContent calls deactivateServices on it, so
    // that setter must have run first.
    private JsApiMediator _jsApiMediator;
    protected final ActivityLifecycleService _activityLifecycleService;
    
    // The application context must be a MainApplication, since it is cast. Injection comes first
    // because initViews uses injected members, and the local gesture listener is created last,
    // once setup is complete.
    public DpsAbstractWebView(final Context context, final String popupId, final ActivityLifecycleService activityLifecycleService){
        super(context);
        
        final MainApplication mainApplication = (MainApplication)context.getApplicationContext();
        mainApplication.getApplicationGraph().inject(this);
        
        _activityLifecycleService = activityLifecycleService;
        initViews(popupId);
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    // -------------------------------------------------------------------
    // Public methods :: WebView overrides

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // On SDK 19 and later, while the content is in view and the input method accepts text, the
        // layer type is set to software and then back to hardware before the input connection is
        // created.
        if (Build.VERSION.SDK_INT >= 19 && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager im = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null && im.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        // The connection itself always comes from WebView; the only difference between the paths
        // is the layer switch above.
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {  
        // Above SDK 15, calls onScrollChanged with the old position equal to the new one, so any
        // override learns the current offset on every touch.
        if (Build.VERSION.SDK_INT > 15) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
        // Stays false when interaction is disabled, loading is unfinished, or a DOWN arrives while
        // the central detector already has its pointer flag set.
        boolean consumed = false;
     
        if (_userInteractionEnabled && _loadCompleted) {
            
            final int action = event.getActionMasked();
            // Only a DOWN is refused while the central detector reports it is handling a pointer;
            // other actions pass, so a gesture in progress can still end.
            if (!(_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)) {     
                // A second finger commits the gesture to the WebView. On SDK 15 the WebView is
                // also sent a CANCEL and then the stored DOWN, which restarts its gesture from the
                // first finger.
                if(action == MotionEvent.ACTION_POINTER_DOWN) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                    if(Build.VERSION.SDK_INT == 15) {
                        final MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancelEvent);
                        super.onTouchEvent(_latestDownEvent);
                    }
                }
                final int viewPosition[] = new int[2];
                getLocationOnScreen(viewPosition);
                // DOWN raises the shared flag and starts fresh gesture state, UP keeps a copy of
                // itself, and both UP and CANCEL lower the flag.
                if (action == MotionEvent.ACTION_DOWN) {
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(event, viewPosition);
                } else if(action == MotionEvent.ACTION_UP) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                    setLatestUpEvent(MotionEvent.obtain(event));
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }

                // Applies only on SDK 15 with an undecided target: events are counted and cached
                // until JavaScript answers through setDownReturned.
                if (Build.VERSION.SDK_INT == 15 && getGestureTarget() == GestureTarget.UNKNOWN) { // ICS device with no gesture target yet

                    // The count only exceeds 3 after at least four events were cached, so the
                    // first and last entries exist. For example, if the first cached x is 300 and
                    // the last is 200, dX is 100 (the finger moved left); with dY of 10 the slope
                    // is 0.1, so canWebViewScroll checks for room to scroll right. If there is
                    // room, the WebView takes the gesture; otherwise the cache is replayed to the
                    // central detector and the WebView gets a CANCEL built from the stored DOWN.
                    if (_numUnansweredEvents > 3) {
                        // Return prior UNKNOWN events to the CentralGestureDetector but also see if
                        // we can scroll the view (so that a new MotionEvent can be sent for a true DOWN).
                        DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
                        final int dX = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
                        final int dY = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
                        if (canWebViewScroll(dX, dY)) {
                            setGestureTarget(GestureTarget.WEBVIEW);
                        } else {
                            setGestureTarget(GestureTarget.CENTRAL);
                            for (final MotionEvent cachedEvent : _motionEventCache) {
                                DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, cachedEvent.getRawX(),
                                        cachedEvent.getRawY()); 
                                _centralGestureDetector.onTouchEvent(cachedEvent);                              
                            }
                            if (_latestDownEvent != null) {
                                final MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                consumeTouchEvent(cancelEvent);
                            }
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // An UP while undecided and under the limit schedules the replay after 100
                        // ms, giving JavaScript that long to acknowledge.
                        postDelayed(_replayToCentral, 100); // replay to the viewer if JavaScript has not answered by then
                    }

                    // Runs after the decision above, so the event that triggered the decision is
                    // cached and counted as well.
                    if (!_downReturned) {
                        _numUnansweredEvents++;
                        _motionEventCache.add(MotionEvent.obtain(event)); // keep a copy of the event
                    }
                }

                _latestX = event.getRawX();
                _latestY = event.getRawY();
                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
                routeEvent(event);
              
                // Accepted events are always reported as consumed, whichever handler routeEvent
                // chose.
                consumed = true;
            }
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
        }
        return consumed;
    }

    // -------------------------------------------------------------------
    // Public methods :: HasOnDoubleTapListener/HasOnGestureListener

    @Override
    public OnGestureListener getOnGestureListener() {
        // Both getters return the same DpsWebViewGestureListener created in the constructor.
        return _localGestureListener;
    }
    
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }
    
    // -------------------------------------------------------------------
    // Public methods :: IContent 

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }
    
    @Override
    public boolean setLayerType(final int layerType) {
        // Only hardware and software are accepted; any other value, such as LAYER_TYPE_NONE,
        // returns false and leaves the layer as it was.
        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE) {
            super.setLayerType(layerType, null);
            return true;
        } else {
                return false;
        }
       
    }
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Reports zero for every lifecycle state.
        return 0; 
    }    

    @Override
    public boolean actingVisible() {
        // Always true, so this view never asks to be treated as hidden.
        return true;
    } 
    
    // After this call the caller owns the returned event, and resetGestureState will no longer
    // recycle it. A second call before the next DOWN returns null.
    public MotionEvent retrieveLatestDownEventForConsumption() {
        final MotionEvent returnEvent = getLatestDownEvent();
        setLatestDownEvent(null);
        return returnEvent;
    }
    
    public MotionEvent retrieveLatestUpEventForConsumption() {
        final MotionEvent returnEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        return returnEvent;
    }
    
    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }
    
    // Cancels any pending replay whenever it is called, even when called with false.
    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
        removeCallbacks(_replayToCentral);

    }
    
    // Delivers straight to WebView's handler, skipping routing and the gates in onTouchEvent; a
    // null event is logged and dropped.
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW,"Attempted to send a null MotionEvent.");
        }
    }
    
    // True only when scrolled past the left edge; an offset of 0 or less counts as not offset.
    public boolean isOffsetX() {
        return getScrollX() > 0;
    }
    
    public boolean isOffsetY() {
        return getScrollY() > 0;
    }
    
    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }
    
    public void setGestureTarget(GestureTarget gestureTarget) {
        this._gestureTarget = gestureTarget;
    }
    
    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }
    
    // These wrappers make View's protected scroll metrics public: extent is the visible size,
    // offset the current position and range the total content size, all in the same units.
    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }
    
    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }
    
    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }
    
    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }
    
    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }
    
    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }
    
    // -------------------------------------------------------------------
    // Public methods / web view overridden methods
    
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        
        // Zoom settings are applied on every call, even when the content is already loaded.
        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);
        
        // True only when this call ran the first-load setup. That includes an unresolvable URI,
        // where nothing loads and _hasLoaded stays false, so the next call repeats the setup.
        boolean hasLoaded = false;
        
        if ( ! _hasLoaded ) {
            if ( _scaleContentToFit ) {
                this.getSettings().setLoadWithOverviewMode(true);            
                this.getSettings().setUseWideViewPort(true);
            }
            
            if ( _useTransparentBackground ) {
                this.setBackgroundColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT==15) {
                    this.setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }
            
            if ( UriUtils.isResolvableUri(_uri, _networkUtils) ) {
                // Add the fragment to load the named anchor; it points
                // to an anchor defined within the loaded html content
                Uri.Builder uriBuilder = _uri.buildUpon();            
                // With _uri "page.html" and an anchor of "sec2", the URL becomes "page.html#sec2",
                // and the anchor is cleared at the same time.
                uriBuilder.encodedFragment(_namedAnchor.getAndSet(null));

                final String url = uriBuilder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
                this.loadUrl(url);
                
                _hasLoaded = true;
            }
            // Subscribed inside the first-load branch and unsubscribed in unloadContent.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
            hasLoaded = true;
        }
        
        // Make sure the pop-up is visible
        makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        return hasLoaded;
    }

    /**
     * Forces a reload on the next view update.
     */
    public void forceNextReload(){
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // Only the loaded flag is cleared, so touches stay accepted until the next loadContent
        // reloads the page and repeats its setup.
        _hasLoaded = false;
    }
    
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // The view stays blocked from visibility until makeVisible removes the blocker in the next
        // loadContent.
        _lifecycleDelegate.addVisibilityBlocker(this);
        
        this.loadUrl("about:blank");
        
        // Both flags are cleared, so touches are refused until a new page finishes loading.
        _hasLoaded = false;
        _loadCompleted = false;
        
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
        // The page's bridge is gone; its next page registers again when it is ready.
        _jsApiMediator.deactivateServices();
    }
       
    public void onPageFinished() {
        // Sets the flag that onTouchEvent requires before it accepts any touch.
        _loadCompleted = true;
    }
    
    /**
     * Removes the visibility blocker and refreshes the scroll position.
     */
    void makeVisible() {
        // Then reports the current scroll position through onScrollChanged with unchanged values.
        _lifecycleDelegate.removeVisibilityBlocker(this);

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }
    
    // -------------------------------------------------------------------
    // Protected methods
    @SuppressLint("NewApi")
    void initViews(String popupId) {
        // The viewer configuration is applied first; universal access from file URLs is then
        // turned off on SDK 16 and later, where the setting exists.
        _webViewUtils.applyViewerConfig(this);
        if(Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
      
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // The interface receives a JavascriptEventToViewerGesture bound to this view, together
        // with the popup id from the constructor.
        this.addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), popupId), "_adobedps_native_overlay");
        
        // Hook up the web view and chrome clients
        this.setWebViewClient(new DpsWebViewClient());
        this.setWebChromeClient(new DpsWebChromeClient());
    }
    
    
    // -------------------------------------------------------------------
    // Private methods
    private void setLatestDownEvent(MotionEvent downEvent) {
        this._latestDownEvent = downEvent;
    }
    
    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }
    
    private void setLatestUpEvent(MotionEvent latestUpEvent) {
        this._latestUpEvent = latestUpEvent;
    }

    // Only a CENTRAL target gets special handling. On MOVE it tracks the view's screen x against
    // its position at DOWN. For example, with an offset of 0 and a previous x of 50, moving left
    // to x of -5 crosses the start point, and if willWebViewScroll agrees, the WebView takes over
    // the gesture.
    private void routeEvent(MotionEvent event) {
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                if ((_gestureMotionState.direction == Direction.LEFT) && (_gestureMotionState.prevXPos > _gestureMotionState.offsetXPos) && (_viewLocation[0] <= _gestureMotionState.offsetXPos)
                        && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if ((_gestureMotionState.direction == Direction.RIGHT) && (_gestureMotionState.prevXPos < _gestureMotionState.offsetXPos) && (_viewLocation[0] >= _gestureMotionState.offsetXPos)
                        && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Stored after the checks, so the next MOVE compares against this position.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);                  
                // A central target still delivers UP and CANCEL to the WebView, so its own touch
                // sequence ends.
                if ((event.getActionMasked() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // The central detector works in screen coordinates
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    // Horizontal direction the view last moved on screen while the central detector was handling
    // the gesture.
    private enum Direction {
        NONE, LEFT, RIGHT
    };

    // An inner class so that reset can call getLocationOnScreen on the enclosing view.
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        /**
         * Records the view's screen x at DOWN as both the offset and the previous position, and
         * clears the direction.
         */
        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    // dX and dY are first minus last finger positions, so a positive dX means the finger moved
    // left and the content would scroll right. Slope is |dY/dX|; if dX is 0 and dY is not, the
    // gesture is vertical. For example, dX of -20 and dY of 60 give a slope of 3, so the vertical
    // branch checks for room below. If both are 0, the slope stays 1, the horizontal branch logs
    // an error and the method returns false.
    private boolean canWebViewScroll(int dX, int dY) {
        float slope = 1;
        if (dX != 0) {
            slope = Math.abs((float) dY / (float) dX);
        } else if (dY != 0) {
            slope = Float.MAX_VALUE;
        }

        if (slope > 1) {
            int vScrollOffset = getVerticalScrollOffset();
            // A negative dY means the finger moved down, which can scroll the content up only when
            // the offset is above 0.
            if (dY < 0) {
                // Scrolling up
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                    return true;
                }
            } else if (dY > 0) {
                // Scrolling down
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();
                // For example, an extent of 800, an offset of 1000 and a range of 2400 leave 600
                // available, so the method returns true.
                if (vScrollExtent + vScrollOffset < vScrollRange) {
                    int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                        return true;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        } else {
            int hScrollOffset = getHorizontalScrollOffset();
            if (dX < 0) {
                // Scrolling left
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
                    return true;
                }
            } else if (dX > 0) {
                // Scrolling right
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();
                // Returns true whenever the visible area ends before the content's right edge.
                if (hScrollExtent + hScrollOffset < hScrollRange) {
                    int availableX = hScrollRange - (hScrollExtent + hScrollOffset);
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
                    return true;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }
        return false;
    }

    // Called only on DOWN. It recycles the previous UP and DOWN copies unless a caller has taken
    // them, stores a copy of this DOWN, and clears the target, answer flag, counter and cache.
    private void resetGestureState(MotionEvent event, final int[] viewPosition) {
        // Recycle latestUp motion event and null reference
        MotionEvent upEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (upEvent != null) {
            upEvent.recycle();
        }
        // Recycle latestDown motion event and reset
        MotionEvent downEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));
        if (downEvent != null) {
            downEvent.recycle();
        }      
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();
    }

    // Chooses the reading mediator or the plain mediator and registers it under a fixed name. As
    // with any WebView JavaScript interface, the page sees it after its next load.
    protected void setReadingApiEnabled(boolean enabled) {
        if(enabled) {
            _jsApiMediator = new ReadingApiMediator(this);
        } else {
            _jsApiMediator = new JsApiMediator(this);
        }
        this.addJavascriptInterface(_jsApiMediator, "_adobedps_native_bridge");
    }
    
    // Moving left, the result is true unless the view width plus scrollX equals the content range;
    // for example, 1000 plus 200 equals 1200, which means the right edge is reached, so the result
    // is false. Moving right, it is true unless scrollX is 0. With no direction, it is false.
    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        int mContentWidth = computeHorizontalScrollRange();
        int mRootHeight = getWidth();

        boolean willWebViewScroll;

        int xOffset = getScrollX();
        if (gestureMotionState.direction == Direction.LEFT) {
            // moving left
            willWebViewScroll = (mRootHeight + xOffset) != mContentWidth;
        } else if (gestureMotionState.direction == Direction.RIGHT) {
            // moving right
            willWebViewScroll = xOffset != 0;
        } else {
            willWebViewScroll = false;
        }

        return willWebViewScroll;
    }
    
    @Override
    public void setScalingFactor(float adjustedScale, float webViewScale, Rect visibleScaledDim, boolean animated) {
        // Only on SDK 15, and only when the two scales differ, does it switch to a software layer
        // once; otherwise the method does nothing and never switches back.
        if (Build.VERSION.SDK_INT == 15 && Float.compare(adjustedScale, webViewScale) != 0) {
            if (getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW,"Now scaling on ICS, so turning off hardware acceleration");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }
}
