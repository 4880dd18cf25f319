/*
 * Stand-in for the native PDF renderer (the Java side of libAdobeReader.so), which is outside code
 * that this project cannot have. It supplies PageView's render bitmaps from the app's BitmapPool
 * and holds the latest one until the next render, since the receiver copies it after the callback.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.image.BitmapPool;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;

public class ARBitmapPool
{
    private final BitmapPool _bitmapPool;
    private RefCountedBitmap _renderBitmap = null;

    public ARBitmapPool(BitmapPool bitmapPool)
    {
        _bitmapPool = bitmapPool;
    }

    /**
     * A cleared bitmap of the given size for the next render; the previous one goes back to the
     * app's pool.
     */
    synchronized Bitmap getRenderBitmap(int width, int height)
    {
        releaseRenderBitmap();
        _renderBitmap = _bitmapPool.getBitmap(new Dimension(width, height), Bitmap.Config.ARGB_8888, false);
        return _renderBitmap.getBitmap();
    }

    public synchronized void clear()
    {
        releaseRenderBitmap();
    }

    public void onNewPDFDocument()
    {
    }

    public synchronized void releaseResource()
    {
        releaseRenderBitmap();
    }

    private void releaseRenderBitmap()
    {
        if (_renderBitmap != null)
        {
            _renderBitmap.release();
            _renderBitmap = null;
        }
    }
}
