/*
 * Wraps a pooled Bitmap with a count that retain raises and release lowers. At zero, the wrapper
 * drops its bitmap and options and hands the bitmap to BitmapPool.returnBitmap, which keeps or
 * recycles it. Every accessor locks the wrapper, so any thread can read the count, bitmap and view
 * data. The pool is only called after the wrapper's lock is let go. The viewport and scaling
 * factor travel with the bitmap for whoever draws it.
 */
package pl.welnelix.gdynia.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

/**
 * A bitmap shared by reference count. It starts with one reference, owned by whoever got it from
 * the BitmapPool; when the last reference is released the bitmap goes back to the pool and
 * getBitmap() returns null from then on.
 */
public class RefCountedBitmap
{
    private final BitmapPool _pool;
    private Bitmap _bitmap;
    /**
     * Starts at one for the creator; after a retain it is 2, and the bitmap goes back only after
     * two releases.
     */
    private int _refCount = 1;
    private BitmapFactory.Options _options;
    private Rect _viewport = null;
    /**
     * 1.0 until set, meaning unscaled.
     */
    private float _scalingFactor = 1.0f;

    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, BitmapFactory.Options options)
    {
        _pool = pool;
        _bitmap = bitmap;
        _options = options;
    }

    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }

    public synchronized void retain()
    {
        // A retain after the last release would count a reference to nothing, so it is only
        // logged.
        if (_bitmap == null)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap.retain() after the bitmap was released");
            return;
        }
        _refCount++;
    }

    public void release()
    {
        Bitmap released = null;
        synchronized (this)
        {
            // Once the count has reached zero, extra releases end here, so the pool never receives
            // the same bitmap twice.
            if (_refCount <= 0)
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap.release() called more often than retain()");
                return;
            }
            _refCount--;
            if (_refCount == 0)
            {
                released = _bitmap;
                _bitmap = null;
                _options = null;
            }
        }
        // Returned outside the wrapper's lock, so the pool's monitor is never taken while this one
        // is held.
        if (released != null)
        {
            _pool.returnBitmap(released);
        }
    }

    /**
     * Remembers the options the bitmap was decoded with; null when its pixels were drawn by a
     * canvas instead.
     */
    public synchronized void setOptions(BitmapFactory.Options options)
    {
        _options = options;
    }

    /**
     * The region of the scaled content that the bitmap covers, or null when it covers all of it.
     */
    public synchronized Rect getViewport()
    {
        return _viewport;
    }

    public synchronized void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    public synchronized float getScalingFactor()
    {
        return _scalingFactor;
    }

    public synchronized void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }
}
