package pl.welnelix.gdynia.android.folioview.gesture;

/**
 * A view that takes part in the folio's gesture handling: the central gesture listener finds it
 * under the finger and hands it taps and scroll deltas through this listener.
 */
public interface HasOnGestureListener {
	/**
	 * @return the listener that receives this view's gestures; may be null for none
	 */
	public OnGestureListener getOnGestureListener();
}
