/*
 * Stand-in for the native PDF renderer (the Java side of libAdobeReader.so), which is outside code
 * that this project cannot have. The callback the renderer uses to hand back a page.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
    /**
     * @param status 0 on success, 1 on failure, 7 when the bitmap could not be allocated
     * @param pageNum the 0-based page the bitmap belongs to
     * @param bitmap the rendered region; valid until the next request to the renderer
     * @param cropBox the page's unscaled size, in the units of the request's declared size
     */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
