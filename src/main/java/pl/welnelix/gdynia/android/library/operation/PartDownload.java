/*
 * Runs three steps in order inside doWork: fetch the part into its temp file, check the file's
 * MD5, and unzip it into the part's root. Each step reports its progress as a Progress holding
 * downloaded, validated and extracted byte counts. After the last step the part is marked ready,
 * installed at the server version and persisted, and the temp file is removed. Every failure
 * becomes a PartDownloadException with a ViewerExceptionCode, and most failures also send a client
 * event through the logging service. The temp file outlives a failed attempt and is removed only
 * on cancel.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.folioview.cache.ArticleCacheUtilities;
import pl.welnelix.gdynia.android.library.operation.exceptions.PartDownloadException;
import pl.welnelix.gdynia.android.logging.LoggingService;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEvent;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEventErrorType;
import pl.welnelix.gdynia.android.logging.LoggingService.ClientEventUnderlyingReason;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.HttpUtils;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * Downloads one folio part into its temp file, checks its MD5 and unzips it into the part's root.
 * A download that stopped part way goes on from the bytes already in the temp file when the
 * server honours the range; otherwise it starts again from the first byte. The part owns this
 * operation as its state-changing operation, so readers find it through the part.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

    /**
     * One 16 KiB size serves the network reads, the temp file writes, the digest reads and the
     * unzip copies.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Progress is reported after at least this many new bytes, and at the end of each step.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    @Inject
    DistributionService _distributionService;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    LoggingService _loggingService;
    @Inject
    ArticleCacheUtilities _articleCacheUtilities;

    /**
     * The part whose temp file, root folder and flags this operation changes; it is fixed for the
     * life of the operation.
     */
    private final FolioPart<?> _part;

    public PartDownload(FolioPart<?> part) {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _part = part;
        // Registers this download as the part's state-changing operation and receives its key.
        setOwner(part);
    }

    @Override
    public Progress getProgress() {
        // Under the lock the first caller creates a Progress from the part's download size alone,
        // so every reader gets the same object until a report replaces it.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                setProgress(new Progress(_part.getDownloadSize()));
            }
            return super.getProgress();
        }
    }

    @Override
    protected void doWork() throws Throwable {
        File tempFile;
        try {
            // If the temp file can't be had, the operation ends before any network use.
            tempFile = _part.getTempFile(_key);
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to create the temp file for " + _part, e);
        }

        long downloadSize = _part.getDownloadSize();
        // Bytes left by an earlier attempt; 0 when the file is new.
        long downloaded = tempFile.length();
        // With size 1000, a temp file of 400 resumes at 400 and one of 1000 skips the fetch. One
        // of 1200 is more than the size, so the fetch starts again from 0. A size of 0 or less
        // always fetches, going on from whatever the file holds.
        if (downloadSize <= 0 || downloaded != downloadSize) {
            downloaded = download(tempFile, downloaded > downloadSize && downloadSize > 0 ? 0 : downloaded);
        }
        // Reported even when the fetch was skipped, so the download shows as complete before
        // validation starts.
        reportProgress(downloaded, 0, 0);

        // On an MD5 mismatch validation throws, so extraction and the flag updates never run.
        validate(tempFile, downloaded);
        reportProgress(downloaded, downloaded, 0);

        extract(tempFile, downloaded);
        reportProgress(downloaded, downloaded, downloaded);

        // Articles also get their Folio.xml processed in place, using the folio's right-binding
        // flag.
        if (_part instanceof Article) {
            File root = _part.getRoot();
            _articleCacheUtilities.postProcessManifestFile(_fileUtils.createFile(root, "Folio.xml"), root, _part.getFolio().isRightBinding());
        }
        // The flags are all set first and then persisted once; a persist failure is only logged,
        // so the operation still completes with the flags set in memory.
        _part.setReadyToBeParsed(true);
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        _part.setInstalled(_key, true);
        try {
            _part.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s] after its download", _part);
        }
        // The temp file is removed only after every step succeeded; the result of the delete is
        // not checked.
        tempFile.delete();
    }

    /**
     * Fetches the part from the given offset (0 = from the start) into the temp file and returns
     * the number of bytes the temp file then holds.
     */
    private long download(File tempFile, long offset) throws PartDownloadException, InterruptedException {
        long downloadSize = _part.getDownloadSize();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Counts from the offset, because the temp file already holds those bytes.
        long written = offset;
        try {
            try {
                connection = _distributionService.getConnectionForPartDownload(_part, offset);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Any non-success code is logged as the external error code and ends the attempt.
                if (!HttpUtils.isHttpSuccessful(responseCode)) {
                    logArticleError(ClientEventErrorType.incompleteDownload, ClientEventUnderlyingReason.ArticleDownloadFailed, Integer.toString(responseCode), downloadSize, offset);
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Part download of " + _part + " answered HTTP " + responseCode);
                }
                // Without a partial answer the server sends the whole part, so writing starts over.
                if (!HttpUtils.canSupportRange(responseCode)) {
                    // For example, a resume from 400 that gets the whole body back writes from 0:
                    // the output stream below then opens without append and replaces the file.
                    written = 0;
                }
                in = connection.getInputStream();
            } catch (IOException e) {
                logArticleError(ClientEventErrorType.incompleteDownload, ClientEventUnderlyingReason.ArticleDownloadFailed, null, downloadSize, offset);
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to connect for part " + _part, e);
            }

            try {
                // Appends after the kept bytes when written is above 0, and truncates the file
                // otherwise.
                out = _streamFactory.createFileOutputStream(tempFile, written > 0, BUFFER_SIZE);
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write the temp file of " + _part, e);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            long reported = written;
            while (true) {
                // Checked before each read, so an interruption is noticed between buffers of at
                // most 16 KiB.
                checkForInterruption();
                int count;
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    logArticleError(ClientEventErrorType.incompleteDownload, ClientEventUnderlyingReason.ArticleDownloadFailed, null, downloadSize, written);
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + _part + " broke off at byte " + written, e);
                }
                if (count < 0) {
                    break;
                }
                try {
                    out.write(buffer, 0, count);
                } catch (IOException e) {
                    throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write the temp file of " + _part, e);
                }
                written += count;
                // Reports are spaced from the last report, not aligned to multiples: from 0 they
                // come at 65536, 131072 and so on, and a resume from 400 first reports at 65936.
                if (written - reported >= PROGRESS_STEP) {
                    reported = written;
                    reportProgress(written, 0, 0);
                }
            }
            try {
                // Closed here so that an error on close fails the download; set to null so the
                // finally block does not close it again.
                out.close();
                out = null;
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write the temp file of " + _part, e);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // The finally block runs on every path, closing both streams quietly and dropping the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Only a short result fails: 400 of 1000 bytes throws and keeps the 400 in the temp file
        // for a later resume. More bytes than expected are accepted here, and a size of 0 or less
        // skips the check.
        if (downloadSize > 0 && written < downloadSize) {
            logArticleError(ClientEventErrorType.incompleteDownload, ClientEventUnderlyingReason.ArticleSizeMismatch, null, downloadSize, written);
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + _part + " ended after " + written + " of " + downloadSize + " bytes");
        }
        // The total in the temp file, including the bytes kept from earlier attempts.
        return written;
    }

    /**
     * Compares the MD5 of the temp file with the part's. On a mismatch the temp file is deleted,
     * so the next attempt fetches the part anew.
     */
    private void validate(File tempFile, long size) throws PartDownloadException, InterruptedException {
        String expected = _part.getMd5();
        // With no expected hash the step is skipped rather than failed.
        if (expected == null || expected.length() == 0) {
            return;
        }
        InputStream in = null;
        String actual;
        try {
            MessageDigest digest = _streamFactory.getMD5Digest();
            in = _streamFactory.createMonitoredFileInputStream(tempFile, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            long read = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) >= 0) {
                checkForInterruption();
                digest.update(buffer, 0, count);
                read += count;
                if (read - reported >= PROGRESS_STEP) {
                    reported = read;
                    // The downloaded count stays at the full size while the validated count
                    // climbs.
                    reportProgress(size, read, 0);
                }
            }
            // The hex is lower case, and the comparison below ignores case, so an upper-case
            // expected value still matches.
            actual = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "No MD5 digest available", e);
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to read the temp file of " + _part, e);
        } finally {
            closeQuietly(in);
        }

        if (!expected.equalsIgnoreCase(actual)) {
            // Deleting the file makes the next attempt start from byte 0 instead of resuming the
            // same bytes.
            tempFile.delete();
            logArticleError(ClientEventErrorType.incompleteDownload, ClientEventUnderlyingReason.MD5Mismatch, null, _part.getDownloadSize(), size);
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 of " + _part + " is " + actual + ", expected " + expected);
        }
    }

    /**
     * Unzips the temp file into the part's root folder.
     */
    private void extract(File tempFile, long size) throws PartDownloadException, InterruptedException {
        File root = _part.getRoot();
        // Files already in the root are overwritten by entries of the same name; other files stay.
        root.mkdirs();
        ZipInputStream zip;
        try {
            zip = _streamFactory.createZipInputStream(_streamFactory.createMonitoredFileInputStream(tempFile, BUFFER_SIZE));
        } catch (IOException e) {
            logArticleError(ClientEventErrorType.extraction, ClientEventUnderlyingReason.CannotOpenArchive, null, size, size);
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to open the archive of " + _part, e);
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        long extracted = 0;
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                checkForInterruption();
                File target = _fileUtils.createFile(root, entry.getName());
                // Canonical paths resolve ".." and links. An entry must land on the root or under
                // root plus separator, so a sibling such as "root2" does not pass as a prefix
                // match. With root /a/p, the entry "../q/x" resolves to /a/q/x and is rejected.
                String rootPath = root.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                    // Thrown as an IOException so the handler below logs it as an unpacking
                    // failure.
                    throw new IOException("Archive entry " + entry.getName() + " lies outside the part root");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made here as well, since a file entry may come before its
                    // folder's entry or have none.
                    target.getParentFile().mkdirs();
                    OutputStream out = _streamFactory.createFileOutputStream(target, false, BUFFER_SIZE);
                    try {
                        int count;
                        while ((count = zip.read(buffer)) >= 0) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // Each file is closed even when copying it fails.
                        out.close();
                    }
                }
                zip.closeEntry();
                // Extraction progress counts compressed bytes, capped at the archive size; entries
                // whose compressed size is 0 or unknown (-1) don't move it. With size 1000 and
                // entries of 600 and 500, it goes to 600, then min(1000, 1100) = 1000.
                if (entry.getCompressedSize() > 0) {
                    extracted = Math.min(size, extracted + entry.getCompressedSize());
                    reportProgress(size, size, extracted);
                }
            }
        } catch (IOException e) {
            logArticleError(ClientEventErrorType.extraction, ClientEventUnderlyingReason.ArchiveUnpackingFailed, null, size, extracted);
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack the archive of " + _part, e);
        } finally {
            closeQuietly(zip);
        }
    }

    private void reportProgress(long downloaded, long validated, long extracted) {
        // Every report builds a new Progress, whose total is always the part's download size.
        updateProgress(new Progress(_part.getDownloadSize(), downloaded, validated, extracted));
    }

    private void logArticleError(ClientEventErrorType errorType, ClientEventUnderlyingReason reason, String externalErrorCode, long expectedSize, long actualSize) {
        // With no folio, the event is sent without a folio id.
        String folioId = (_part.getFolio() == null) ? null : _part.getFolio().getId();
        _loggingService.logClientEvent(folioId,
                ClientEvent.ViewerArticleError,
                externalErrorCode,
                errorType,
                null,
                _part.getServerId(),
                Long.toString(expectedSize),
                Long.toString(actualSize),
                reason,
                null
        );
    }

    /**
     * A cancelled download leaves nothing behind; a failed one keeps its temp file so the next
     * attempt can go on from it.
     */
    @Override
    protected void cleanUp() {
        // Only a cancel removes the temp file; any other end keeps it for a resume.
        if (isCancelled()) {
            try {
                _part.getTempFile(_key).delete();
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to remove the temp file of [%s]", _part);
            } catch (IllegalArgumentException e) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to remove the temp file of [%s]", _part);
            }
        }
    }

    /**
     * Two lower-case hex digits per byte, high half first: the byte -1 (0xFF) gives "ff". A
     * 16-byte MD5 gives 32 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Close errors are dropped; it is used in finally blocks, where an exception already in flight
     * is the one reported.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // no-op
            }
        }
    }

    /**
     * Byte counts of one part download; the total is the part's download size.
     */
    public static class Progress extends DownloadProgress {

        /**
         * Only the total is set here; the counts come from the base class.
         */
        public Progress(long totalBytes) {
            super(totalBytes);
        }

        /**
         * All three counts are set at once for the reports made in this class.
         */
        Progress(long totalBytes, long bytesDownloaded, long bytesValidated, long bytesExtracted) {
            super(totalBytes);
            override(this, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
        }
    }
}
