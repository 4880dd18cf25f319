package pl.welnelix.gdynia.android.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Orders load requests by reason first, in enum declaration order, then by issue order within a
 * reason.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    /**
     * Shared by every generator, so tiebreakers are unique across all reasons.
     */
    private final static AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);
    private final LoadReason _reason;
    private final Long _tiebreaker;

    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        synchronized public PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }

    @Override
    public int compareTo(PreviewLoadPriority another) {
        if (another == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        int reasonComparison = _reason.compareTo(another._reason);
        // A smaller value compares first; IN_VIEW ranks ahead of both pre-cache reasons.
        return (reasonComparison == 0) ? _tiebreaker.compareTo(another._tiebreaker) : reasonComparison;
    }

    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    /**
     * Construct an item with a specific reason for loading and a specific tiebreaker.
     *
     * @param reason     Initial reason for loading.
     * @param tiebreaker Initial tiebreaker for this reason.
     */
    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    /**
     * Get a new tiebreaker, greater (lower in priority) than every one issued before.
     *
     * @return The new tiebreaker.
     */
    private static Long getLowestPriorityTiebreaker() {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }
}
