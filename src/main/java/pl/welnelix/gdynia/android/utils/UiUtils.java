/*
 * Holds static view helpers. One clips a visible rect to a child's bounds and expresses the result
 * in the child's coordinates; the other schedules a redraw in the way the running Android version
 * supports.
 */
package pl.welnelix.gdynia.android.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public final class UiUtils
{
    private UiUtils()
    {
    }

    /**
     * Writes into out the part of the parent's viewport that falls on the child, in the child's
     * own coordinates. out is empty when the viewport is null or misses the child.
     *
     * @param childPosition the child's bounds in the parent's coordinates
     * @param parentViewport the visible rect in the parent's coordinates
     * @param out the rect to fill
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childPosition, Rect parentViewport, Rect out)
    {
        if (parentViewport == null)
        {
            out.setEmpty();
            return;
        }
        // Copying first lets intersect, which changes the rect in place, work without touching
        // parentViewport. Example: a child at (100,50)-(300,250) and a viewport of (0,0)-(200,200)
        // intersect to (100,50)-(200,200), which then shifts to (0,0)-(100,150).
        out.set(parentViewport);
        if (!out.intersect(childPosition))
        {
            out.setEmpty();
            return;
        }
        out.offset(-childPosition.left, -childPosition.top);
    }

    /**
     * Invalidates the view from any thread, on the next animation frame where the platform
     * offers that.
     */
    public static void postInvalidateWithCompatibility(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }
}
