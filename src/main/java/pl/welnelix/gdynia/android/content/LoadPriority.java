/*
 * Ranks content load requests so that the more urgent request compares as greater. compareTo
 * checks three things in turn. First, a TILE_BACKGROUND request sits below any other content type.
 * Next, a lower lifecycle-state ordinal ranks higher. Last, a larger sub-priority wins, and on a
 * tie the earlier ContentType constant wins. Instances are immutable, and all fields are set only
 * in the constructor.
 */
package pl.welnelix.gdynia.android.content;

import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order matters: compareTo uses ordinal() as the final tie-break, so a constant
     * listed earlier ranks above one listed later.
     */
    public enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND,
    }

    private final ContentType                  _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int                          _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int priority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = priority;
    }

    @Override
    public int compareTo(LoadPriority another)
    {
        // The default of -1 is what a null argument gets. It is also the result when this state's
        // ordinal is greater than the other's, because that case skips the whole block below.
        int res = -1;
        if (another != null)
        {
            // Tile backgrounds rank below every other content type.
            if (_contentType == ContentType.TILE_BACKGROUND)
            {
                if (another._contentType != ContentType.TILE_BACKGROUND)
                {
                    return -1;
                }
            }
            else if (another._contentType == ContentType.TILE_BACKGROUND)
            {
                return 1;
            }

            // When both requests are TILE_BACKGROUND, or neither is, the comparison falls through
            // to here. The lifecycle ordinal decides first, then the sub-priority.
            if (_lifecycleState.ordinal() <= another._lifecycleState.ordinal())
            {
                if (another._lifecycleState.ordinal() > _lifecycleState.ordinal())
                {
                    // Lifecycle states that have a lower ordinal position in the enum indicate a higher priority
                    res = 1;
                }
                else
                {
                    int diff = _subPriority - another._subPriority;

                    if (diff > 0)
                    {
                        res = 1;
                    }
                    else if (diff >= 0)
                    {
                        // For the same state and sub-priority, OVERLAY_VIEWPORT (ordinal 0)
                        // against OVERLAY (ordinal 2) gives 2 - 0 = 2, so the viewport overlay
                        // compares greater. Equal content types give 0.
                        res = another._contentType.ordinal() - _contentType.ordinal();
                    }
                }
            }
        }

        return res;
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" +
               _subPriority;
    }
}
