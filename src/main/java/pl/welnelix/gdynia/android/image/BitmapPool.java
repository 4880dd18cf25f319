/*
 * Manages a pool of reusable bitmaps, sized by the heap. getBitmap first looks for a matching idle
 * bitmap under the pool's monitor and allocates a new one only when none fits. Each bitmap is
 * wrapped with a starting count of one. When a wrapper's last reference is released, returnBitmap
 * puts the bitmap at the tail of the idle list and trims from the head until the byte cap holds.
 * takeIdleBitmap, returnBitmap and drain all lock the pool, so _idleBitmaps and _idleBytes always
 * change together.
 */
package pl.welnelix.gdynia.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.utils.BitmapUtils;

/**
 * Hands out reference-counted bitmaps and keeps released ones for reuse. Idle bitmaps are kept up
 * to an eighth of the heap; beyond that the oldest are recycled.
 */
@Singleton
public class BitmapPool
{
    private final BitmapUtils _bitmapUtils;
    /**
     * Cap on the bytes held by idle bitmaps, fixed at construction: a heap limit of 256 MB gives a
     * 32 MB cap.
     */
    private final long _maxIdleBytes;

    /** Released bitmaps, oldest first. */
    private final LinkedList<Bitmap> _idleBitmaps = new LinkedList<Bitmap>();
    /**
     * Sum of getAllocationByteCount over _idleBitmaps; every add to or removal from the list
     * adjusts it under the pool's monitor.
     */
    private long _idleBytes = 0;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils)
    {
        _bitmapUtils = bitmapUtils;
        _maxIdleBytes = Runtime.getRuntime().maxMemory() / 8;
    }

    /**
     * A mutable bitmap of exactly the given size and config, reused from the idle ones when one
     * matches, otherwise newly allocated. Its contents are cleared. With allowLarger set, a larger
     * idle bitmap may be reconfigured to the size instead. Null for a size with no pixels (the
     * bounds of a file that did not decode).
     */
    public RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean allowLarger)
    {
        // A zero or negative side ends here, before any idle bitmap is taken and before
        // Bitmap.createBitmap is asked for an empty bitmap.
        if (size.width <= 0 || size.height <= 0)
        {
            return null;
        }
        Bitmap bitmap = takeIdleBitmap(size.width, size.height, config, allowLarger);
        if (bitmap == null)
        {
            bitmap = Bitmap.createBitmap(size.width, size.height, config);
        }
        else
        {
            // A reused bitmap still holds the pixels of its previous owner; a newly created one
            // skips this step.
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // Null options mark the pixels as drawn rather than decoded; the caller owns the single
        // starting reference.
        return new RefCountedBitmap(this, bitmap, null);
    }

    public RefCountedBitmap refCountBitmap(Bitmap bitmap, BitmapFactory.Options options)
    {
        // Wraps a bitmap decoded elsewhere, keeping its decode options; a null bitmap gives null,
        // so the result of a failed decode can be passed straight through.
        return bitmap == null ? null : new RefCountedBitmap(this, bitmap, options);
    }

    public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, BitmapFactory.Options options)
    {
        // Same as refCountBitmap, but the wrapper can carry a crop box; both kinds come back
        // through returnBitmap when released.
        return bitmap == null ? null : new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * Whether the heap has room for a bitmap of this size besides what is in use now.
     */
    public boolean canCreateBitmap(int width, int height, Bitmap.Config config)
    {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use now; memory the runtime has not yet claimed counts as available.
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        // Long arithmetic avoids int overflow: if getBytesPerPixel gives 4, a 1000 x 1000 bitmap
        // needs 4,000,000 bytes and fits only when more than that is available.
        return (long) width * height * _bitmapUtils.getBytesPerPixel(config) < available;
    }

    /**
     * Recycles every idle bitmap.
     */
    public synchronized void drain()
    {
        // Recycling frees the pixels now rather than at collection; the list and the counter are
        // reset together, so _idleBytes stays equal to the list's total.
        for (Bitmap bitmap : _idleBitmaps)
        {
            bitmap.recycle();
        }
        _idleBitmaps.clear();
        _idleBytes = 0;
    }

    public void releaseResources(boolean isInitialTime)
    {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.releaseResources(%b)", isInitialTime);
        // isInitialTime only goes to the log; every call empties the pool the same way.
        drain();
    }

    /**
     * Takes back a bitmap whose last reference was released. Mutable bitmaps are kept for reuse,
     * others are recycled.
     */
    synchronized void returnBitmap(Bitmap bitmap)
    {
        // A bitmap already recycled elsewhere is dropped without counting its bytes.
        if (bitmap.isRecycled())
        {
            return;
        }
        // Only mutable bitmaps can be erased and reconfigured in getBitmap, so immutable ones are
        // freed at once.
        if (!bitmap.isMutable())
        {
            bitmap.recycle();
            return;
        }
        _idleBitmaps.addLast(bitmap);
        _idleBytes += bitmap.getAllocationByteCount();
        // The newest bitmap is added before trimming, so one larger than the whole cap is evicted
        // as well once the older ones are gone. For example, with a 32 MB cap and 30 MB idle,
        // returning 8 MB recycles the oldest bitmaps until the total is 32 MB or less.
        while (_idleBytes > _maxIdleBytes && !_idleBitmaps.isEmpty())
        {
            Bitmap oldest = _idleBitmaps.removeFirst();
            _idleBytes -= oldest.getAllocationByteCount();
            oldest.recycle();
        }
    }

    private synchronized Bitmap takeIdleBitmap(int width, int height, Bitmap.Config config, boolean allowLarger)
    {
        // Long arithmetic, so large sizes do not overflow; this is compared with allocation sizes
        // only when allowLarger is set.
        long neededBytes = (long) width * height * _bitmapUtils.getBytesPerPixel(config);
        // Scans oldest first and the first match wins, so a larger bitmap may be taken even when
        // an exact match sits later in the list.
        Iterator<Bitmap> iterator = _idleBitmaps.iterator();
        while (iterator.hasNext())
        {
            Bitmap bitmap = iterator.next();
            boolean exact = bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config;
            if (exact || (allowLarger && bitmap.getAllocationByteCount() >= neededBytes))
            {
                iterator.remove();
                // Subtracts the same count returnBitmap added, read before the bitmap is
                // reconfigured.
                _idleBytes -= bitmap.getAllocationByteCount();
                if (!exact)
                {
                    // Changes width, height and config in place, within the bitmap's existing
                    // allocation; an exact match skips this.
                    bitmap.reconfigure(width, height, config);
                }
                return bitmap;
            }
        }
        return null;
    }
}
