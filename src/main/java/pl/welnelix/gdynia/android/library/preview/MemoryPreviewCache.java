/*
 * Keeps preview bitmaps in memory, grouped by folio id, with each entry tagged by orientation,
 * pixel size and the folio's preview version for that orientation. A lookup succeeds only when all
 * four match the descriptor. When a folio's preview version changes, older entries stop matching
 * but stay in the list until that folio is trimmed. Storing an entry retains its bitmap once and
 * trimming releases it once. Every public method is synchronized on the instance, and isCached
 * reenters getPreview under the same lock.
 */
package pl.welnelix.gdynia.android.library.preview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;

class MemoryPreviewCache implements PreviewCache {

    /**
     * Immutable record of one cached bitmap and the key fields it was stored under.
     */
    private static class CacheEntry {

        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRef, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRef;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }

    /**
     * Keyed by Folio.getId(); each list holds every size, orientation and version stored for that
     * folio.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries;

    MemoryPreviewCache() {
        _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
    }

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        // PORTRAIT reads the folio's portrait preview version; any other orientation reads the
        // landscape one.
        int version = (descriptor.orientation == Orientation.PORTRAIT) ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();

        List<CacheEntry> entries = _folioIdToCacheEntries.get(folio.getId());
        if (entries == null) {
            return null;
        } else {
            // The first entry matching width, height, orientation and version is returned, and no
            // retain call is made on it here.
            for (CacheEntry entry : entries) {
                if ((entry.width == width) && (entry.height == height) && (entry.orientation == orientation)
                        && entry.version == version) {
                    return entry.bitmapRefCounter;
                }
            }
            return null;
        }
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap referencedPreview, PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = (descriptor.orientation == Orientation.PORTRAIT) ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();

        boolean success = false;
        String folioId = folio.getId();
        List<CacheEntry> entries = _folioIdToCacheEntries.get(folioId);
        if (entries != null) {
            // We may already have the entry; if so, nothing is added.
            for (CacheEntry entry : entries) {
                // A match sets success, which skips the add below, so storing a duplicate neither
                // grows the list nor retains the bitmap again.
                if ((height == entry.height) && (width == entry.width)
                        && (orientation == entry.orientation) && (version == entry.version)) {
                    success = true;
                    break;
                }
            }
        } else {
            // If entries is null, create it and register it. We'll update it later.
            entries = new ArrayList<CacheEntry>(2);
            // The empty list is registered at once, and the same object is filled below, so no
            // second put is needed.
            _folioIdToCacheEntries.put(folioId, entries);
        }

        if (!success) {
            // Update the map with the new entry.
            referencedPreview.retain();
            // This retain is balanced by the single release in uncachePreviewsByFolioId when the
            // folio is trimmed.
            entries.add(new CacheEntry(referencedPreview, orientation, width, height, version));
        }

        // Both a new store and an already present entry report true.
        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        return getPreview(descriptor) != null;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> allPossibleFolios) {
        // Which folios should we erase?
        Set<String> allPossibleFolioIds = new HashSet<String>(allPossibleFolios.size());
        for (Folio folio : allPossibleFolios) {
            allPossibleFolioIds.add(folio.getId());
        }

        // Ids are collected first and removed in a second loop, because removing from the map
        // while iterating its key set would throw ConcurrentModificationException. An empty
        // collection marks every cached folio for removal.
        List<String> idsToDelete = new ArrayList<String>();
        for (String cachedId : _folioIdToCacheEntries.keySet()) {
            if (!allPossibleFolioIds.contains(cachedId)) {
                idsToDelete.add(cachedId);
            }
        }

        // Delete what we've marked only
        for (String folioIdToRemove : idsToDelete) {
            uncachePreviewsByFolioId(folioIdToRemove);
        }
    }

    private synchronized void uncachePreviewsByFolioId(String folioIdToUncache) {
        // remove both detaches the list and returns it, and null means the id had no entries. Each
        // entry's bitmap is released once, matching the retain in cachePreview.
        List<CacheEntry> entries = _folioIdToCacheEntries.remove(folioIdToUncache);
        if (entries != null) {
            for (CacheEntry entry : entries) {
                entry.bitmapRefCounter.release();
            }
        }
    }
}
