/*
 * Scrolls and zooms a grid of chunks. Every real child lives in an inner content view that is laid
 * out at the scaled size, and scroll offsets are in scaled pixels. Public positions and listener
 * reports are unscaled, converted through the effective scale, which is the view's own scale times
 * any enclosing scroll view's scale. The central gesture listener asks canScrollBy how far a drag
 * would go and applies it through doScrollBy. A fling or an up then ends the drag, snapping to a
 * chunk boundary at the anchor scale. Every scale change runs through applyScale, which keeps the
 * focus point still and tells the children.
 */
package pl.welnelix.gdynia.android.folioview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.IScalableContent;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnDoubleTapListener;
import pl.welnelix.gdynia.android.folioview.gesture.HasOnGestureListener;
import pl.welnelix.gdynia.android.folioview.gesture.OnGestureListener;
import pl.welnelix.gdynia.android.utils.UiUtils;
import pl.welnelix.gdynia.android.utils.factories.ScrollerFactory;

/**
 * A view that scrolls and scales its content in two dimensions. The content is divided into equal
 * chunks (articles of a folio, pages of an article), and scrolling can snap to chunk boundaries.
 * <p>
 * All children added to this view go into its content view. They carry
 * {@link RelativeLayout.LayoutParams} in unscaled content coordinates and are laid out at those
 * margins and sizes times the current scale. Positions given to and reported by this view are
 * unscaled too.
 * <p>
 * The view consumes no touches itself. The folio's central gesture listener finds it under the
 * finger and drives it through {@link #getOnGestureListener()}, {@link #getOnDoubleTapListener()}
 * and its scale gesture callbacks.
 */
public class ScrollView2D extends ViewGroup implements HasOnGestureListener, HasOnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Whether the view shows that a drag has hit its edge on an axis.
	 */
	public enum OverscrollType {
		/** Nothing is shown at the edge. */
		NONE,
		/** The edge glows when a drag runs into it and no enclosing scroll view takes the drag. */
		GLOW
	}

	/**
	 * The axis along which the view snaps to chunk boundaries when a drag or fling ends.
	 */
	public enum SnappingType {
		NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
	}

	/**
	 * An edge of the viewport, for {@link #getChunkIndex(ViewportRegion)}.
	 */
	public enum ViewportRegion {
		LEFT, RIGHT, TOP, BOTTOM
	}

	/**
	 * Told of every change of the scroll position, by the user or by code. Positions are unscaled;
	 * {@code v} is the scroll view.
	 */
	public interface ScrollListener {
		void onScrollChanged(View v, int x, int y, int oldX, int oldY);
	}

	/**
	 * Gets the taps on this view before the view handles them itself. Returning true consumes the
	 * tap.
	 */
	public static class ScrollView2DGestureListener {
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent motionEvent) {
			return false;
		}
	}

	/** Upper zoom limit, as a multiple of the default scale, while no limits were set. */
	private static final float DEFAULT_MAXIMUM_ZOOM = 4f;
	/** A double tap zooms in by this multiple of the default scale. */
	private static final float DOUBLE_TAP_ZOOM = 2f;
	/** A scale this close to the default scale at the end of a pinch returns to the default. */
	private static final float SCALE_SNAP_TOLERANCE = 0.02f;
	/** Duration of a snap to a chunk boundary. */
	private static final int SNAP_DURATION_MS = 300;
	/** A slower fling along the snapping axis settles on the nearest chunk instead of the next. */
	private static final int MIN_CHUNK_FLING_VELOCITY_DP = 400;

	@Inject ScrollerFactory _scrollerFactory;

	/**
	 * One scroller drives both free flings and timed snaps; its isFinished is how the view tells
	 * whether either is running.
	 */
	private final OverScroller _scroller;
	/**
	 * A threshold in pixels: the dp constant times the screen density, so 400 at density 2 gives
	 * 800.
	 */
	private final float _minChunkFlingVelocity;
	private final ContentView _contentView;
	private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;
	/**
	 * Optional; it is asked first on every single or double tap, and a true answer stops the
	 * view's own double-tap zoom.
	 */
	private ScrollView2DGestureListener _tapListener = null;

	private OverscrollType _horizontalOverscrollType = OverscrollType.GLOW;
	private OverscrollType _verticalOverscrollType = OverscrollType.GLOW;
	private final EdgeEffect _edgeLeft;
	private final EdgeEffect _edgeRight;
	private final EdgeEffect _edgeTop;
	private final EdgeEffect _edgeBottom;

	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;
	private boolean _scrollingEnabled = true;

	private SnappingType _snappingType = SnappingType.NONE;
	/**
	 * Unscaled chunk size and chunk counts. The counts may be fractional, so the content is
	 * chunkWidth times horizontalChunks wide; for example, 768 by 2.5 gives 1920 unscaled pixels
	 * before the scale.
	 */
	private int _chunkWidth = 0;
	private float _horizontalChunks = 1f;
	private int _chunkHeight = 0;
	private float _verticalChunks = 1f;

	/** The default scale, which the view returns to on reset. */
	private float _anchorScale = 1f;
	/** The current scale of the content. */
	private float _scale = 1f;
	/**
	 * Bounds for pinch and double-tap zoom; until setScalingLimits runs, setScalingFactor resets
	 * them to the anchor scale and four times it.
	 */
	private float _minScale = 1f;
	private float _maxScale = DEFAULT_MAXIMUM_ZOOM;
	/** Set once setScalingLimits was called; until then the limits follow the default scale. */
	private boolean _scalingLimitsSet = false;
	/**
	 * The scale of the scroll view whose content holds this one, or 1. The content is shown at the
	 * product of both scales.
	 */
	private float _parentScale = 1f;
	/** The scale and state the children were last told of. */
	private float _childrenScale = 0f;
	/**
	 * Together with the scale above, this lets applyScale skip the children when neither the
	 * effective scale nor the rest state changed. The starting scale of 0 never equals a real
	 * scale, so the first call always goes through.
	 */
	private boolean _childrenScaleIsAnchor = true;
	/** Viewport given with the last setScalingFactor, used for the children until laid out. */
	private final Rect _initialViewport = new Rect();

	/** Unscaled position to show once the view has a size; null when there is none pending. */
	private float[] _pendingPosition = null;
	/**
	 * True between an accepted onScaleBegin and its onScaleEnd; while it is set, flings are
	 * refused and lifting a finger does not snap.
	 */
	private boolean _isScaling = false;
	/** Scratch rectangles for viewport and child bounds; used on the UI thread only. */
	private final Rect _tmpRect = new Rect();
	/**
	 * Shared by getChildViewport and by the content view's measure and layout, each of which
	 * overwrites it per child.
	 */
	private final Rect _childRect = new Rect();
	/**
	 * This view's position on screen, filled in before a gesture's focus is turned into view
	 * pixels.
	 */
	private final int[] _location = new int[2];

	public ScrollView2D(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Injection has to come first, because the scroller below is built from the injected
		// factory.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_scroller = _scrollerFactory.createOverScroller(context);
		_minChunkFlingVelocity = MIN_CHUNK_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density;
		_edgeLeft = new EdgeEffect(context);
		_edgeRight = new EdgeEffect(context);
		_edgeTop = new EdgeEffect(context);
		_edgeBottom = new EdgeEffect(context);

		// Scroll bars and edge glows are drawn by this view itself.
		setWillNotDraw(false);
		setClipChildren(true);

		_contentView = new ContentView(context);
		// Uses super.addView because this class's own addView sends children into the content
		// view; this call puts the content view directly inside this view.
		super.addView(_contentView, -1, generateDefaultLayoutParams());

		// Maps the central listener's callbacks onto this view's scroll, fling, snap and zoom
		// methods; the same object is handed out as both the gesture listener and the double-tap
		// listener.
		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling or snap where it is.
				if (!_scroller.isFinished()) {
					_scroller.forceFinished(true);
				}
				return false;
			}

			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
				return canScrollBy(delta);
			}

			@Override
			public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D children,
					OnGestureListener.ScrollDescriptor descriptor) {
				return doScrollBy(delta, descriptor);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return fling(velocityX, velocityY);
			}

			@Override
			public boolean onUp(MotionEvent e) {
				// Edge glows fade whenever the finger lifts, whether or not a fling is running.
				releaseEdges();
				// A fling or snap already runs to its end; otherwise the view settles now.
				if (_scroller.isFinished() && !_isScaling) {
					snapToChunk();
				}
				// Zoomed children are told their new visible part once the drag ends; a running
				// fling tells them again when computeScroll sees it finish.
				updateChildViewports();
				return false;
			}

			@Override
			public void onCancel() {
				releaseEdges();
				// Settles the same way as onUp, but does not update the children's viewports.
				if (_scroller.isFinished() && !_isScaling) {
					snapToChunk();
				}
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return _tapListener != null && _tapListener.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (_tapListener != null && _tapListener.onDoubleTap(e)) {
					return true;
				}
				// Reached only when no tap listener consumed the tap; doubleTapZoom then decides
				// by itself whether the tap zooms.
				return doubleTapZoom(e);
			}
		};
	}

	// region content and listeners

	/**
	 * @return the view that holds all children of this scroll view
	 */
	public ViewGroup getContentView() {
		return _contentView;
	}

	public void addScrollListener(ScrollListener listener) {
		// Null and an already added listener are ignored, so each listener is called once per
		// change.
		if (listener != null && !_scrollListeners.contains(listener)) {
			_scrollListeners.add(listener);
		}
	}

	public void setGestureListener(ScrollView2DGestureListener listener) {
		_tapListener = listener;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	/**
	 * Every add puts the child into the content view, which lays it out at its unscaled margins and
	 * size times the scale.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The content view receives the child, and setChildScale then gives it the current scale
		// as a resting one, so a nested scroll view or scalable content starts at the right size.
		_contentView.addView(child, index, params);
		setChildScale(child, true);
	}

	@Override
	public void removeView(View view) {
		// Children live in the content view, so removal goes there too.
		_contentView.removeView(view);
	}

	// endregion

	// region settings

	public void setHorizontalOverscrollType(OverscrollType type) {
		_horizontalOverscrollType = type;
	}

	public void setVerticalOverscrollType(OverscrollType type) {
		_verticalOverscrollType = type;
	}

	public void setScalingEnabled(boolean enabled) {
		_scalingEnabled = enabled;
	}

	public void setDoubletapEnabled(boolean enabled) {
		_doubletapEnabled = enabled;
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollingEnabled = enabled;
		// Turning scrolling off also stops a fling or snap in flight, leaving the position where
		// it is.
		if (!enabled && !_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
	}

	/**
	 * Sets the unscaled size of the content: {@code horizontalChunks} chunks of {@code chunkWidth}
	 * across and {@code verticalChunks} chunks of {@code chunkHeight} down, and the axis to snap on.
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks,
			int chunkHeight, float verticalChunks) {
		_snappingType = snappingType == null ? SnappingType.NONE : snappingType;
		_chunkWidth = chunkWidth;
		_horizontalChunks = horizontalChunks;
		_chunkHeight = chunkHeight;
		_verticalChunks = verticalChunks;
		// The content view is re-measured at the new size, and the scroll is clamped at once to
		// fit the new content; clampScroll does nothing before the view has a size.
		_contentView.requestLayout();
		clampScroll();
	}

	/**
	 * Sets the default scale and the current scale.
	 *
	 * @param anchorScale  the default scale, which {@link #setScaleToDefault()} returns to
	 * @param scale        the current scale
	 * @param visibleRect  the visible part of the content in scaled pixels, used until the view is
	 *                     laid out; may be null
	 * @param isAnchor     false while a scale is still changing, passed on to the scalable children
	 */
	public void setScalingFactor(float anchorScale, float scale, Rect visibleRect, boolean isAnchor) {
		_anchorScale = anchorScale;
		// Without explicit limits, the zoom range follows the anchor; for example, anchor 0.5
		// gives a range of 0.5 to 2.
		if (!_scalingLimitsSet) {
			_minScale = anchorScale;
			_maxScale = anchorScale * DEFAULT_MAXIMUM_ZOOM;
		}
		// Kept for getChildViewport, which uses it only while the view has no size yet.
		if (visibleRect != null) {
			_initialViewport.set(visibleRect);
		} else {
			_initialViewport.setEmpty();
		}
		// A focus of 0,0 keeps the content point at the top left corner fixed while the scale
		// changes, unless a pending position overrides it.
		applyScale(scale, 0, 0, isAnchor);
	}

	/**
	 * Sets how far the content can be scaled.
	 *
	 * @param minScale      the smallest scale
	 * @param maxScale      the largest scale
	 * @param defaultScale  the default scale, which {@link #setScaleToDefault()} returns to
	 * @param applyDefault  true to show the content at the default scale now
	 */
	public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean applyDefault) {
		_scalingLimitsSet = true;
		// The two limits are ordered here, so passing them in either order still gives a valid
		// range.
		_minScale = Math.min(minScale, maxScale);
		_maxScale = Math.max(minScale, maxScale);
		_anchorScale = defaultScale;
		if (applyDefault) {
			applyScale(defaultScale, 0, 0, true);
		}
	}

	/**
	 * Returns to the default scale, keeping the unscaled position at the top left corner.
	 */
	public void setScaleToDefault() {
		applyScale(_anchorScale, 0, 0, true);
	}

	// endregion

	// region scrolling

	/**
	 * Scrolls so that the given unscaled content position is at the top left corner. Before the
	 * view has a size, the position is also kept and shown once it has one.
	 */
	public void scrollToScaledPosition(int x, int y) {
		// Before layout, the position is remembered in unscaled units so that onLayout and
		// applyScale can place it at whatever scale holds then; once the view has a size, any
		// stored position is dropped.
		if (getWidth() == 0 || getHeight() == 0) {
			_pendingPosition = new float[] { x, y };
		} else {
			_pendingPosition = null;
		}
		// The scroll runs even without a size, when the max scroll equals the whole content size;
		// for example, x 100 at effective scale 1.5 scrolls to 150 scaled pixels.
		float scale = getEffectiveScale();
		scrollToClamped(Math.round(x * scale), Math.round(y * scale));
	}

	/**
	 * Stops any fling or snap at once, where it is.
	 */
	public void finishAnimation() {
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
	}

	/**
	 * @return the index of the chunk under the given edge of the viewport
	 */
	public int getChunkIndex(ViewportRegion region) {
		// LEFT and TOP use the first visible pixel, RIGHT and BOTTOM the last one (scroll plus
		// size minus 1), and a zero size counts as 1. For example, with scroll 1000, width 500 and
		// chunk 500, LEFT gives chunk 2, and RIGHT at pixel 1499 gives chunk 2 too.
		switch (region) {
			case LEFT:
				return chunkAt(getScrollX(), getScaledChunkWidth(), getHorizontalChunkCount());
			case RIGHT:
				return chunkAt(getScrollX() + Math.max(getWidth(), 1) - 1, getScaledChunkWidth(), getHorizontalChunkCount());
			case TOP:
				return chunkAt(getScrollY(), getScaledChunkHeight(), getVerticalChunkCount());
			case BOTTOM:
				return chunkAt(getScrollY() + Math.max(getHeight(), 1) - 1, getScaledChunkHeight(), getVerticalChunkCount());
			default:
				throw new IllegalArgumentException("Unknown region " + region);
		}
	}

	@Override
	public void computeScroll() {
		// Called by the framework while drawing. Each step moves to the scroller's current point,
		// clamped, and asks for another frame until the animation ends, when zoomed children get
		// their final viewport.
		if (_scroller.computeScrollOffset()) {
			scrollToClamped(_scroller.getCurrX(), _scroller.getCurrY());
			if (_scroller.isFinished()) {
				updateChildViewports();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// While zoomed, children follow every scroll made outside an animation, such as a drag;
		// during a fling or snap this waits until computeScroll sees it finish.
		if (getEffectiveScale() != getEffectiveAnchorScale() && _scroller.isFinished()) {
			updateChildViewports();
		}
		notifyScrollListeners(oldl, oldt);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Scroll bar ranges are in the same scaled pixels as the scroll offsets.
		return getScaledContentWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return getScaledContentHeight();
	}

	/**
	 * Listeners get unscaled positions, with chunk boundaries mapped exactly. The list is copied
	 * first, so a listener may add listeners during the call without disturbing the loop.
	 */
	private void notifyScrollListeners(int oldScaledX, int oldScaledY) {
		int x = toUnscaledX(getScrollX());
		int y = toUnscaledY(getScrollY());
		int oldX = toUnscaledX(oldScaledX);
		int oldY = toUnscaledY(oldScaledY);
		for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
			listener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}

	private void scrollToClamped(int x, int y) {
		// Every scroll made by this class goes through here, which keeps the offset between 0 and
		// the content size minus the view size.
		scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
	}

	private void clampScroll() {
		// Without a size, the max scroll would be the whole content, so clamping waits until the
		// view has one.
		if (getWidth() > 0 && getHeight() > 0) {
			scrollToClamped(getScrollX(), getScrollY());
		}
	}

	/**
	 * Answers without moving. The descriptor keeps the full requested delta and, as consumed, the
	 * part this view can take before it reaches an edge; for example, scroll 900 of max 1000 with
	 * delta 250 gives consumed 100. Null means scrolling is off.
	 */
	private OnGestureListener.ScrollDescriptor canScrollBy(OnGestureListener.Vector2D delta) {
		if (!_scrollingEnabled || delta == null) {
			return null;
		}
		OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
		descriptor.delta = new OnGestureListener.Vector2D(delta);
		int allowedX = delta.x;
		int allowedY = delta.y;
		// While at the default scale, a snapping view moves only along its snapping axis.
		if (isAtAnchorScale()) {
			if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
				allowedY = 0;
			} else if (_snappingType == SnappingType.VERTICAL_ONLY) {
				allowedX = 0;
			}
		}
		int targetX = clamp(getScrollX() + allowedX, 0, getMaxScrollX());
		int targetY = clamp(getScrollY() + allowedY, 0, getMaxScrollY());
		descriptor.consumed = new OnGestureListener.Vector2D(targetX - getScrollX(), targetY - getScrollY());
		return descriptor;
	}

	/**
	 * Applies the consumed part decided by canScrollBy, not the raw delta, and returns what really
	 * moved; the part of the delta that did not move goes to pullEdges.
	 */
	private OnGestureListener.Vector2D doScrollBy(OnGestureListener.Vector2D delta, OnGestureListener.ScrollDescriptor descriptor) {
		if (!_scrollingEnabled || descriptor == null) {
			return new OnGestureListener.Vector2D(0, 0);
		}
		// A drag takes over from a running fling or snap.
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
		int oldX = getScrollX();
		int oldY = getScrollY();
		scrollToClamped(oldX + descriptor.consumed.x, oldY + descriptor.consumed.y);
		OnGestureListener.Vector2D done = new OnGestureListener.Vector2D(getScrollX() - oldX, getScrollY() - oldY);
		if (delta != null) {
			pullEdges(delta.x - done.x, delta.y - done.y);
		}
		return done;
	}

	/**
	 * At the anchor scale with snapping on, a fling moves exactly one chunk along the snapping
	 * axis through a timed snap; otherwise it starts a free fling within the content bounds. It
	 * returns false when it starts nothing.
	 */
	private boolean fling(float velocityX, float velocityY) {
		if (!_scrollingEnabled || _isScaling) {
			return false;
		}
		int startX = getScrollX();
		int startY = getScrollY();
		if (isAtAnchorScale() && _snappingType == SnappingType.HORIZONTAL_ONLY) {
			// A fling that runs mostly across the snapping axis, or is slower than the threshold,
			// starts nothing here.
			if (Math.abs(velocityX) <= Math.abs(velocityY) || Math.abs(velocityX) < _minChunkFlingVelocity) {
				return false;
			}
			// The finger moving left (negative velocity) brings the next chunk.
			float chunk = getScaledChunkWidth();
			int count = getHorizontalChunkCount();
			// The target comes from the chunk under the left edge. Moving forward takes the next
			// chunk; moving back uses startX - 1, so a view resting on a boundary goes to the
			// previous chunk. For example, with chunk 500, startX 1000 gives 3 forward and 1 back,
			// while 1200 gives 2 back.
			int target = velocityX < 0 ? chunkAt(startX, chunk, count) + 1 : chunkAt(startX - 1, chunk, count);
			// The index stays within the chunks and the start within the max scroll, so a last,
			// partial chunk ends flush with the view's right edge.
			int targetX = clamp(chunkStart(clamp(target, 0, count - 1), chunk), 0, getMaxScrollX());
			return startSnap(targetX, startY);
		} else if (isAtAnchorScale() && _snappingType == SnappingType.VERTICAL_ONLY) {
			if (Math.abs(velocityY) <= Math.abs(velocityX) || Math.abs(velocityY) < _minChunkFlingVelocity) {
				return false;
			}
			float chunk = getScaledChunkHeight();
			int count = getVerticalChunkCount();
			// Same choice as in the horizontal case, on the vertical axis.
			int target = velocityY < 0 ? chunkAt(startY, chunk, count) + 1 : chunkAt(startY - 1, chunk, count);
			int targetY = clamp(chunkStart(clamp(target, 0, count - 1), chunk), 0, getMaxScrollY());
			return startSnap(startX, targetY);
		}

		// Free fling: taken only when the content can move in the fling's direction.
		boolean canMoveX = (velocityX < 0 && startX < getMaxScrollX()) || (velocityX > 0 && startX > 0);
		boolean canMoveY = (velocityY < 0 && startY < getMaxScrollY()) || (velocityY > 0 && startY > 0);
		if (!canMoveX && !canMoveY) {
			return false;
		}
		// The velocities are negated because the scroller moves the scroll offset, which runs
		// opposite to the finger. An axis that cannot move gets zero velocity, so the fling stays
		// on the other axis.
		_scroller.fling(startX, startY, canMoveX ? -Math.round(velocityX) : 0, canMoveY ? -Math.round(velocityY) : 0,
				0, getMaxScrollX(), 0, getMaxScrollY());
		postInvalidateOnAnimation();
		return true;
	}

	/**
	 * Moves to the nearest chunk boundary along the snapping axis, at the default scale only.
	 */
	private void snapToChunk() {
		// When zoomed away from the anchor, the view stays where the user left it.
		if (!isAtAnchorScale()) {
			return;
		}
		if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
			float chunk = getScaledChunkWidth();
			if (chunk > 0) {
				// Rounds to the nearest chunk. For example, with chunk 500, scroll 1260 gives
				// 2.52, which rounds to 3, so the view moves to 1500; scroll 1240 would return to
				// 1000.
				int index = clamp(Math.round(getScrollX() / chunk), 0, getHorizontalChunkCount() - 1);
				startSnap(clamp(chunkStart(index, chunk), 0, getMaxScrollX()), getScrollY());
			}
		} else if (_snappingType == SnappingType.VERTICAL_ONLY) {
			float chunk = getScaledChunkHeight();
			if (chunk > 0) {
				int index = clamp(Math.round(getScrollY() / chunk), 0, getVerticalChunkCount() - 1);
				startSnap(getScrollX(), clamp(chunkStart(index, chunk), 0, getMaxScrollY()));
			}
		}
	}

	/**
	 * Animates from the current offset over the fixed snap duration, with computeScroll driving
	 * each frame; when the view is already at the target, nothing starts and false is returned.
	 */
	private boolean startSnap(int targetX, int targetY) {
		int dx = targetX - getScrollX();
		int dy = targetY - getScrollY();
		if (dx == 0 && dy == 0) {
			return false;
		}
		_scroller.startScroll(getScrollX(), getScrollY(), dx, dy, SNAP_DURATION_MS);
		postInvalidateOnAnimation();
		return true;
	}

	// endregion

	// region scaling

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (!_scalingEnabled) {
			return false;
		}
		// A running fling or snap is stopped so it cannot fight the zoom; a false answer above
		// leaves _isScaling unset, so onScale and onScaleEnd do nothing.
		finishAnimation();
		_isScaling = true;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (!_isScaling) {
			return false;
		}
		// The detector's factor is relative to the previous event, so it multiplies the current
		// scale; for example, 1.2 at scale 1.5 gives 1.8, which is then clamped to the limits.
		float newScale = clamp(_scale * detector.getScaleFactor(), _minScale, _maxScale);
		getLocationOnScreen(_location);
		// The focus is made relative to this view by subtracting its position on screen.
		applyScale(newScale, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (!_isScaling) {
			return;
		}
		_isScaling = false;
		float newScale = _scale;
		// Ending within 2% of the anchor returns to it exactly, so chunk snapping works again; for
		// example, anchor 1 and an end scale of 1.015 become 1.
		if (Math.abs(newScale - _anchorScale) <= _anchorScale * SCALE_SNAP_TOLERANCE) {
			newScale = _anchorScale;
		}
		getLocationOnScreen(_location);
		// This final applyScale marks the scale as resting so scalable children can render at it;
		// snapToChunk then acts only if the scale came back to the anchor.
		applyScale(newScale, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], true);
		snapToChunk();
	}

	/**
	 * Toggles the zoom. At the anchor, it zooms around the tapped point to twice the anchor,
	 * limited to the scale range; otherwise it returns to the anchor and snaps. For example,
	 * anchor 0.8 with limits 0.8 to 3.2 zooms to 1.6.
	 */
	private boolean doubleTapZoom(MotionEvent e) {
		if (!_doubletapEnabled || !_scalingEnabled) {
			return false;
		}
		getLocationOnScreen(_location);
		float focusX = e.getX() - _location[0];
		float focusY = e.getY() - _location[1];
		if (isAtAnchorScale()) {
			applyScale(clamp(_anchorScale * DOUBLE_TAP_ZOOM, _minScale, _maxScale), focusX, focusY, true);
		} else {
			applyScale(_anchorScale, focusX, focusY, true);
			snapToChunk();
		}
		return true;
	}

	/**
	 * Changes the scale so that the content point under the focus (in view pixels) stays there.
	 */
	private void applyScale(float newScale, float focusX, float focusY, boolean isAnchor) {
		// Finds the content point under the focus at the old effective scale, then scrolls so that
		// the same point lies under the focus at the new one. For example, scroll 200, focus 100,
		// old 1 and new 2 put content 300 at 600, so the scroll becomes 500.
		float oldEffective = getEffectiveScale();
		float contentX = (getScrollX() + focusX) / oldEffective;
		float contentY = (getScrollY() + focusY) / oldEffective;
		// A pending position wins over the focus, so a scale set before layout keeps the position
		// that scrollToScaledPosition asked for at the top left corner.
		if (_pendingPosition != null) {
			contentX = _pendingPosition[0];
			contentY = _pendingPosition[1];
			focusX = 0;
			focusY = 0;
		}
		_scale = newScale;
		float newEffective = getEffectiveScale();
		DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ScrollView2D scale %f (default %f)", newEffective, getEffectiveAnchorScale());

		// The max scroll is computed from the scale, not from layout, so the clamp below already
		// uses the new content size before the re-layout happens.
		_contentView.requestLayout();
		scrollToClamped(Math.round(contentX * newEffective - focusX), Math.round(contentY * newEffective - focusY));
		// Scalable content drops and renders its bitmaps when told a scale, so it is told only of
		// a new scale, or that a changing scale has come to rest.
		if (newEffective != _childrenScale || isAnchor != _childrenScaleIsAnchor) {
			setChildrenScale(isAnchor);
		}
		awakenScrollBars();
	}

	private void setChildrenScale(boolean isAnchor) {
		// Records what the children are told, for applyScale's change test, then passes it to
		// every child of the content view.
		_childrenScale = getEffectiveScale();
		_childrenScaleIsAnchor = isAnchor;
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			setChildScale(_contentView.getChildAt(i), isAnchor);
		}
	}

	/**
	 * Passes the current scale to a child: a nested scroll view scales its own content by it, and
	 * scalable content is told the scale and its visible part.
	 */
	private void setChildScale(View child, boolean isAnchor) {
		// Other kinds of children get no scale; they are only laid out at their scaled bounds.
		if (child instanceof ScrollView2D) {
			((ScrollView2D) child).setParentScale(getEffectiveScale(), isAnchor);
		} else if (child instanceof IScalableContent) {
			((IScalableContent) child).setScalingFactor(getEffectiveAnchorScale(), getEffectiveScale(),
					getChildViewport(child), isAnchor);
		}
	}

	/**
	 * Keeps this view's unscaled position while the outer scale changes: the position is read at
	 * the old effective scale, the parent scale is swapped, and the same point is scrolled to at
	 * the new one. A repeat with the same scale and rest state returns early.
	 */
	private void setParentScale(float parentScale, boolean isAnchor) {
		if (parentScale == _parentScale && isAnchor == _childrenScaleIsAnchor) {
			return;
		}
		float x = toUnscaledX(getScrollX());
		float y = toUnscaledY(getScrollY());
		if (_pendingPosition != null) {
			x = _pendingPosition[0];
			y = _pendingPosition[1];
		}
		_parentScale = parentScale;
		_contentView.requestLayout();
		scrollToClamped(Math.round(x * getEffectiveScale()), Math.round(y * getEffectiveScale()));
		setChildrenScale(isAnchor);
	}

	/**
	 * Tells zoomed scalable children which part of them is now visible.
	 */
	private void updateChildViewports() {
		// At the anchor scale nothing is sent; only zoomed content needs its visible part.
		if (getEffectiveScale() == getEffectiveAnchorScale()) {
			return;
		}
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent && !(child instanceof ScrollView2D)) {
				((IScalableContent) child).setViewportWhenScaled(getChildViewport(child), true);
			}
		}
	}

	/**
	 * @return the visible part of a child, in the child's own scaled pixels
	 */
	private Rect getChildViewport(View child) {
		// The viewport is the visible window in this view's scaled content pixels. Before the view
		// has a size, the rectangle from setScalingFactor is used instead, and with neither the
		// answer is null.
		if (getWidth() > 0 && getHeight() > 0) {
			_tmpRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
		} else if (!_initialViewport.isEmpty()) {
			_tmpRect.set(_initialViewport);
		} else {
			return null;
		}
		getScaledChildBounds(child, _childRect);
		// A new rectangle each time, because it is handed to the child, while the scratch
		// rectangles are reused.
		Rect viewport = new Rect();
		UiUtils.setChildViewportRectRelativeToParentViewportRect(_childRect, _tmpRect, viewport);
		return viewport;
	}

	/**
	 * Scales both edges rather than the size, so rounding never opens gaps; for example, margin
	 * 100 and width 150 at scale 1.5 give 150 to 375.
	 */
	private void getScaledChildBounds(View child, Rect out) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		float scale = getEffectiveScale();
		if (params instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
			out.set(Math.round(rlp.leftMargin * scale), Math.round(rlp.topMargin * scale),
					Math.round((rlp.leftMargin + rlp.width) * scale), Math.round((rlp.topMargin + rlp.height) * scale));
		} else {
			// Children without relative layout parameters fill the whole scaled content.
			out.set(0, 0, getScaledContentWidth(), getScaledContentHeight());
		}
	}

	// endregion

	// region layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view takes the size its parent offers, while the content view is measured exactly
		// at the scaled content size, which may be larger so that it can be scrolled.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		_contentView.measure(MeasureSpec.makeMeasureSpec(getScaledContentWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getScaledContentHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The content sits at 0,0; scrolling moves this view's offset, not the content.
		_contentView.layout(0, 0, getScaledContentWidth(), getScaledContentHeight());

		if (getWidth() > 0 && getHeight() > 0) {
			// A position stored before the view had a size is applied now, at whatever scale
			// holds.
			if (_pendingPosition != null) {
				float scale = getEffectiveScale();
				int x = Math.round(_pendingPosition[0] * scale);
				int y = Math.round(_pendingPosition[1] * scale);
				_pendingPosition = null;
				int oldX = getScrollX();
				int oldY = getScrollY();
				scrollToClamped(x, y);
				// A scroll that does not move triggers no onScrollChanged, so in that case the
				// listeners are called here.
				if (oldX == getScrollX() && oldY == getScrollY()) {
					// Now that the viewport has its size, the listeners learn its real extent.
					notifyScrollListeners(oldX, oldY);
				}
			} else {
				clampScroll();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The side glows are drawn rotated, so their width is the view's height.
		_edgeLeft.setSize(h, w);
		_edgeRight.setSize(h, w);
		_edgeTop.setSize(w, h);
		_edgeBottom.setSize(w, h);
		// Only the change from zero size counts, and an already pending position is kept.
		if (_pendingPosition == null && oldw == 0 && oldh == 0) {
			// Remembered so that onLayout tells the listeners the first real viewport.
			_pendingPosition = new float[] { toUnscaledX(getScrollX()), toUnscaledY(getScrollY()) };
		}
	}

	// endregion

	// region edge glow

	private void pullEdges(int remainingX, int remainingY) {
		// The remainders are the parts of a drag this view could not move. A glow shows only if
		// that axis has scroll room, glow is on, and no enclosing scroll view can still take that
		// part. The pull is the remainder as a fraction of the view size; for example, 60 pixels
		// on a 600 wide view pulls 0.1.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (remainingX != 0 && _horizontalOverscrollType == OverscrollType.GLOW && getMaxScrollX() > 0
				&& !ancestorCanScroll(remainingX, 0)) {
			(remainingX < 0 ? _edgeLeft : _edgeRight).onPull(Math.abs(remainingX) / (float) getWidth());
			postInvalidateOnAnimation();
		}
		if (remainingY != 0 && _verticalOverscrollType == OverscrollType.GLOW && getMaxScrollY() > 0
				&& !ancestorCanScroll(0, remainingY)) {
			(remainingY < 0 ? _edgeTop : _edgeBottom).onPull(Math.abs(remainingY) / (float) getHeight());
			postInvalidateOnAnimation();
		}
	}

	private boolean ancestorCanScroll(int dx, int dy) {
		// Walks every ancestor, not only the nearest, and asks each scroll view without moving it.
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ScrollView2D) {
				ScrollView2D ancestor = (ScrollView2D) parent;
				OnGestureListener.ScrollDescriptor descriptor = ancestor.canScrollBy(new OnGestureListener.Vector2D(dx, dy));
				if (descriptor != null && (descriptor.consumed.x != 0 || descriptor.consumed.y != 0)) {
					return true;
				}
			}
		}
		return false;
	}

	private void releaseEdges() {
		_edgeLeft.onRelease();
		_edgeRight.onRelease();
		_edgeTop.onRelease();
		_edgeBottom.onRelease();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The glows are drawn after the content, in scrolled coordinates, so each is translated by
		// the scroll offset to stay fixed on screen and rotated to face inward from its own edge.
		// Another frame is requested while any glow still animates.
		boolean more = false;
		int width = getWidth();
		int height = getHeight();
		if (!_edgeTop.isFinished()) {
			int save = canvas.save();
			canvas.translate(getScrollX(), getScrollY());
			more |= _edgeTop.draw(canvas);
			canvas.restoreToCount(save);
		}
		if (!_edgeBottom.isFinished()) {
			int save = canvas.save();
			canvas.translate(getScrollX() + width, getScrollY() + height);
			canvas.rotate(180);
			more |= _edgeBottom.draw(canvas);
			canvas.restoreToCount(save);
		}
		if (!_edgeLeft.isFinished()) {
			int save = canvas.save();
			canvas.translate(getScrollX(), getScrollY() + height);
			canvas.rotate(270);
			more |= _edgeLeft.draw(canvas);
			canvas.restoreToCount(save);
		}
		if (!_edgeRight.isFinished()) {
			int save = canvas.save();
			canvas.translate(getScrollX() + width, getScrollY());
			canvas.rotate(90);
			more |= _edgeRight.draw(canvas);
			canvas.restoreToCount(save);
		}
		if (more) {
			postInvalidateOnAnimation();
		}
	}

	// endregion

	// region sizes and units

	private float getEffectiveScale() {
		// For example, a scale of 2 inside a parent at 1.5 shows the content at 3.
		return _scale * _parentScale;
	}

	private float getEffectiveAnchorScale() {
		return _anchorScale * _parentScale;
	}

	/**
	 * Uses exact float equality, so only the 2% settle in onScaleEnd and the double-tap return
	 * bring chunk snapping back after a zoom.
	 */
	private boolean isAtAnchorScale() {
		return _scale == _anchorScale;
	}

	private int getScaledContentWidth() {
		return Math.round(_chunkWidth * _horizontalChunks * getEffectiveScale());
	}

	private int getScaledContentHeight() {
		return Math.round(_chunkHeight * _verticalChunks * getEffectiveScale());
	}

	private float getScaledChunkWidth() {
		return _chunkWidth * getEffectiveScale();
	}

	private float getScaledChunkHeight() {
		return _chunkHeight * getEffectiveScale();
	}

	private int getHorizontalChunkCount() {
		// Fractional counts round up, ignoring a tiny excess from float error: 2.5 gives 3 chunks,
		// 3.0004 gives 3, and 0 gives 1.
		return Math.max(1, (int) Math.ceil(_horizontalChunks - 0.001f));
	}

	private int getVerticalChunkCount() {
		return Math.max(1, (int) Math.ceil(_verticalChunks - 0.001f));
	}

	private int getMaxScrollX() {
		// Zero when the content fits, so such an axis never scrolls.
		return Math.max(0, getScaledContentWidth() - getWidth());
	}

	private int getMaxScrollY() {
		return Math.max(0, getScaledContentHeight() - getHeight());
	}

	/**
	 * Chunk boundaries are rounded the same way everywhere, so a position at a boundary always
	 * belongs to the chunk that starts there.
	 */
	private static int chunkStart(int index, float scaledChunk) {
		// For example, a chunk of 333.5 gives starts 0, 334 and 667.
		return Math.round(index * scaledChunk);
	}

	/**
	 * Guesses the index from the pixel's centre, then corrects it by one against the rounded chunk
	 * starts, so a pixel belongs to the chunk whose rounded start is at or before it. For example,
	 * with chunk 333.5, pixel 333 is in chunk 0, because chunk 1 starts at 334. A non-positive
	 * chunk size gives 0.
	 */
	private static int chunkAt(int pixel, float scaledChunk, int count) {
		if (scaledChunk <= 0) {
			return 0;
		}
		int index = (int) Math.floor((pixel + 0.5f) / scaledChunk);
		if (chunkStart(index + 1, scaledChunk) <= pixel) {
			index++;
		} else if (chunkStart(index, scaledChunk) > pixel) {
			index--;
		}
		return clamp(index, 0, count - 1);
	}

	/**
	 * A scaled position on a chunk boundary converts to that boundary exactly, so positions stay
	 * whole multiples of the chunk size whatever the scale.
	 */
	private int toUnscaledX(int scaledX) {
		float chunk = getScaledChunkWidth();
		// The huge count means the index gets no practical upper clamp here.
		int index = chunkAt(scaledX, chunk, Integer.MAX_VALUE);
		// For example, chunk 768 at scale 0.75: scaled 1152 is the start of chunk 2 and maps to
		// exactly 1536.
		if (chunk > 0 && chunkStart(index, chunk) == scaledX) {
			return index * _chunkWidth;
		}
		// Off a boundary, the position is divided by the scale and rounded; for example, scaled
		// 750 at 1.5 gives 500.
		return Math.round(scaledX / getEffectiveScale());
	}

	private int toUnscaledY(int scaledY) {
		float chunk = getScaledChunkHeight();
		// Same mapping as toUnscaledX, on the vertical axis.
		int index = chunkAt(scaledY, chunk, Integer.MAX_VALUE);
		if (chunk > 0 && chunkStart(index, chunk) == scaledY) {
			return index * _chunkHeight;
		}
		return Math.round(scaledY / getEffectiveScale());
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	// endregion

	/**
	 * Holds the children of the scroll view and lays them out at their unscaled margins and sizes
	 * times the scale.
	 */
	private final class ContentView extends ViewGroup {

		ContentView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the exact size the scroll view measured for it, and gives each child an exact
			// size from its scaled layout parameters, whatever the child would ask for.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Gone children are neither measured nor laid out.
				if (child.getVisibility() == GONE) {
					continue;
				}
				getScaledChildBounds(child, _childRect);
				child.measure(MeasureSpec.makeMeasureSpec(_childRect.width(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(_childRect.height(), MeasureSpec.EXACTLY));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				// Both edges are rounded from scaled positions, so neighbouring children meet.
				getScaledChildBounds(child, _childRect);
				child.layout(_childRect.left, _childRect.top, _childRect.right, _childRect.bottom);
			}
		}
	}
}
