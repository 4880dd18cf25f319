package pl.welnelix.gdynia.android.library.preview;

import java.util.Collection;

import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Folio;

/**
 * A preview provider that also stores previews and can drop those for folios no longer in use.
 */
public interface PreviewCache extends PreviewProvider {

    /**
     * Blocking caching of the preview happens here.
     *
     * @param loadedPreview The loaded preview that must be cached.
     * @param descriptor    Description of what is cached, uniquely identifying the loadedPreview.
     * @return True if it could be added. False otherwise.
     */
    boolean cachePreview(RefCountedBitmap loadedPreview, PreviewDescriptor descriptor);

    /**
     * True only when a preview matching folio, orientation, size and current version is stored.
     */
    boolean isCached(PreviewDescriptor descriptor);

    /**
     * Purge from cache all previews for folios not in the given collection.
     *
     * @param allPossibleFolios Collection containing all folios that we could possibly have in cache.
     */
    void trimCache(Collection<Folio> allPossibleFolios) throws InterruptedException;
}
