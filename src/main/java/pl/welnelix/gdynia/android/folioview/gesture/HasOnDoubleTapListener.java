package pl.welnelix.gdynia.android.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that wants confirmed single taps and double taps from the central gesture listener.
 */
public interface HasOnDoubleTapListener {
	/**
	 * @return the listener that receives this view's taps; may be null for none
	 */
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
