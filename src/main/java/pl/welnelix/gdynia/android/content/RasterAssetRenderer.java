/*
 * Renders a RasterAsset by decoding the image file at the asset's URI path through the injected
 * BitmapFactory. Unlike the PDF renderer, it applies no scaling factor, viewport or declared size.
 */
package pl.welnelix.gdynia.android.content;

import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Dead simply renders a RasterAsset as a RefCountedBitmap
 */
public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset,
            PrioritizedTaskScheduler<LoadPriority> scheduler,
            BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Only the path part of the URI is passed on, so the asset has to refer to a local file.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
