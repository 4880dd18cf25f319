package pl.welnelix.gdynia.android.pdf;

import android.graphics.Rect;

import pl.welnelix.gdynia.android.image.RefCountedPdfBitmap;

/**
 * Result of a page render. status and pageNum stay -1 until they are filled in, and the bitmap and
 * crop box stay null.
 */
public class PdfPageBitmapResponse {

   /**
    * The status of the operation. This value should only be used if the success
    * portion of the callback is called.
    */
   public int                 status     = -1;

   /**
    * The page number that the returned bitmap belongs to
    */
   public int                 pageNum    = -1;

   /**
    * The bitmap returned as a result of the operation.
    */
   public RefCountedPdfBitmap refPdfBitmap   = null;
   /**
    * The clipping rectangle that should be applies to the bitmap to draw the
    * requested clip.
    */
   public Rect                cropBox    = null;
}
