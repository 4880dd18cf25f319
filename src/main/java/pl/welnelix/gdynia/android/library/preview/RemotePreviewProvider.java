/*
 * Downloads a folio's full library preview for one orientation from the distribution service and
 * scales it to the descriptor's width and height. After scaling, only the returned bitmap is still
 * referenced by this method. Null is returned when the service yields no bitmap.
 */
package pl.welnelix.gdynia.android.library.preview;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);
        RefCountedBitmap previewBitmap = _distributionService.getLibraryPreview(folio, orientation);

        RefCountedBitmap resultBitmap;
        if (previewBitmap != null) {
            //Get the scaled bitmap and release the full-sized one.
            RefCountedBitmap scaledPreviewBitmap = _bitmapFactory.createScaledBitmap(previewBitmap, width, height);
            // When the factory returns a new bitmap, the full-sized one is released so only the
            // scaled copy stays referenced. When it returns the same object, that object is
            // returned as is and not released.
            if (scaledPreviewBitmap != previewBitmap) {
                // Released if a new bitmap was generated.
                previewBitmap.release();
                resultBitmap = scaledPreviewBitmap;
            } else {
                resultBitmap = previewBitmap;
            }
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
        } else {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
            // previewBitmap is null on this branch, so null is returned.
            resultBitmap = previewBitmap;
        }

        return resultBitmap;
    }
}
