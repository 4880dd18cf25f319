/*
 * Wraps AnimatorSet construction so callers get new sets through an injectable object.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
