/*
 * Reports the size of the reading screen's main view to one registered listener. Each report is
 * posted to the view's message queue, so it runs after the current layout pass ends.
 */
package pl.welnelix.gdynia.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main content of the reading screen. It holds the folio's scroll view and reports its own
 * size changes, so that the folio can be laid out once its real size is known. It handles no
 * touches itself.
 */
public class FolioView extends FrameLayout {

	/**
	 * Told of every size change of the folio view, after layout has finished.
	 */
	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h);
	}

	/**
	 * A single slot: setting a listener replaces the previous one, and null stops the reports.
	 */
	private OnSizeChangedListener _onSizeChangedListener = null;

	public FolioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		_onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Posted, because the listener adds and lays out views, which must not happen while this
		// layout pass is still running.
		post(new Runnable() {
			@Override
			public void run() {
				// Read when the posted task runs, not when the size changed, so a listener set or
				// cleared in between decides who is told.
				OnSizeChangedListener listener = _onSizeChangedListener;
				if (listener != null) {
					listener.onSizeChanged(w, h);
				}
			}
		});
	}
}
