/*
 * Shared base for content stored on the device. It keeps the server and installed versions, the
 * install flag, the temp file and the root folder as ORMLite columns, along with the operations
 * currently running. A read/write lock guards this state. Each mutator snapshots the derived
 * canDownload/canArchive/canUpdate flags, applies its change under the write lock, then after
 * unlocking dispatches one PropertyChange list on the changed signal. Writes require the current
 * ModificationKey, which goes to the state-changing operation when it registers. Instances must be
 * injected and postConstruct called before any change is signaled.
 */
package pl.welnelix.gdynia.android.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.persistence.PostConstruct;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.ModificationKey;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * This class handles the "local-to-the-device" storage of model objects
 * and common fields between the {@link Folio}, {@link Article}, and {@link OtherFolioPart}
 */
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {

    /**
     * Carries no data; callers pass NEW_INSTANCE only to pick the constructor that creates fresh,
     * unsaved content.
     */
    static protected class NewInstanceKey {}
    static public final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    /**
     * Created in postConstruct, so it is null before that and every method that dispatches changes
     * depends on postConstruct having run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Filled by the injection adapter rather than by either constructor, so these stay null until
     * the object graph injects the instance.
     */
    @Inject PersistenceManager _persistenceManager;
    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;

    /**
     * Allows the holder of this key (owner of the Folio) to manipulate bean properties
     */
    protected ModificationKey modificationKey = new ModificationKey();

    /**
     * Mutators take the write lock and getters the read lock. Because the lock is reentrant, a
     * thread holding the write lock may still take the read lock, which lets the can* getters run
     * inside mutators.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Running operations keyed by operation id; registerOperation adds entries and
     * operationComplete removes them.
     */
    protected final SignalingHashMap<String,Operation<?>> _currentOperations = new SignalingHashMap<String,Operation<?>>();

    /**
     * -1 means no known server version; markForDeletion puts it back to -1, which forces canUpdate
     * to false.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * -1 means nothing installed: canDownload requires exactly -1 and canUpdate requires a value
     * above -1.
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    /**
     * ORMLite fills an unrefreshed foreign field with an object holding only its id, so this flag
     * records whether the full operation has been fetched. New instances start with it set because
     * they have nothing stored to fetch.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = "tempFile", dataType=DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = "localRoot", dataType=DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * _persisted true means no unsaved changes; setters clear it and persist sets it. Once
     * unpersist sets _unpersisted, persist writes nothing more.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;

    /**
     * Used for rows loaded from the database, so the instance starts marked as saved; ORMLite
     * fills the id and the other columns afterwards.
     */
    ContentImpl() {
        // This constructor should only be used when Ormlite is creating your instances
        // This is used by the ORM framework, and should not be invoked by anything else
        _persisted.set(true);
    }

    /**
     * Construct a new folio part.
     * @param pKey The key does not matter, but it is required to prevent solely using the super() constructor
     */
    public ContentImpl(NewInstanceKey pKey) {
        // A random UUID serves as the primary key and also names the root folder and the temp file
        // prefix.
        _localStorageId = UUID.randomUUID().toString();
        // Nothing is stored yet, so there is nothing to fetch later; clearing _persisted makes the
        // first persist write the row.
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    /**
     * Call immediately after the model object is fully injected
     */
    @Override
    public void postConstruct() {
        // Flips shouldPostConstruct to false. The signal comes from the injected factory, so this
        // call must follow injection.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.<List<PropertyChange<T>>>createSignal();
    }

    /**
     * @return true if postConstruct has not been run yet.
     */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Puts this object into the DAO's cache under its local storage id. The cast assumes the DAO's
     * cache is a ModelObjectCache. A SQLException from getting the DAO is only logged.
     */
    protected void addToCache(Class<T> pClass) {
        try {
            ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
            cache.silentPut(pClass, _localStorageId, this.getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE,e,"The was a problem adding an [%s] to the database cache",this);
        }
    }

    /**
     * Returns the live map itself, so callers also see entries added or removed later.
     */
    public SignalingMap<String,Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    /**
     * WARNING: This method only obtains a read lock, but it will query the database if necessary
     * @return  null if there is no current StateChangingOperation
     */
    protected Operation<?> _getCurrentStateChangingOperation() {
        // The lazy load runs at most once, because getAndSet flips the flag on the first call, and
        // a failed load is not retried. Synchronizing on the flag keeps two threads from loading
        // at the same time. A found operation gets this content as owner and is also listed in
        // _currentOperations. A null result leaves no current operation.
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true) && _currentStateChangingOperation != null) {
                try {
                    _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
                    if (_currentStateChangingOperation != null) {
                        _currentStateChangingOperation.setOwner(this);
                        _currentOperations.put(_currentStateChangingOperation.getId(),_currentStateChangingOperation);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE,e,"Unable to load [%s] from the database",this);
                }
            }
        }
        // The read lock is taken only after the possible database load, so that query runs outside
        // the read/write lock.
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }

    }

    /**
     * A state-changing op is refused with IllegalArgumentException when a different current one
     * exists by identity, equals and id. Otherwise it becomes current, receives the key and starts
     * a background save. Example: if A's id is already current but loaded as another object, the
     * id check lets A through and A replaces that copy. Re-registering the very same op changes
     * nothing but hands the key again.
     */
    @Override
    public void registerOperation(final Operation<?> op) {
        List<PropertyChange<T>> changeList = null;
        Queue<Object> oldPropertyValues = null;
        _writeLock.lock();
        try {
            // Snapshot of the derived flags taken before any change; getCalculatedChanges compares
            // against it after unlocking.
            oldPropertyValues = getCalculatedPropertyValues();
            if (op.isStateChanging()) {
                Operation<?> curStateChanging = _getCurrentStateChangingOperation();
                if (curStateChanging != null && !curStateChanging.equals(op) && !curStateChanging.getId().equals(op.getId())) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }
                else if (_getCurrentStateChangingOperation() != op) {
                    _currentStateChangingOperation = op;
                    _persisted.set(false);
                    changeList = PropertyChange.createList((T) this,"currentStateChangingOperation",null,_getCurrentStateChangingOperation());
                }
                op.provideKey(modificationKey);
                if (changeList != null) {
                    // This is a procedure that should be performed in the "background" ie: on another thread
                    backgroundPersist();
                }
            }
            // Every op, state-changing or not, is tracked by id; a repeated id replaces the
            // earlier entry.
            _currentOperations.put(op.getId(), op);
        } finally {
            _writeLock.unlock();
            // Listeners run after the write lock is released. A signal goes out only when the
            // current operation changed, so registering a non-state-changing op signals nothing.
            if (changeList != null) {
                changeList.addAll(getCalculatedChanges(oldPropertyValues));
                _changedSignal.dispatch(changeList);
            }
        }
    }

    /**
     * Hands persist to the injected executor so the caller does not wait on the database; a
     * SQLException is only logged.
     */
    private void backgroundPersist() {
        FutureTask<?> backgroundTask = new FutureTask<Object>(new Runnable() {
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        }, null);
        _executor.execute(backgroundTask);
    }

    /**
     * When op was the current state-changing operation, the slot is cleared and a new key is made,
     * so any key handed out earlier stops passing validateKey. persist then runs on the calling
     * thread and writes only if something marked the object unsaved.
     */
    @Override
    public void operationComplete(Operation<?> op) {
        List<PropertyChange<T>> changeList = null;
        Queue<Object> oldPropertyValues = null;
        _writeLock.lock();
        try {
            oldPropertyValues = getCalculatedPropertyValues();
            _currentOperations.remove(op.getId());
            if (_getCurrentStateChangingOperation() == op) {
                _currentStateChangingOperation = null;
                _persisted.set(false);
                modificationKey = new ModificationKey();
                changeList = PropertyChange.createList((T) this,"currentStateChangingOperation",op,null);
            }
        } finally {
            _writeLock.unlock();
            if (changeList != null) {
                changeList.addAll(getCalculatedChanges(oldPropertyValues));
                _changedSignal.dispatch(changeList);
            }
        }
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE,e,"Unable to persist content [%s]",this);
        }
    }

    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Needs the current key, else throws. Sets the server version to -1 and signals the change
     * from the old version, plus any derived flag that flipped; canUpdate in particular becomes
     * false.
     */
    public void markForDeletion(ModificationKey pKey) {
        if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
        _writeLock.lock();
        int oldVersion = _currentServerVersion;
        Queue<Object> oldPropertyValues = null;
        List<PropertyChange<T>> changeList = null;
        try {
            oldPropertyValues = getCalculatedPropertyValues();
            _currentServerVersion = -1;
        } finally {
            _writeLock.unlock();
            changeList = PropertyChange.createList((T) this, "currentServerVersion", oldVersion, _currentServerVersion);
            changeList.addAll(getCalculatedChanges(oldPropertyValues));
            _changedSignal.dispatch(changeList);
        }
    }

    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The operation check runs before the read lock is taken because it may lock on its own and
     * query the database.
     */
    public boolean canDownload() {
        boolean isAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return (isAllowed && !_isInstalled && _installedVersion == -1);
        } finally {
            _readLock.unlock();
        }
    }

    public boolean canArchive() {
        boolean isAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return (isAllowed && _isInstalled);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Example: installed 3, server 5 and no current operation gives true; the same with server -1
     * after markForDeletion gives false.
     */
    public boolean canUpdate() {
        boolean isAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return (isAllowed && _installedVersion > -1 && _currentServerVersion != -1 && _installedVersion != _currentServerVersion);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * This method should be used by operations to update the installed version
     * If the specified version is DIFFERENT than the preset version, changes will be signaled
     * @param pKey
     * @param pInstalledVersion
     */
    public void setInstalledVersion(ModificationKey pKey, int pInstalledVersion) {
        // Only a differing value records a change, marks the object unsaved and signals; setting 3
        // when it is already 3 does nothing beyond the key check.
        if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (_installedVersion != pInstalledVersion) {
                Queue<Object> oldPropertyValues = getCalculatedPropertyValues();
                changes.add(new PropertyChange<T>((T) this,"installedVersion",_installedVersion,pInstalledVersion));
                _installedVersion = pInstalledVersion;
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldPropertyValues));
            }
        } finally {
            _writeLock.unlock();
            if (changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * This method should be used by operations to update the installed boolean
     * If the specified value is DIFFERENT than the preset value, changes will be signaled
     * @param pKey
     * @param pInstalled
     */
    public void setInstalled(ModificationKey pKey, boolean pInstalled) {
        // Example: with no current operation and installed version -1, going from false to true
        // signals three changes: isInstalled, canDownload from true to false, and canArchive from
        // false to true.
        if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
        if (_isInstalled != pInstalled) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
            Queue<Object> oldPropertyValues = getCalculatedPropertyValues();
            changes.add(new PropertyChange(this,"isInstalled",_isInstalled,pInstalled));
            _writeLock.lock();
            try {
                _isInstalled = pInstalled;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(oldPropertyValues));
                if (changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    /**
     * The key is checked under the write lock. A new file is created in the app cache directory,
     * prefixed with the local storage id, when none is recorded or the recorded one no longer
     * exists. The object is marked unsaved so the new path is stored; creation failures surface as
     * IOException.
     */
    public File getTempFile(ModificationKey pKey) throws IOException {
        _writeLock.lock();
        try {
            if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
            if (_tempFile == null || !_tempFile.exists()) {
                Context context = MainApplication.getAppContext();
                File rootDir = context.getCacheDir();
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", rootDir);
                _persisted.set(false);
            }
            return _tempFile;
        }finally {
            _writeLock.unlock();
        }
    }

    /**
     * Takes the write lock because the first call assigns the path: the app's external files
     * directory plus the local storage id. It only builds the path and needs no key.
     */
    public File getRoot() {
        _writeLock.lock();
        try {
            if (_root == null) {
                Context context = MainApplication.getAppContext();
                File rootDir = context.getExternalFilesDir(null);

                _root = new File(rootDir,getLocalStorageId());
                _persisted.set(false);
            }
            return _root;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Primary key column, set by the public constructor or by ORMLite when loading.
     */
    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;
    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns null until postConstruct has run.
     */
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * May trigger the one-time database load of the current operation.
     */
    public boolean isNewStateChangingOperationAllowed() {
        return  (_getCurrentStateChangingOperation() == null);
    }

    // <editor-fold desc="Super easy to read boolean overlords">
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> queue = new LinkedList<Object>();
        queue.add(canDownload());
        queue.add(canArchive());
        queue.add(canUpdate());
        return queue;
    }
    /**
     * Compares each snapshot value with a fresh computation and returns a change only for flags
     * that differ. The queue is consumed, so a snapshot works once, and fewer than three entries
     * throws IllegalArgumentException. Example: snapshot [true, false, false] while canDownload is
     * now false yields one canDownload change, true to false.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();

        if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
        Object old = oldValues.remove();
        if (((Boolean) old).booleanValue() != canDownload()) {
            changeList.add(new PropertyChange<T>((T) this, "canDownload", old, canDownload()));
        }
        if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
        old = oldValues.remove();
        if (((Boolean) old).booleanValue() != canArchive()) {
            changeList.add(new PropertyChange<T>((T) this, "canArchive", old, canArchive()));
        }
        if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
        old = oldValues.remove();
        if (((Boolean) old).booleanValue() != canUpdate()) {
            changeList.add(new PropertyChange<T>((T) this, "canUpdate", old, canUpdate()));
        }
        return changeList;
    }

    // </editor-fold>

    // <editor-fold desc="Conversion Methods">

    protected boolean safeAssign(Boolean pToBeChecked) {
        // Null boxed values map to the column defaults: false here and -1 for the int and long
        // overloads.
        return (pToBeChecked != null) ? pToBeChecked.booleanValue() : false;
    }

    protected int safeAssign(Integer pToBeChecked) {
        return (pToBeChecked != null) ? pToBeChecked.intValue() : -1;
    }

    protected long safeAssign(Long pToBeChecked) {
        return (pToBeChecked != null) ? pToBeChecked.longValue() : -1;
    }

    // </editor-fold>

    // <editor-fold desc="Modification Key Methods">

    public boolean validateKey(ModificationKey pKey) {
        // Identity comparison: only the exact key object currently held passes, so a key replaced
        // in operationComplete fails.
        _readLock.lock();
        try {
            return pKey == modificationKey;
        }finally {
            _readLock.unlock();
        }
    }
    // </editor-fold>

    // <editor-fold desc="Common Persistence Methods">
    private T getTyped() {
        return (T) this;
    }
    /**
     * Writes only when the object is marked unsaved and has not been deleted, clearing the unsaved
     * mark before the write. It uses only the read lock, so getters can run alongside it.
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                getInternalDao().createOrUpdate(getTyped());
            }
        } finally {
            _readLock.unlock();
        }
    }
    /**
     * Deletes the row once. Afterwards _unpersisted stays true and the object counts as saved, so
     * persist never writes it again.
     */
    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            if (!_unpersisted.getAndSet(true)) {
                getInternalDao().delete(getTyped());
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }
    /**
     * Each subclass supplies its own DAO, used by persist, unpersist and addToCache.
     */
    abstract protected Dao<T, String> getInternalDao() throws SQLException;

    // </editor-fold>

}
