package pl.welnelix.gdynia.android.library.preview;

import pl.welnelix.gdynia.android.image.RefCountedBitmap;

/**
 * Source of preview bitmaps for a given descriptor.
 */
interface PreviewProvider {


    /**
     * May block while producing the bitmap; returns null when none is available.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;

}
