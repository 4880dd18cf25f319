/*
 * Wraps the platform scale detector so the folio's pinch zoom goes through one listener; the
 * constructor passes both arguments on unchanged and then turns quick scale off.
 */
package pl.welnelix.gdynia.android.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Detects two-finger scale gestures for the folio view and reports them to the central gesture
 * listener. FolioViewGestureDetector feeds it every event before its own tap and scroll detection.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

	public FolioViewScaleGestureDetector(final Context context, final ScaleGestureDetector.OnScaleGestureListener listener) {
		super(context, listener);
		// Only two fingers scale; a double tap followed by a drag stays a double tap.
		setQuickScaleEnabled(false);
	}
}
