/*
 * A DrawerLayout that takes touches only when a gesture starts near the left screen edge or while
 * the left drawer is showing, and that tells its DpsDrawerListener whenever openDrawer is called.
 * onTouchEvent keeps _forceConsumeGesture set from an edge ACTION_DOWN until that gesture's UP or
 * CANCEL. onInterceptTouchEvent takes touches from children only while the left drawer is visible.
 */
package pl.welnelix.gdynia.android.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;

public class FolioDrawerLayout extends DrawerLayout {

    /**
     * Contains minimum touch point (in pixels) to allow opening drawer
     */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.SWIPE_OPEN_THRESHOLD));

    /**
     * Set only through setDrawerListener. openDrawer dereferences it, so a listener must be set
     * before openDrawer is called.
     */
    private DpsDrawerListener _drawerListener = null;
    private boolean _forceConsumeGesture = false;


    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        super.setDrawerListener(listener);
        // A listener that is not a DpsDrawerListener fails this cast.
        _drawerListener = (DpsDrawerListener) listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getRawX is measured in screen coordinates, so the threshold counts from the left edge of
        // the screen, not the left edge of this layout.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
            _forceConsumeGesture = true;
        }
        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // Stays true through move events and clears on UP or CANCEL; returning true keeps the
            // rest of the gesture coming to this view.
            _forceConsumeGesture = !(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(event);
            return true;
        }
        // Outside the edge zone and with the drawer hidden, the touch is declined and falls
        // through.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isDrawerVisible(Gravity.LEFT) && super.onInterceptTouchEvent(ev);
    }

    /**
     * Forces both measure specs to EXACTLY, so the layout always takes the full given size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The listener type that setDrawerListener requires; subclasses also receive onDrawerOpening
     * with the gravity passed to openDrawer.
     */
    public abstract static class DpsDrawerListener extends SimpleDrawerListener {
        public abstract void onDrawerOpening(int gravity);
    }
}
