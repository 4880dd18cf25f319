package pl.welnelix.gdynia.android.content;

import android.graphics.Rect;

/**
 * Content that can be scaled and given a viewport while scaled.
 */
public interface IScalableContent
{
    /**
     * The rectangle may be null; containers in this package pass it only to their viewport child.
     */
    void setScalingFactor(float absoluteChapterIndex, float viewportViewScale, Rect viewportRect, boolean animate);
    void setViewportWhenScaled(Rect viewportRect, boolean animate);
}
