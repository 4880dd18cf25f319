/*
 * Holds byte counts for one download: the total size plus how many bytes have been downloaded,
 * validated and extracted. The constructor sets only the total, and the downloaded count changes
 * through a protected setter. override writes chosen counts into another instance. equals and
 * hashCode compare all four counts, so two objects with the same numbers are equal.
 */
package pl.welnelix.gdynia.android.library.operation;

public class DownloadProgress {
    /**
     * All counts start at zero until set.
     */
    private long _totalBytes = 0L;
    private long _bytesDownloaded = 0L;
    private long _bytesValidated = 0L;
    private long _bytesExtracted = 0L;

    public DownloadProgress(final long totalBytes) {
        _totalBytes = totalBytes;
    }

    protected void setBytesDownloaded(final long bytesDownloaded) {
        _bytesDownloaded = bytesDownloaded;
    }

    public long getTotalBytes() {
        return _totalBytes;
    }

    public long getBytesDownloaded() {
        return _bytesDownloaded;
    }

    public long getBytesValidated() {
        return _bytesValidated;
    }

    public long getBytesExtracted() {
        return _bytesExtracted;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XORing its high and low 32 bits; for 5 the high half is
        // 0, so it contributes 5.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // Exact class match, so an instance of a subclass never equals a plain DownloadProgress
        // even with identical counts.
        if (getClass() != obj.getClass()) { return false; }
        final DownloadProgress other = (DownloadProgress) obj;
        if (_bytesDownloaded != other._bytesDownloaded) { return false; }
        if (_bytesExtracted != other._bytesExtracted) { return false; }
        if (_bytesValidated != other._bytesValidated) { return false; }
        if (_totalBytes != other._totalBytes) { return false; }
        return true;
    }

    /**
     * Writes into source, not into this object: each non-null argument is used, otherwise this
     * object's own count is used. For example, override(p, 100L, null, null, null) gives p a total
     * of 100 and this object's other three counts. Note that extracted comes before validated in
     * the parameter list.
     */
    protected void override(final DownloadProgress source, final Long totalBytes,
            final Long bytesDownloaded, final Long bytesExtracted, final Long bytesValidated) {
        source._totalBytes = totalBytes != null ? totalBytes : _totalBytes;
        source._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded : _bytesDownloaded;
        source._bytesValidated = bytesValidated != null ? bytesValidated : _bytesValidated;
        source._bytesExtracted = bytesExtracted != null ? bytesExtracted : _bytesExtracted;
    }
}
