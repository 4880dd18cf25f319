/*
 * Adds a download stage and a total of requested bytes to DownloadProgress, and includes both in
 * equals and hashCode. The fields added here are written only by override, which fills the new
 * copy built by cloneForUpdate. Any argument passed as null keeps the current value.
 */
package pl.welnelix.gdynia.android.library.operation;

public class FolioDownloadProgress extends DownloadProgress
{
    public enum State { QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED }

    /**
     * New progress objects start at the first stage with zero requested bytes.
     */
    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0L;

    public FolioDownloadProgress(long totalBytes) {
        super(totalBytes);
    }

    public State getState() {
        return _state;
    }

    public long getTotalRequestedBytes() {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode() {
        // The superclass hash is multiplied by 31, the stage hash is added (0 when null), and the
        // result is multiplied by 31 again before the folded long is added. For example, 2^32+5
        // requested bytes fold to (2^32+5) XOR 1 = 2^32+4, which casts to 4.
        int result = super.hashCode() * 31;

        result += (_state == null ? 0 : _state.hashCode());

        result = result * 31 + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));

        return result;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = true;
        if (this != object) {
            // The superclass fields and the exact class must both match before the stage and
            // requested bytes are compared; enum stages can be compared with !=.
            if (!super.equals(object)) result = false;
            else if (getClass() != object.getClass()) result = false;
            else {
                FolioDownloadProgress other = (FolioDownloadProgress)object;

                if (_state != other._state) result = false;
                else if (_totalRequestedBytes != other._totalRequestedBytes) result = false;
            }
        }
        return result;
    }

    public FolioDownloadProgress cloneForUpdate(Long totalBytes,
                                                Long totalRequestedBytes,
                                                Long downloadedBytes,
                                                Long pendingBytes,
                                                Long failedBytes,
                                                State state) {
        // Create a new object with the 'local' totalBytes
        FolioDownloadProgress cloned = new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());

        // Get the superclass to override its fields
        super.override(cloned, totalBytes, downloadedBytes, pendingBytes, failedBytes);

        // Null arguments keep the current values.
        override(cloned, totalRequestedBytes, state);

        return cloned;
    }

    /**
     * Reads from this object and writes to self. For example, cloneForUpdate(null, 500L, null,
     * null, null, State.METADATA) keeps the byte totals and sets 500 requested bytes and the
     * METADATA stage.
     */
    protected void override(FolioDownloadProgress self, Long totalRequestedBytes, State state) {
        self._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
        self._state = state != null ? state : _state;
    }
}
