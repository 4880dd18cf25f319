/*
 * Routes touch events reported by page JavaScript either to the web view or to the shared
 * FolioViewGestureDetector. On touchmove it makes the web view the target when the page consumed
 * the move or can scroll in that direction. Otherwise, while the target is still UNKNOWN, it
 * replays the web view's saved down event and a move to the central detector and cancels the web
 * view's own touch. On end events it either sends a cancel to the detector or replays the saved
 * down and up. Detector and MotionEvent work is posted to the main Looper, so it runs on the main
 * thread whatever thread calls onJSEvent.
 */
package pl.welnelix.gdynia.android.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    /**
     * The web view that stores the latest down/up events and the current gesture target read and
     * written here.
     */
    private final DpsAbstractWebView _webView;


    /**
     * The field is injected before _webView is set, so the detector is ready as soon as the
     * constructor returns.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView = webView;
    }


    @Override
    public void onJSEvent(String type, final int x, final int y, final int dx, final int dy, final boolean consumed) {
        if ("touchstart".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                /*
                 * For ics (4.0.3): we tell webview we acknowledge the touch down.
                 */
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // A consumed move, or one the page can scroll with, hands the gesture to the web view
            // for the rest of the touch.
            if (consumed || canScroll(x, y, dx, dy)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // Only an unclaimed gesture is offered to the central detector; once a target is set,
            // later moves skip this block.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The saved down event is handed over here and recycled after use; it is
                        // checked for null before it is sent.
                        MotionEvent e = _webView.retrieveLatestDownEventForConsumption();
                        //Send the down event to the central gesture detector
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                            // Claiming the gesture for CENTRAL makes later touchmove events fail
                            // the UNKNOWN check above, so the hand-off is not repeated.
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (e != null) {
                                // Moving the event to its raw coordinates gives the detector
                                // screen positions rather than positions relative to the web view.
                                e.setLocation(e.getRawX(), e.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        e.hashCode(),
                                        e.getAction(),
                                        e.getX(),
                                        e.getY(),
                                        e.getRawX(),
                                        e.getRawY());
                                _centralGestureDetector.onTouchEvent(e);
                                e.recycle();
                            }

                            // send move event
                            MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                _webView.getLatestX(), _webView.getLatestY(), 0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    me.hashCode(),
                                    me.getAction(),
                                    me.getX(),
                                    me.getY(),
                                    me.getRawX(),
                                    me.getRawY());
                            // The synthetic move uses the web view's latest coordinates, with zero
                            // down and event times.
                            _centralGestureDetector.onTouchEvent(me);

                            // A copy of the move, turned into ACTION_CANCEL, is passed to
                            // consumeTouchEvent so the web view's touch sequence ends with a
                            // cancel.
                            MotionEvent cancel = MotionEvent.obtain(me);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancel);
                            cancel.recycle();

                            me.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)) {
            // Runs alike for touchend, touchcancel and touchleave.
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The gesture target is checked on the main thread, after the event was posted
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        // When the page or web view owned the gesture, the detector receives the
                        // up event as a cancel so it abandons any gesture it had begun.
                        MotionEvent e = _webView.retrieveLatestUpEventForConsumption();
                        if (e != null) {
                            e.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                            e.hashCode(),
                                            e.getAction(),
                                            e.getX(),
                                            e.getY(),
                                            e.getRawX(),
                                            e.getRawY());

                            _centralGestureDetector.onTouchEvent(e);
                        }
                    } else {
                        /*
                         * The page did not take the gesture: pass the latest down and up to central.
                         */
                        new Handler(Looper.getMainLooper()).post (new Runnable() {
                            @Override
                            public void run() {
                                // The down is sent before the up so the detector sees a full
                                // press-and-release; the extra post runs this on a later turn of
                                // the main loop.
                                MotionEvent e = _webView.retrieveLatestDownEventForConsumption();
                                if (e != null) {
                                    _centralGestureDetector.onTouchEvent(e);
                                    e.recycle();
                                }
                                e = _webView.retrieveLatestUpEventForConsumption();
                                if (e != null) {
                                    _centralGestureDetector.onTouchEvent(e);
                                    e.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int x, int y, int dx, int dy) {
        // Integer division: dx 10, dy 3 gives slope 0 (horizontal); dx 2, dy -5 gives abs(-2) = 2
        // (vertical); dx 0 gives Integer.MAX_VALUE, so a pure vertical move counts as vertical.
        int slope = (dx != 0) ? Math.abs(dy / dx) : Integer.MAX_VALUE;

        // Horizontal moves need isOffsetX, x > 0 and a positive dx; vertical ones need isOffsetY,
        // y > 0 and a positive dy, so a negative delta on the chosen axis returns false.
        return (slope < 1 && _webView.isOffsetX() && x > 0 && dx > 0)
                || (slope >= 1 && _webView.isOffsetY() && y > 0 && dy > 0);
    }

}
