/*
 * Stores preview bitmaps as PNG files under the cache directory. For each folio id, orientation,
 * width and height it keeps one database row that points at the file and records the preview
 * version the file was made from. Every lookup goes through findCurrentRecord, which compares that
 * version with the folio's current portrait or landscape version and drops rows that no longer
 * match or whose file is gone. cachePreview writes a new, uniquely named file first and only then
 * points the row at it, deleting the previous file. Files are deleted on the background executor,
 * so a file can outlive its row for a short time.
 */
package pl.welnelix.gdynia.android.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * Keeps previews as image files in the cache folder, one FolioPreviewRecord per folio,
 * orientation and size. A record counts only while it holds the folio's current preview version
 * for that orientation and its file is there; stale records are dropped with their files.
 */
class DiskPreviewCache implements PreviewCache {

    /**
     * Reads and writes the FolioPreviewRecord rows. Every method is synchronized, so a lookup and
     * the write that follows it do not interleave with another thread's.
     */
    static class RecordManager {

        private final ApplicationOpenHelper _helper;
        /**
         * Created by getDao on first use. getDao is called only from the synchronized methods, so
         * the null check and the assignment never run on two threads at once.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * The open helper creates no tables itself, so the table is created on first use.
         */
        private Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                // Because _dao is set only after this line, the table check runs once per
                // RecordManager, and again on the next call if creating the table throws.
                TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
                _dao = _helper.getDao(FolioPreviewRecord.class);
            }
            return _dao;
        }

        synchronized FolioPreviewRecord find(String folioId, Orientation orientation, int width, int height) throws SQLException {
            QueryBuilder<FolioPreviewRecord, Integer> builder = getDao().queryBuilder();
            // Each value is bound through a SelectArg, so the folio id is passed as a query
            // argument rather than written into the SQL text.
            builder.where().eq("folioId", new SelectArg(folioId))
                    .and().eq("orientation", new SelectArg(orientation))
                    .and().eq("width", new SelectArg(width))
                    .and().eq("height", new SelectArg(height));
            // Null when there is no row. save updates a row it finds rather than adding another,
            // so there is at most one row per combination.
            return builder.queryForFirst();
        }

        /**
         * Stores the file and version for the combination and returns the file the record held
         * before (null if none), so the caller can delete it.
         */
        synchronized File save(String folioId, Orientation orientation, int width, int height, int version, File file) throws SQLException {
            // This re-enters find under the same monitor, because Java locks are reentrant. The
            // lookup and the createOrUpdate below therefore act as one step with respect to other
            // RecordManager calls.
            FolioPreviewRecord record = find(folioId, orientation, width, height);
            File oldFile = null;
            if (record == null) {
                record = new FolioPreviewRecord();
                record.folioId = folioId;
                record.orientation = orientation;
                record.width = width;
                record.height = height;
            } else {
                oldFile = record.cachedImageFile;
            }
            record.version = version;
            record.cachedImageFile = file;
            // Inserts a new record, or updates the found one through its id.
            getDao().createOrUpdate(record);
            return oldFile;
        }

        synchronized void delete(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }

        synchronized List<FolioPreviewRecord> all() throws SQLException {
            return getDao().queryForAll();
        }
    }

    private final File _cacheDir;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    DiskPreviewCache(File cacheDir, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
                     BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _cacheDir = cacheDir;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * PORTRAIT uses the folio's portrait version; any other orientation uses the landscape
     * version.
     */
    private static int currentVersion(PreviewDescriptor descriptor) {
        return (descriptor.orientation == Orientation.PORTRAIT) ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * Returns the record for the descriptor when it is current and its file exists. A stale
     * record is removed together with its file.
     */
    private FolioPreviewRecord findCurrentRecord(PreviewDescriptor descriptor) throws SQLException {
        FolioPreviewRecord record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
                descriptor.dimensions.width, descriptor.dimensions.height);
        if (record == null) {
            return null;
        }
        // For example, a row written at version 3 for a folio that is now at version 4 is dropped,
        // and so is a row whose file was removed from disk. For a null file, deleteFile does
        // nothing.
        if (record.version != currentVersion(descriptor) || record.cachedImageFile == null || !record.cachedImageFile.exists()) {
            _recordManager.delete(record);
            deleteFile(record.cachedImageFile);
            return null;
        }
        return record;
    }

    /**
     * Returns a new reference that the caller owns, or null when nothing current is stored.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        // Thread.interrupted clears the flag as it reads it. Checking both before the database
        // lookup and again before the decode lets a cancelled request stop before the expensive
        // step.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        try {
            FolioPreviewRecord record = findCurrentRecord(descriptor);
            if (record == null) {
                return null;
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            return _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
        } catch (SQLException e) {
            // A database failure is reported to the caller as a cache miss, not as an exception.
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to look up the preview [%s]", descriptor);
            return null;
        }
    }

    /**
     * Writes the bitmap to a new file and points the record at it. The caller keeps its reference.
     */
    @Override
    public boolean cachePreview(RefCountedBitmap referencedPreview, PreviewDescriptor descriptor) {
        Bitmap bitmap = referencedPreview.getBitmap();
        if (bitmap == null) {
            return false;
        }

        // The random name means the write never touches the file the current row still points to,
        // so readers keep getting the old image until save switches the row.
        File file = _fileUtils.createFile(_cacheDir, UUID.randomUUID().toString() + ".png");
        OutputStream out = null;
        boolean written = false;
        try {
            out = _streamFactory.createFileOutputStream(file, false);
            // PNG is lossless, so the quality argument has no effect here. compress returns false
            // when it could not write the image.
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to write the preview [%s]", descriptor);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // If close fails, the data may not be complete on disk, so the file is treated
                    // as not written.
                    written = false;
                }
            }
        }
        // The row is left untouched. The new file is deleted at once rather than through the
        // executor, because no row refers to it.
        if (!written) {
            file.delete();
            return false;
        }

        try {
            // The row records the version that is current at write time. If the folio's version
            // changes later, the next lookup discards this entry.
            File oldFile = _recordManager.save(descriptor.folio.getId(), descriptor.orientation,
                    descriptor.dimensions.width, descriptor.dimensions.height, currentVersion(descriptor), file);
            // The old file is queued for deletion only after the row points to the new one, so the
            // row never refers to a deleted file.
            deleteFile(oldFile);
            return true;
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to record the preview [%s]", descriptor);
            // The row is unchanged and still points to the old file, so only the new file has to
            // go.
            file.delete();
            return false;
        }
    }

    @Override
    public boolean isCached(PreviewDescriptor descriptor) {
        try {
            // Like getPreview, this check also removes stale rows and their files as a side
            // effect.
            return findCurrentRecord(descriptor) != null;
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to look up the preview [%s]", descriptor);
            return false;
        }
    }

    /**
     * Drops the records and files of every folio not in the collection.
     */
    @Override
    public void trimCache(Collection<Folio> allPossibleFolios) throws InterruptedException {
        // The ids go into a set so that each record's check is a hash lookup rather than a scan of
        // the collection.
        Set<String> allPossibleFolioIds = new HashSet<String>(allPossibleFolios.size());
        for (Folio folio : allPossibleFolios) {
            allPossibleFolioIds.add(folio.getId());
        }

        try {
            for (FolioPreviewRecord record : _recordManager.all()) {
                // The interrupt is checked once per record. Records deleted before the
                // interruption stay deleted.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!allPossibleFolioIds.contains(record.folioId)) {
                    _recordManager.delete(record);
                    deleteFile(record.cachedImageFile);
                }
            }
        } catch (SQLException e) {
            // A database error ends the trim at that record, and deletions already made are kept.
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to trim the preview cache");
        }
    }

    /**
     * File deletes go to the background executor.
     */
    private void deleteFile(final File file) {
        if (file != null) {
            // The result of file.delete is not checked, so a file that cannot be removed stays on
            // disk with no row pointing to it.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    file.delete();
                }
            });
        }
    }
}
