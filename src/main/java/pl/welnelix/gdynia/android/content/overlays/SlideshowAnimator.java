package pl.welnelix.gdynia.android.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class SlideshowAnimator implements Animator.AnimatorListener {

    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final Object _synchronizer;
    private final AnimatorSet _animatorSet;
    @Inject AnimatorSetFactory _animatorSetFactory;

    private Signal.Handler<StateView> _handler;

    private final boolean _needsSoftwareRendering;
    private boolean _isCanceled = false; // Set only when the animation was canceled, not when it completed
    private boolean _isTerminated = false; // Animation terminated, complete or canceled. Blocks restarting of the canceled animation

    /**
     * SlideshowAnimator constructor.
     *
     * @param msoView View to be current displayed MSO, for blocking.
     * @param fadeInView View to fade in.
     * @param fadeOutView View to fade out.
     * @param fadeAnimationDuration Animation duration in milliseconds.
     * @param signalFactory Unused.
     * @param synchronizer Lock object used to synchronize animation with actual runtime MSO state.
     */
    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int fadeAnimationDuration, SignalFactory signalFactory, Object synchronizer) {

        MainApplication.getApplication().getApplicationGraph().inject(this);

        // At least one view is required; either one alone may be null, giving a one-sided fade
        // with a single animator.
        if (fadeInView == null && fadeOutView == null)
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        // Uses the injected factory, so the inject call above must run first or this dereferences
        // null.
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        Collection<Animator> animatorList = new ArrayList<>();

        if (_fadeInView != null) {
            Animator animFadeIn = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0, 1);
            animFadeIn.setDuration(fadeAnimationDuration);
            animatorList.add(animFadeIn);
        }

        if (_fadeOutView != null) {
            Animator animFadeOut = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1, 0);
            animFadeOut.setDuration(fadeAnimationDuration);
            animatorList.add(animFadeOut);
        }

        _animatorSet.addListener(this);
        _animatorSet.playTogether(animatorList);

        // Software layers are used only on API 15; every other level leaves layer types untouched.
        _needsSoftwareRendering = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    /**
     * Sets the handler for the animation to notify whenever the fade animation completes (whilst it has not been cancelled).
     * @param handler Handler to set as completed notification listener.
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    /**
     * Starts the animation. You cannot restart canceled animation.
     */
    public void start() {

        synchronized (_synchronizer) {

            // Once terminated, by completion or cancel, start does nothing, so a finished or
            // canceled animator cannot be run again.
            if (!_isTerminated) {

                if (_fadeInView != null) {

                    if (_needsSoftwareRendering)
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);

                    // The incoming view becomes visible before the fade starts, so the fade from
                    // alpha 0 to 1 is shown.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if (_fadeOutView != null) {
                    if (_needsSoftwareRendering)
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }

                _animatorSet.start();
            }
        }
    }

    /**
     * Cancel animation and end operations.
     * You cannot restart canceled animation.
     */
    public void cancel() {
        terminate(false);
    }

    /**
     *
     * @return True if this animation was canceled, false otherwise (including complete animation that was NOT canceled).
     */
    public boolean isCanceled() {
        return _isCanceled;
    }

    /**
     * Final stop called either when animation is complete or cancelled.
     *
     * @param isCompleted True if completed, false otherwise (cancelled).
     */
    private void terminate(boolean isCompleted) {

        synchronized (_synchronizer) {

            // Once canceled, any later call is ignored, including the end callback that the end()
            // call below triggers; a completed run does not set this flag.
            if (!_isCanceled) {

                _isTerminated = true;

                if (!isCompleted) {

                    _isCanceled = true;

                    // end() jumps both views to their final alpha and fires onAnimationEnd, which
                    // re-enters terminate(true); the guard above turns that re-entry into a no-op.
                    if (_animatorSet.isRunning())
                        _animatorSet.end();

                    // Hardware layers are restored only on cancel; after a normal completion the
                    // views stay on the software layer type.
                    if (_fadeInView != null && _needsSoftwareRendering)
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);

                    if (_fadeOutView != null && _needsSoftwareRendering)
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }

                // Runs on both completion and cancel, so the faded-out view is always blocked
                // again behind the MSO view.
                if (_fadeOutView != null)
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);

                // Only a completed run notifies the handler; the argument may be null when there
                // was no fade-in view.
                if (isCompleted && _handler != null)
                    _handler.onDispatch(_fadeInView); // dispatch the faded-in StateView to the handler
            }
        }
    }

    /// Animation listener implementation.

    public void onAnimationCancel(Animator arg0) {
    }
    /**
     * Every end, including one forced by cancel, reaches terminate; whether the handler fires
     * depends on the cancel flag.
     */
    public void onAnimationEnd(Animator arg0) {
        terminate(true);
    }
    public void onAnimationRepeat(Animator arg0) {
    }
    public void onAnimationStart(Animator arg0) {
    }
}
