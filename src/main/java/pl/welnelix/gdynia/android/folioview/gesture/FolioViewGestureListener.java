/*
 * Routes the folio screen's gestures to the views under the finger. setRootView must be called
 * before gestures arrive. Each onDown rebuilds the target list by walking that hierarchy, and
 * every later callback of the same gesture reuses the list, so views added or moved mid-gesture
 * are not seen until the next down. onDown also resets the per-gesture state: the fractional
 * scroll remainders and the pinch target. onScaleBegin picks the pinch target, and onScale and
 * onScaleEnd forward to it. clearRootView lets an owner detach its hierarchy without clobbering a
 * newer one.
 */
package pl.welnelix.gdynia.android.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

/**
 * The single dispatcher of the folio screen's gestures. Events arrive in screen coordinates from
 * the {@link FolioViewGestureDetector}. On each touch down the listener finds the views under the
 * finger that take part in gesture handling ({@link HasOnGestureListener},
 * {@link HasOnDoubleTapListener}, {@link ScaleGestureDetector.OnScaleGestureListener}) and hands
 * them the gesture, innermost view first:
 * <ul>
 * <li>down, tap, confirmed tap, double tap, fling and up go to one view after another until one
 * consumes it;</li>
 * <li>a scroll delta passes through allowScroll, canScroll and doScroll of each view, and what a
 * view does not scroll goes on to the views around it;</li>
 * <li>a pinch goes to the first view that accepts its start.</li>
 * </ul>
 * A confirmed tap that no view consumes goes to the handler set with {@link #setRootView}.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener {

	/** The view whose hierarchy is searched for gesture targets; null while no folio is shown. */
	private View _rootView = null;
	/**
	 * It is cleared together with the root view. While it is null, an unconsumed confirmed tap
	 * returns false.
	 */
	private Runnable _unhandledTapHandler = null;

	/** Views under the finger at the last touch down, innermost first. */
	private final List<View> _targets = new ArrayList<View>();
	/**
	 * This is the view that accepted onScaleBegin. It alone receives onScale and onScaleEnd until
	 * the pinch ends or the next down resets it.
	 */
	private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

	/** Fractions of a pixel left over from the last scroll step, added to the next one. */
	private float _scrollRemainderX = 0;
	private float _scrollRemainderY = 0;

	/**
	 * One buffer is reused for getLocationOnScreen, so testing each view on every down allocates
	 * nothing.
	 */
	private final int[] _location = new int[2];

	@Inject
	public FolioViewGestureListener() {
	}

	/**
	 * Sets the view hierarchy that receives the gestures, and what to do with a tap that no view in
	 * it consumes.
	 */
	public void setRootView(View rootView, Runnable unhandledTapHandler) {
		_rootView = rootView;
		_unhandledTapHandler = unhandledTapHandler;
		// Targets and the pinch target from a previous hierarchy are dropped, so no callback
		// reaches views of a destroyed screen.
		_targets.clear();
		_scaleTarget = null;
	}

	/**
	 * Forgets the given hierarchy, if it is still the current one.
	 */
	public void clearRootView(View rootView) {
		if (_rootView == rootView) {
			setRootView(null, null);
		}
	}

	// region OnGestureListener

	@Override
	public boolean onDown(MotionEvent e) {
		// The list is rebuilt at every touch down. All callbacks of this gesture use it until the
		// next down.
		collectTargets(e.getX(), e.getY());
		_scrollRemainderX = 0;
		_scrollRemainderY = 0;
		_scaleTarget = null;

		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);
			if (listener != null && listener.onDown(e)) {
				break;
			}
		}
		// The gesture is always followed, so that its scrolls and taps arrive.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Show press and long press go to every target. Neither one stops at a consumer.
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);
			if (listener != null) {
				listener.onShowPress(e);
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);
			if (listener != null && listener.onSingleTapUp(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (_targets.isEmpty() && e2 != null) {
			// The down was not seen here, e.g. when a web view hands over a gesture it started.
			collectTargets(e2.getX(), e2.getY());
		}

		// Scroll distances are floats, but views scroll whole pixels. The cast truncates toward
		// zero and keeps the rest. For example, two steps of 2.6 give 2 with 0.6 kept, then 3.2,
		// which gives 3 with 0.2 kept. A step of -2.6 gives -2 and keeps -0.6.
		float x = distanceX + _scrollRemainderX;
		float y = distanceY + _scrollRemainderY;
		OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D((int) x, (int) y);
		_scrollRemainderX = x - delta.x;
		_scrollRemainderY = y - delta.y;

		// This totals what inner views have already scrolled. Each outer view gets a copy in
		// doScroll, so it knows how much was taken before it.
		OnGestureListener.Vector2D children = new OnGestureListener.Vector2D(0, 0);
		for (View view : _targets) {
			// Once the whole delta is used up, outer views are not asked at all.
			if (delta.x == 0 && delta.y == 0) {
				break;
			}
			OnGestureListener listener = getGestureListener(view);
			if (listener == null) {
				continue;
			}
			// A copy is passed, so a listener that changes its argument cannot alter the remaining
			// delta.
			OnGestureListener.Vector2D allowed = listener.allowScroll(new OnGestureListener.Vector2D(delta));
			if (allowed == null) {
				continue;
			}
			OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(allowed);
			if (descriptor == null) {
				continue;
			}
			OnGestureListener.Vector2D done = listener.doScroll(allowed, new OnGestureListener.Vector2D(children), descriptor);
			// If doScroll returns nothing, the amount canScroll reported as consumed counts
			// instead. If neither exists, the view has scrolled nothing.
			if (done == null) {
				done = descriptor.consumed;
			}
			if (done == null) {
				continue;
			}
			// Example: a delta of (10, 0), with an inner view that scrolls (4, 0), leaves (6, 0)
			// for the next view out, with children at (4, 0).
			delta.x -= done.x;
			delta.y -= done.y;
			children.x += done.x;
			children.y += done.y;
		}
		// Reports handled when any view scrolled any amount. A delta that every view refused
		// reports false.
		return children.x != 0 || children.y != 0;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);
			if (listener != null) {
				listener.onLongPress(e);
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);
			if (listener != null && listener.onFling(e1, e2, velocityX, velocityY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the detector when the finger lifts.
	 */
	public boolean onUp(MotionEvent e) {
		// This is not part of GestureDetector.OnGestureListener. As with the other callbacks, the
		// first view that returns true stops the loop.
		for (View view : _targets) {
			OnGestureListener listener = getGestureListener(view);
			if (listener != null && listener.onUp(e)) {
				return true;
			}
		}
		return false;
	}

	// endregion

	// region OnDoubleTapListener

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		for (View view : _targets) {
			GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);
			if (listener != null && listener.onSingleTapConfirmed(e)) {
				return true;
			}
		}
		DpsLog.d(DpsLogCategory.GESTURE, "Tap not consumed by any view");
		// The fallback counts as consuming the tap, so the method then returns true.
		if (_unhandledTapHandler != null) {
			_unhandledTapHandler.run();
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		for (View view : _targets) {
			GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);
			if (listener != null && listener.onDoubleTap(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		for (View view : _targets) {
			GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);
			if (listener != null && listener.onDoubleTapEvent(e)) {
				return true;
			}
		}
		return false;
	}

	// endregion

	// region OnScaleGestureListener

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		_scaleTarget = null;
		// A view takes part in pinches by implementing the interface itself. Scroll and tap
		// handling, by contrast, come through the getters of the Has interfaces.
		for (View view : _targets) {
			if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
				ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) view;
				if (listener.onScaleBegin(detector)) {
					_scaleTarget = listener;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// With no accepting view, the pinch reports false for every step.
		return _scaleTarget != null && _scaleTarget.onScale(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (_scaleTarget != null) {
			_scaleTarget.onScaleEnd(detector);
			// Clearing the target makes a late onScale do nothing until a new pinch begins.
			_scaleTarget = null;
		}
	}

	// endregion

	// region targets

	private static OnGestureListener getGestureListener(View view) {
		return view instanceof HasOnGestureListener ? ((HasOnGestureListener) view).getOnGestureListener() : null;
	}

	private static GestureDetector.OnDoubleTapListener getDoubleTapListener(View view) {
		return view instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) view).getOnDoubleTapListener() : null;
	}

	private void collectTargets(float screenX, float screenY) {
		_targets.clear();
		if (_rootView != null) {
			collectTargets(_rootView, screenX, screenY);
		}
	}

	/**
	 * Adds the gesture views under the point, children before their parent and the topmost child
	 * first, so that the list runs from the innermost view outward.
	 */
	private void collectTargets(View view, float screenX, float screenY) {
		// A VisibilityOverrider that is acting visible is searched even when its real visibility
		// is not VISIBLE.
		boolean visible = view.getVisibility() == View.VISIBLE
				|| (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
		// A parent that does not contain the point prunes its whole subtree, so parts of children
		// that lie outside their parent never receive gestures.
		if (!visible || !contains(view, screenX, screenY)) {
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are walked from last to first, and the last child is drawn on top. The
			// topmost hit therefore enters the list before its siblings.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				collectTargets(group.getChildAt(i), screenX, screenY);
			}
		}
		// A view is added after its children. This keeps the list ordered from innermost to
		// outermost, which the first-consumer-wins loops depend on.
		if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
				|| view instanceof ScaleGestureDetector.OnScaleGestureListener) {
			_targets.add(view);
		}
	}

	private boolean contains(View view, float screenX, float screenY) {
		view.getLocationOnScreen(_location);
		// The size is scaled to match what is on screen. For example, a view at screen x 20 with
		// width 100 and scaleX 0.5 covers x from 20 up to, but not including, 70.
		float width = view.getWidth() * view.getScaleX();
		float height = view.getHeight() * view.getScaleY();
		return screenX >= _location[0] && screenX < _location[0] + width
				&& screenY >= _location[1] && screenY < _location[1] + height;
	}

	// endregion
}
