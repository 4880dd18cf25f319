/*
 * Adds a crop box to the reference-counted bitmap; counting and the return to the pool are
 * inherited, and the package-private constructor leaves BitmapPool.refCountPdfBitmap as the way to
 * build one.
 */
package pl.welnelix.gdynia.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * A rendered PDF page bitmap, with the page's crop box in the page's unscaled units.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
    /**
     * Null until a caller sets it.
     */
    private Rect _cropBox = null;

    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, BitmapFactory.Options options)
    {
        super(pool, bitmap, options);
    }

    public synchronized Rect getCropBox()
    {
        return _cropBox;
    }

    public synchronized void setCropBox(Rect cropBox)
    {
        _cropBox = cropBox;
    }
}
