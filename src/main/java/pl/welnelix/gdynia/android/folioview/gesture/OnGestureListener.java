package pl.welnelix.gdynia.android.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Extended version of standard <code>OnGestureListener</code>.
 *
 */
public interface OnGestureListener {
	/**
	 * Called when a tap occurs with the down MotionEvent that triggered it. This will be triggered
	 * immediately for every down event. All other events should be preceded by this.
	 * 
	 * @param e
	 *            - event
	 * @return <code>true</code> if the event is consumed, else <code>false</code>
	 */
	public boolean onDown(MotionEvent e);

	/**
	 * The user has performed a down MotionEvent and not performed a move or up yet. This event is
	 * meant to provide feedback to the user, allowing them to know that their tap has been
	 * received. If the user releases quickly this may not ever get called and no feedback needs to
	 * be shown.
	 * 
	 * @param e
	 *            - event
	 */
	public void onShowPress(MotionEvent e);

	/**
	 * Notified when a tap occurs with the up MotionEvent that triggered it.
	 * 
	 * @param e
	 *            - event
	 * @return <code>true</code> if the event is consumed, else <code>false</code>
	 */
	public boolean onSingleTapUp(MotionEvent e);

	/**
	 * Filters a scroll delta before it is processed.
	 * 
	 * @param deltaEvent
	 *            - scroll delta
	 * @return the part of the delta that is allowed to scroll
	 */
	public OnGestureListener.Vector2D allowScroll(final OnGestureListener.Vector2D deltaEvent);

	/**
	 * Checks how much of the given delta can be scrolled.
	 * 
	 * @param deltaEvent
	 *            - scroll delta
	 * @return - a descriptor with the consumed part and the delta of the scroll
	 */
	public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D deltaEvent);

	/**
	 * Performs the scroll using the calculated delta.
	 * 
	 * @param delta
	 *            - scroll delta
	 * @param children
	 *            - second delta value
	 * @param descriptor
	 *            - descriptor returned by {@link #canScroll(Vector2D)}
	 * @return - <code>Vector2D</code> - result of the scroll
	 */
	public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D delta, final OnGestureListener.Vector2D children,
			final OnGestureListener.ScrollDescriptor descriptor);

	/**
	 * Notified when the up MotionEvent occurs.
	 * 
	 * @param e
	 *            - event
	 * @return <code>true</code> if the event is consumed, else <code>false</code>
	 */
	public boolean onUp(MotionEvent e);

	/**
	 * Event called when event processing is cancelled.
	 */
	public void onCancel();

	/**
	 * Notified of a fling event when it occurs with the initial on down MotionEvent and the
	 * matching up MotionEvent. The calculated velocity is supplied along the x and y axis in pixels
	 * per second.
	 * 
	 * @param e1
	 *            - the first down motion event that started the fling
	 * @param e2
	 *            - the move motion event that triggered the current onFling
	 * @param velocityX
	 *            - the velocity of this fling measured in pixels per second along the x axis
	 * @param velocityY
	 *            - the velocity of this fling measured in pixels per second along the y axis
	 * @return <code>true</code> if the event is consumed, else <code>false</code>
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	/**
	 * Notified when a long press occurs with the initial on down MotionEvent that triggered it.
	 * 
	 * @param e
	 *            - event
	 */
	public void onLongPress(MotionEvent e);

	/**
	 * Representation of a scrolling process status, with the consumed part and the delta.
	 */
	public static class ScrollDescriptor {
		/**
		 * Both fields start as zero vectors, so a descriptor that is never filled in reports
		 * nothing consumed and no delta.
		 */
		public ScrollDescriptor() {
		}

		/**
		 * Public and mutable: whoever fills this in during canScroll shares the same instances
		 * with the later doScroll call.
		 */
		public Vector2D consumed = new Vector2D(0, 0);
		public Vector2D delta = new Vector2D(0, 0);
	}

	/**
	 * An extended Point to specify two-dimensional delta scrolling.
	 */
	public static class Vector2D extends Point {
		/**
		 * Vector2D adds no state to Point, so equals and hashCode are Point's and compare x and y
		 * only.
		 */
		public Vector2D(final int x, final int y) {
			super(x, y);
		}

		/**
		 * Copies the coordinates into a new instance, so later changes to the argument do not
		 * reach this vector.
		 */
		public Vector2D(final Vector2D v) {
			super(v.x, v.y);
		}
	}

	/**
	 * A convenience class to extend when you only want to listen for a subset of all the gestures.
	 * This implements all methods in the {@link OnGestureListener} and
	 * {@link GestureDetector.OnDoubleTapListener} but does nothing; {@link #allowScroll(Vector2D)}
	 * returns the given delta, other methods return <code>false</code> or <code>null</code>.
	 */
	public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
		/**
		 * All boolean callbacks here return false, so by default no event is reported as consumed.
		 */
		@Override
		public boolean onUp(MotionEvent e) {
			return false;
		}

		@Override
		public OnGestureListener.ScrollDescriptor canScroll(Vector2D deltaEvent) {
			// Returns null, so a caller that passes this result on to doScroll must handle a
			// missing descriptor.
			return null;
		}

		@Override
		public OnGestureListener.Vector2D allowScroll(Vector2D deltaEvent) {
			// Passes the delta through unchanged and returns the same instance, so by default
			// nothing is filtered out of a scroll.
			return deltaEvent;
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D children, ScrollDescriptor descriptor) {
			// Returns null rather than a zero vector; callers must check the result before using
			// it.
			return null;
		}

		@Override
		public void onCancel() {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
				final float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			return false;
		}

	}
}
