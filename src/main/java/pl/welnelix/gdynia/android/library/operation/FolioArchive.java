/*
 * An operation that archives a folio and saves itself as a database row through ORMLite, so a
 * paused archive can be resumed after reload. The folio is stored as a foreign key, and _getFolio
 * loads the full Folio once on first use. doWork saves this operation, informs the download
 * manager and resets the folio. When the settings report the content-viewer mode and the user is
 * not authenticated, it also removes the folio from the library model and deletes its row.
 * triggerCompletion deletes the operation's row unless the failure can be resumed, and after that
 * persist does nothing.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.exceptions.OperationException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.persistence.Persistable;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {
    @Inject
    SettingsService _settingsService;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DownloadManager _downloadManager;
    // Static, so it is written by the static injector and shared by every instance; getDao needs
    // it set before the first call.
    @Inject
    static PersistenceManager _persistenceManager;

    // As an ORMLite foreign field, only the folio's id is stored in the folioId column, so a row
    // read back gives a Folio that has little more than that id until _getFolio queries it.
    @DatabaseField(foreign = true, columnName = "folioId")
    private Folio _folio;

    // Stays false for a row read from the database, so the first _getFolio call runs one lookup;
    // setFolio sets it to true, which prevents that lookup.
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    // Created by the first getDao call and reused for all later calls.
    private static Dao<FolioArchive, String> _dao = null;

    private final Object _persistenceLock = new Object();
    // Once set to true it is never cleared, so persist can never write this row again after
    // unpersist.
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    public static Dao<FolioArchive, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }
        return _dao;
    }

    protected FolioArchive() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Resume a paused archive.
        if (getState().equals(OperationState.PAUSED)) {
            this.resume();
        }
    }

    public void setFolio(Folio folio) {
        _folio = folio;
        // Marks the folio as already loaded, so _getFolio returns this object instead of replacing
        // it with a copy from the database.
        _haveLoadedFolio.set(true);

        setOwner(_folio);
    }

    public void persist() throws SQLException {
        // Don't persist once the operation has been unpersisted; the lock keeps persist and
        // unpersist from running at the same time.
        if (!_unpersisted.get()) {
            // Building this log line calls _getFolio, which can trigger the one-time folio lookup.
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());

            synchronized (_persistenceLock) {
                getDao().createOrUpdate(this);
            }
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet lets the delete run at most once, even when unpersist is called repeatedly.
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().delete(this);
            }
        }
    }

    protected Folio _getFolio() {
        // The lock on the flag lets only one thread run the lookup. The flag is set before the
        // query runs, so after a SQLException no retry happens and the id-only Folio is kept.
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    // Looks up the full row by the id held in the partly loaded Folio; setFolio
                    // then replaces that object.
                    Folio folio = (Folio) Folio.getDao().queryForId(_folio.getLocalStorageId());

                    setFolio(folio);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void doWork() throws Throwable {
        // The operation row is written first, so the archive is on record before the folio is
        // changed.
        persist();

        _downloadManager.informOfArchive(_folio);

        _folio.reset(_key);

        // if we need to de-authorize the folio
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);

            // removeFolios takes a list, so the single folio is wrapped in a one-element list.
            _libraryModel.removeFolios(_key, folios);

            // The folio's own row is deleted, then the library model is saved so its stored state
            // no longer lists the folio.
            _folio.unpersist();

            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean success) throws OperationException
    {
        super.triggerCompletion(success);

        // Remove this operation from the database unless it failed in a non-terminal
        // (resumable) way.
        if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }
}
