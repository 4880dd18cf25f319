/*
 * Keeps an installed folio in step with the server by running one section update per section that
 * needs it. First preDownloadExtra marks those sections as not installed and clears the progress.
 * Then downloadSection builds and starts a SectionUpdate for each of them on the shared executor,
 * watching it before the start. onSectionDownloadDone may run on several threads, so it gathers
 * the parts each completed update replaced into one locked list. Only postDownload, after the base
 * class has finished, deletes those parts.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.exceptions.FolioDownloadException;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;

/**
 * Brings an installed folio to its current server version. Each section whose version changed,
 * or which is not installed, is handed to a SectionUpdate, which swaps the changed parts for new
 * ones; the parts they replace are deleted once the whole update went through.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {
    // Each operation class maps to its own table, so it keeps its own DAO.
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        // Created on the first call and then reused by every instance.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    /**
     * Parts that the finished section updates replaced. Filled as sections finish and deleted
     * after postDownload.
     */
    private final List<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();

    FolioUpdate() {
        super();
    }

    @Override
    public void postConstruct() {
        // Only an instance that already has an id can be cached, since the id is the cache key;
        // one without an id is skipped.
        if (getId() != null) {
            try {
                // Make sure this object is in the DAO's object cache.
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }

        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // True, for example, when the installed version is 3 and the server's is 4, or when the
        // versions match but the section is not installed.
        return section.getInstalledVersion() != section.getCurrentServerVersion() || !section.isInstalled();
    }

    /**
     * Once the manifest has given the sections' versions, those to update no longer count as
     * installed, and the progress is made again without them: it was first made when they still
     * counted as done, and their updates report their bytes anew.
     */
    @Override
    protected void preDownloadExtra() {
        for (Section section : _getFolio().getSections().values()) {
            if (section.isInstalled() && shouldDownloadSection(section)) {
                // Only sections still marked installed are changed here; the flag is set under
                // this operation's key.
                section.setInstalled(_key, false);
            }
        }
        setProgress(null);
        // The base step runs after the flags and progress are reset, so it sees the new state.
        super.preDownloadExtra();
    }

    @Override
    protected void downloadSection(Section section) {
        Operation operation = _operationFactory.createSectionUpdate(section);

        // Watched before it starts, so no progress or completion signal is missed.
        watchOperation(section);

        try {
            // A DoubleStartException is only logged; the watch set above stays in place.
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        // Failed or cancelled updates, and operations of other types, add nothing, so the parts
        // they would have replaced are kept.
        if (operation instanceof SectionUpdate && operation.getState() == OperationState.COMPLETED) {
            SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
            // Section updates finish on executor threads, so every access to the list is locked.
            synchronized (_orphanedParts) {
                _orphanedParts.addAll(backupInfo.getOrphanedParts());
            }
        }
    }

    /**
     * After the server has accepted the finished update, the replaced parts and their files go.
     */
    @Override
    protected void postDownload() throws FolioDownloadException {
        // The base step runs first; if it throws, nothing is deleted and the replaced parts stay
        // in the list.
        super.postDownload();

        List<FolioPart<?>> orphanedParts;
        synchronized (_orphanedParts) {
            // Copied and cleared under the lock so deletion runs without holding it, and a second
            // call finds nothing left to delete.
            orphanedParts = new ArrayList<FolioPart<?>>(_orphanedParts);
            _orphanedParts.clear();
        }
        for (FolioPart<?> part : orphanedParts) {
            try {
                // A failed delete is logged and the loop goes on; that part is not tried again,
                // because the list was already cleared.
                part.delete();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete the replaced part [%s]", part);
            }
        }
    }

    // An update has no analytics events of its own, so the tracking hooks report nothing.

    @Override
    protected void trackStartResume() {
    }

    @Override
    protected void trackComplete() {
    }

    @Override
    protected void trackFailure(Throwable throwable) {
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
    }

    @Override
    protected void trackCancel() {
    }

    @Override
    protected void trackPaused() {
    }

    @Override
    protected void trackPausedByAnotherDownload() {
    }
}
