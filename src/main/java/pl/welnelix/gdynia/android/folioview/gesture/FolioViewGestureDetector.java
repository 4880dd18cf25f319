package pl.welnelix.gdynia.android.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gesture detector in charge of detecting gestures and handling touch input. Scale gestures are detected by a
 * separate scale gesture detector, all other gestures by the base gesture detector.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    /** Gesture listener responsible for handling gestures. */
    private FolioViewGestureListener _gestureListener;

    /** Scale gesture detector responsible for detecting scale gestures. */
    private FolioViewScaleGestureDetector _scaleGestureDetector;

    /** State flag indicating that DPS is currently handling pointer movements */
    private boolean _dpsHandlingPointer = false;

    /** Scale detection variables */
    private boolean _isScaling = false;

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    /** Handler used to post and cancel the delayed scaling reset. */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /** Constructor */

    @Inject
    public FolioViewGestureDetector(final Context context,
                                    final FolioViewGestureListener listener) {

        // The base detector receives the listener before the null check, so the check only guards
        // the scale detector and onUp calls.
        super(context, listener);

        // guard clauses
        if (listener == null)
            throw new IllegalArgumentException("Listener must not be null.");

        // Long presses are not reported, so holding a finger still never triggers a long-press
        // callback.
        setIsLongpressEnabled(false);

        this._gestureListener = listener;
        this._scaleGestureDetector = new FolioViewScaleGestureDetector(context, this._gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // first: process scale gestures to make sure another detector doesn't pick up second finger and cause strange behavior
        this._scaleGestureDetector.onTouchEvent(event);

        // next: process any other gestures
        boolean retVal = false;

        // Two fingers within an active scale gesture consume the event and bypass the base
        // detector, so pan or fling handling never sees the pinch.
        if(this._scaleGestureDetector.isInProgress() && event.getPointerCount() == 2 ) {
            retVal = true;
            this._isScaling = true;

        } else {

            // otherwise let the base detector handle the event
            retVal = retVal | super.onTouchEvent(event);
        }

        final int action = event.getActionMasked();

        Handler handler = this._handler;

        // Handle various actions
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch sequence starts with the scaling flag cleared and any pending
                // reset dropped.
                this._dpsHandlingPointer = true;
                this._isScaling = false;
                handler.removeCallbacks(this._resetIsScaling);
                break;

            case MotionEvent.ACTION_UP:
                // The listener's onUp result is merged in, so the event counts as consumed if
                // either side handled it.
                retVal = retVal | this._gestureListener.onUp(event);
                this._dpsHandlingPointer = false;
                // Scaling stays reported for 100 ms after the finger lifts, so isScaling() still
                // reads true for work run just after a pinch ends; a new ACTION_DOWN cancels this
                // reset.
                handler.postDelayed(this._resetIsScaling, 100);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled sequence releases the pointer but leaves the scaling flag and any
                // pending reset untouched.
                this._dpsHandlingPointer = false;
                break;

        }

        return retVal;
    }

    public boolean isDpsHandlingPointer() {
        return this._dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean value) {
        this._dpsHandlingPointer = value;
    }

    public boolean isScaling() {
        return this._isScaling;
    }
}
