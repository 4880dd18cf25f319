/*
 * Stacks an optional background, a required foreground and an optional viewport child in the same
 * bounds, and fades the foreground in over the background once the foreground reports full
 * readiness. The anonymous lifecycle delegate passes each lifecycle event to every present child
 * before handling it for this view. This view's ready state follows the foreground, and falls back
 * to PARTIAL when only the background has something to show. Foreground readiness adds or lifts
 * this view's own visibility blocker on the foreground. Lifting it starts the crossfade, which
 * runs on the UI thread, is posted from other threads, or waits for attach when the view has no
 * handler.
 */
package pl.welnelix.gdynia.android.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegate;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.UiUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    /**
     * Filled from the application graph inside the constructor; every thread check and UI post in
     * this class goes through it.
     */
    @Inject
    ThreadUtils _threadUtils;

    protected final IContent _backgroundView;
    /**
     * Never null, because the constructor rejects a null foreground; background and viewport may
     * be null, and every use checks them.
     */
    protected final IContent _foregroundView;
    protected final IContent _viewportView;
    /**
     * Passed to AlphaAnimation.setDuration, so it is in milliseconds; above zero the foreground
     * fades in, and zero or below shows it without animation.
     */
    private final int        _crossfadeDuration;

    protected final ContentLifecycleDelegate _lifecycleDelegate;

    private final Signal.Handler<IContent>    _foregroundReadyHandler;
    private Signal.Handler<IContent>          _backgroundReadyHandler          = null;
    /**
     * Created only when there is a background, since it only toggles blockers on the background;
     * null otherwise.
     */
    private final Signal.Handler<Integer>     _foregroundChangingVisibilityHandler;

    /**
     * Set when a crossfade is requested off the UI thread while the view is detached, and consumed
     * in onAttachedToWindow; the object also serves as the lock for that handshake.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach         = new AtomicBoolean(false);
    /**
     * True from a crossfade request until the fade ends, is cancelled, or is skipped for a
     * non-positive duration; while true, the foreground becoming visible does not hide the
     * background.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * The last accepted scale; only positive values are stored here.
     */
    private float  _viewportViewScale = 1.0f;
    /**
     * Scratch rects reused on every scaling call, touched only under synchronized(this).
     */
    private final Rect   _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect   _viewportRect     = new Rect(0, 0, 0, 0);

    public CrossfadeView(final Context applicationContext, final LoadPriority.ContentType contentType, final IContent backgroundView,
            final IContent foregroundView, final IContent viewportView, final SignalFactory signalFactory, final int crossfadeDuration)
    {
        super(applicationContext);
        ((MainApplication) applicationContext.getApplicationContext()).getApplicationGraph().inject(this);

        if (foregroundView == null)
        {
            throw new IllegalArgumentException("Foreground view was null");
        }

        // The scaling methods cast the viewport to IScalableContent, so a wrong type fails here
        // instead; a null viewport passes the check.
        if (viewportView != null && viewportView instanceof IScalableContent == false)
        {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;

        // Each lifecycle override notifies background, foreground and viewport, in that order,
        // before the base delegate handles the event for this view.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
        {
            @Override
            public void onInView()
            {
                if (_backgroundView != null)
                {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }

            @Override
            public void onNear(final int absoluteChapterIndex, final WindowLocation windowLocation)
            {
                if (_backgroundView != null)
                {
                    _backgroundView.getLifecycleDelegate().onNear(absoluteChapterIndex, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(absoluteChapterIndex, windowLocation);
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().onNear(absoluteChapterIndex, windowLocation);
                }
                super.onNear(absoluteChapterIndex, windowLocation);
            }

            @Override
            public void onFar(final int absoluteChapterIndex, final WindowLocation windowLocation)
            {
                if (_backgroundView != null)
                {
                    _backgroundView.getLifecycleDelegate().onFar(absoluteChapterIndex, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(absoluteChapterIndex, windowLocation);
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().onFar(absoluteChapterIndex, windowLocation);
                }
                // The ready state is recomputed after the children have reacted to going far, so
                // the base delegate sees the updated value.
                updateReadyState();
                super.onFar(absoluteChapterIndex, windowLocation);
            }

            @Override
            public void onOutside()
            {
                if (_backgroundView != null)
                {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Leaving resets this view to NONE directly without consulting the children,
                // unlike onFar.
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar()
            {
                if (_backgroundView != null)
                {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onExitFar();
            }

            @Override
            public boolean addVisibilityBlocker(final Object blocker)
            {
                // The viewport gets the same blocker key so it hides and shows with the
                // foreground, but only the foreground's result is returned.
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(final Object blocker)
            {
                if (_viewportView != null)
                {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }
                boolean startedCrossfadeAnimation = false;
                // When the foreground's delegate reports true for this removal, the fade is
                // started and true is returned; the viewport's result never affects the return
                // value.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker))
                {
                    postCrossfadeToForegroundView();
                    startedCrossfadeAnimation = true;
                }
                return startedCrossfadeAnimation;
            }
        };

        // Listen for a full render of the foreground, so the foreground is only shown once it is fully ready
        _foregroundReadyHandler = new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(final IContent sender)
            {
                // On NONE or PARTIAL, any running fade is stopped and this view blocks the
                // foreground and viewport through the overridden delegate. On FULL that block is
                // lifted, which starts the crossfade in removeVisibilityBlocker.
                if (sender.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
                {
                    // Cancel animation if still running
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                }
                else
                {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };

        // Registered only after _lifecycleDelegate exists, because the handler calls it.
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        // Setup views.
        if (_backgroundView != null)
        {
            // Index -1 appends, so the background is drawn first, under the foreground and
            // viewport that are added later.
            addView(_backgroundView.getView(), -1);

            _backgroundReadyHandler = new Signal.Handler<IContent>()
            {
                @Override
                public void onDispatch(final IContent sender)
                {
                    // Background readiness feeds into this view's ready state.
                    updateReadyState();
                }
            };

            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // On VISIBLE without a crossfade, the background is hidden at once since nothing fades
            // over it; during a crossfade it stays until the animation ends. On INVISIBLE the
            // block is lifted so the background shows again.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>()
            {
                @Override
                public void onDispatch(final Integer visibility)
                {
                    switch (visibility)
                    {
                        case VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get())
                            {
                                // If we are not crossfading when the foreground  becomes visible add this as a visibility blocker to the background.
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        case INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                        default:
                            break;
                    }
                }
            };

            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        }
        else
        {
            // The field is final, so this branch must assign it.
            _foregroundChangingVisibilityHandler = null;
        }

        addView(_foregroundView.getView(), -1);

        if (_viewportView != null)
        {
            addView(_viewportView.getView(), -1);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /**
     * The background is told about entering the screen only while the foreground is not FULL, that
     * is, while the background may still be what is shown.
     */
    @Override
    public void onImmediateScreenEnter()
    {
        if (_backgroundView instanceof OnImmediateScreenChangeListener &&
                (_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL))
        {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit()
    {
    }

    /**
     * Maps the foreground state onto this view; the background matters only when the foreground is
     * at NONE. For example, foreground NONE with a PARTIAL background gives PARTIAL, foreground
     * NONE with no background gives NONE, and foreground PARTIAL gives PARTIAL whatever the
     * background.
     */
    private void updateReadyState()
    {
        switch (_foregroundView.getLifecycleDelegate().getReadyState())
        {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                }
                else
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
            default:
                break;
        }
    }

    private void postCrossfadeToForegroundView()
    {
        // Set before branching, so a foreground visibility change that arrives before the
        // animation begins does not hide the background early.
        _crossfadeToForegroundInitiated.set(true);

        if (_threadUtils.isMainThread())
        {
            crossfadeToForegroundView();
        }
        else
        {
            // Try to crossfade if not detached
            synchronized (_needsCrossfadeOnAttach)
            {
                // A null handler means the view is detached and cannot post. onAttachedToWindow
                // holds the same lock while it reads the flag, so this check-and-set and that read
                // do not interleave.
                if (getHandler() == null)
                {
                    // Detached - set flag to crossfade on attach
                    _needsCrossfadeOnAttach.set(true);
                }
                else
                {
                    // Posts the shared runnable, which checks the initiated flag again once it
                    // runs on the UI thread.
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0L, true);
                }
            }
        }
    }

    private void crossfadeToForegroundView()
    {
        // Posting callers reach this method on the UI thread; a direct call from any other thread
        // fails fast here.
        if (!_threadUtils.isMainThread())
        {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // A cancel that ran between posting and running has cleared the flag, so the stale post
        // does nothing.
        if (_crossfadeToForegroundInitiated.get())
        {
            if (_crossfadeDuration > 0)
            {
                // Alpha goes from 0 to 1 over the duration, and fill-after keeps the foreground
                // opaque afterwards. For example, a duration of 300 fades the foreground in over
                // 300 ms while the background still shows beneath it.
                final AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(_crossfadeDuration);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(final Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation)
                    {
                        // Hide the background once the foreground has faded in
                        if (_backgroundView != null)
                        {
                            // The background is hidden only now, so it never disappears before the
                            // foreground fully covers it.
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });
                // The start time is the animation clock's current time, so the fade is measured
                // from this call; setAnimation attaches it, and it plays as the view draws.
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                _foregroundView.getView().setAnimation(animation);
            }
            else
            {
                // With no fade the flag is simply cleared; the background is not blocked on this
                // path.
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    /**
     * A single shared instance, posted by postCrossfadeToForegroundView.
     */
    private final Runnable _crossfadeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            crossfadeToForegroundView();
        }
    };

    /**
     * Mirrors postCrossfadeToForegroundView: on the UI thread it cancels directly; otherwise it
     * drops a deferred crossfade when detached, or posts the cancel when attached.
     */
    private void postCancelCrossfadeToForegroundView()
    {
        if (_threadUtils.isMainThread())
        {
            cancelCrossfadeToForegroundView();
        }
        else
        {
            synchronized (_needsCrossfadeOnAttach)
            {
                if (getHandler() == null)
                {
                    _needsCrossfadeOnAttach.set(false);
                }
                else
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    /**
     * The animation is cleared only when a crossfade was in flight; getAndSet also resets the
     * flag, so a crossfade still waiting in the queue is skipped.
     */
    private void cancelCrossfadeToForegroundView()
    {
        if (!_threadUtils.isMainThread())
        {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        if (_crossfadeToForegroundInitiated.getAndSet(false))
        {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        synchronized (_needsCrossfadeOnAttach)
        {
            // A crossfade deferred while detached is replayed here; because this runs on the UI
            // thread, postCrossfadeToForegroundView runs it directly. A negative duration drops
            // the deferred request.
            if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0)
            {
                postCrossfadeToForegroundView();
            }
        }
    }

    /**
     * Acts only when animating or when the scale has changed, and ignores non-positive scales
     * without a relayout. For example, at scale 1.0, a call with 1.0 and animate false does
     * nothing, a call with 0 does nothing, and a call with 2.0 stores it, forwards it and requests
     * layout.
     */
    @Override
    public void setScalingFactor(final float absoluteChapterIndex, final float viewportViewScale, final Rect viewportRect, final boolean animate)
    {
        synchronized (this)
        {
            boolean   requestRelayout = false;
            if (animate || viewportViewScale != _viewportViewScale)
            {
                if(viewportViewScale > 0) {
                    _viewportViewScale = viewportViewScale;

                    // Background and foreground are cast without a check, so they must implement
                    // IScalableContent; they get a null rect, since only the viewport child is
                    // given one.
                    if (_backgroundView != null)
                    {
                        ((IScalableContent) _backgroundView).setScalingFactor(absoluteChapterIndex, viewportViewScale, null, animate);
                    }

                    ((IScalableContent) _foregroundView).setScalingFactor(absoluteChapterIndex, viewportViewScale, null, animate);
                    if(_viewportView != null) {
                        // This view's bounds in its parent, together with the caller's
                        // viewportRect, give the viewport child its rect in _viewportRect.
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);
                        ((IScalableContent) _viewportView).setScalingFactor(absoluteChapterIndex, viewportViewScale, _viewportRect, animate);
                    }
                    requestRelayout = true;
                }
            }

            if (requestRelayout)
            {
                // Layout is requested only after a change has been forwarded.
                requestLayout();
            }
        }
    }

    /**
     * Only the viewport child follows the viewport; background and foreground are left unchanged.
     */
    @Override
    public void setViewportWhenScaled(final Rect viewportRect, final boolean animate)
    {
        synchronized (this)
        {
            if(_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, animate);
            }
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType)
    {
        // Returns false and leaves the layer type as it is; this is the IContent method, not
        // View.setLayerType(int, Paint).
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState containerLifecycleState)
    {
        // Sums the estimates of the present children for the same container state; for example,
        // foreground 10, background 4 and viewport 2 give 16.
        int memoryEstimate = _foregroundView.getMemoryEstimate(containerLifecycleState);
        if(_backgroundView != null) {
            memoryEstimate += _backgroundView.getMemoryEstimate(containerLifecycleState);
        }
        if(_viewportView != null) {
            memoryEstimate += _viewportView.getMemoryEstimate(containerLifecycleState);
        }
        return memoryEstimate;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // The spec sizes are taken whatever the mode, so this view claims exactly what the parent
        // offers, and each child may use up to that size.
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // Every child that is not GONE is laid out over the full area from 0,0, so the children
        // stack exactly whatever their measured sizes.
        final int width = getWidth();
        final int height = getHeight();
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                child.layout(0, 0, width, height);
            }
        }
    }
}
