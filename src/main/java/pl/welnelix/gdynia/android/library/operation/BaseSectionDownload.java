/*
 * Runs a section's download as an Operation. doWork fills a priority queue of parts that are not
 * installed, starts parts up to a limit, then waits on this operation's monitor until a part
 * handler reports an end. Part progress signals are folded into the section's Progress as
 * differences, through a map shared by all sections. Part done handlers take the part out of the
 * active set, record failures or requeue suspended parts, and wake the loop. Pause, resume, cancel
 * and suspend are passed on to the running parts. The database row is written and deleted on the
 * executor.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.exceptions.OperationException;
import pl.welnelix.gdynia.android.library.operation.exceptions.SectionDownloadException;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.persistence.Persistable;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.persistence.PostConstruct;
import pl.welnelix.gdynia.android.signal.Signal;

/**
 * Downloads the parts of one section, a few at a time, each through its own PartDownload. The
 * section is marked installed once every part is; part failures are gathered into one
 * SectionDownloadException. A failure is not terminal, so the owning folio download can resume
 * the section later.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct {

    /**
     * Static, so it is filled by static injection and shared by every section download.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Injected per instance, unlike the static _persistenceManager.
     */
    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;

    /**
     * How many parts download at the same time when no article is prioritized.
     */
    static final int DEFAULT_SIMULTANEOUS_PART_DOWNLOADS = 2;

    /**
     * Not final: SectionDownload drops it to 1 while a prioritized article downloads; it goes back
     * to the default once that article is done.
     */
    int NUM_SIMULTANEOUS_PART_DOWNLOADS = DEFAULT_SIMULTANEOUS_PART_DOWNLOADS;

    /**
     * Stored as an ORMLite foreign field, so a restored download holds a Section carrying little
     * more than its id.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;
    /**
     * False after a restore from the database, where _section holds only its id; _getSection then
     * loads the full row on first use.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    /**
     * Parts waiting to start, HIGH priority first (FolioPart.compareTo). Also used as a lock.
     */
    protected final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();
    /**
     * Parts whose download is running. Always accessed while holding its own monitor; a holder of
     * both locks takes this one first.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new ArrayList<FolioPart<?>>();
    /**
     * The article a reader waits for; it is taken from the queue before any other part.
     */
    protected Article _prioratizedArticle = null;

    /**
     * Guarded by its own monitor; cleared at the start of each run, so a retry does not see the
     * previous run's failures.
     */
    private final List<Throwable> _partFailures = new ArrayList<Throwable>();
    /**
     * Set by the part handlers and cleared by the work loop, which waits on this operation's
     * monitor (the same monitor that resume, cancel and suspend notify).
     */
    private boolean _workChanged = false;

    /**
     * Serializes the createOrUpdate and delete tasks, which may run on different executor threads.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once set, persist does nothing, so a late write cannot bring back a deleted row.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * A state-changing operation of its section that can be cancelled and paused and reports a
     * determinate progress.
     */
    public BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    public void setSection(Section section) {
        // Marks the section as loaded, so _getSection never queries over a section given directly.
        _section = section;
        _haveLoadedSection.set(true);
        // The section becomes the owner this operation reports through getOwner.
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    protected Section _getSection() {
        // Locking the flag makes concurrent callers wait for the single query instead of running
        // their own.
        synchronized (_haveLoadedSection) {
            // The lookup uses the id held by the partly loaded _section and runs at most once.
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    // On an SQLException the partly loaded section is kept and, with the flag
                    // already set, no retry follows.
                    setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        return _section;
    }

    protected Queue<FolioPart<?>> _getDownloadQueue() {
        return _downloadQueue;
    }

    /**
     * Progress is created on first use from the section's parts; see createQueuesAndProgress.
     */
    @Override
    public Progress getProgress() {
        // Builds the progress with fillQueue false, so reading progress never queues parts.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                setProgress(computeProgress(false));
            }
            return super.getProgress();
        }
    }

    @Override
    protected void doWork() throws Throwable {
        synchronized (_isFailureTerminalLock) {
            // Each run starts with the failure marked as not terminal.
            _isFailureTerminal = false;
        }
        if (_getSection() == null) {
            throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
        }
        synchronized (_partFailures) {
            _partFailures.clear();
        }

        // The queue and progress must exist before preDownloadSection and the start of any part.
        createQueuesAndProgress();
        preDownloadSection();

        // Parts left active by an earlier run (paused, or without a running download) go on first.
        synchronized (_activeDownloads) {
            // These parts are already in _activeDownloads, so startQueuedParts will not start them
            // a second time.
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_activeDownloads)) {
                startPartDownload(part);
            }
        }

        while (true) {
            // Runs on every pass, so a wake-up from cancel or suspend is checked before more parts
            // start.
            checkForInterruption();

            boolean hasFailures;
            synchronized (_partFailures) {
                hasFailures = !_partFailures.isEmpty();
            }
            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    // After a failure no new part is started; the running ones are let finish.
                    if (!hasFailures) {
                        startQueuedParts();
                    }
                    // The loop ends only when no part is running and either a part has failed or
                    // the queue is empty. For example, with one failure and one part still active,
                    // the loop waits for that part to end.
                    if (_activeDownloads.isEmpty() && (hasFailures || _downloadQueue.isEmpty())) {
                        break;
                    }
                }
            }

            synchronized (this) {
                // The wait is skipped when a part ended between the check above and here, so that
                // end is not missed.
                if (!_workChanged && !wasInterrupted()) {
                    wait();
                }
                _workChanged = false;
            }
        }

        synchronized (_partFailures) {
            if (!_partFailures.isEmpty()) {
                // The failures are copied into the exception, so the next run can clear the list.
                throw new SectionDownloadException("Unable to download " + _partFailures.size() + " part(s) of " + _getSection(), new ArrayList<Throwable>(_partFailures));
            }
        }

        // Reached only without failures; the section is marked installed under this operation's
        // key and saved.
        _getSection().setInstalled(_key, true);
        _getSection().persist();
    }

    /**
     * Moves parts from the queue to the active set up to the allowed number. The caller holds
     * both locks. A prioritized article downloads alone from the moment SectionDownload chooses
     * it, before it lowers NUM_SIMULTANEOUS_PART_DOWNLOADS, so no part it set aside starts again.
     */
    private void startQueuedParts() {
        // For example, with no prioritized article, a limit of 2 and one active part, one more
        // part starts.
        int allowed = (_prioratizedArticle != null) ? 1 : NUM_SIMULTANEOUS_PART_DOWNLOADS;
        while (_activeDownloads.size() < allowed && !_downloadQueue.isEmpty()) {
            FolioPart<?> part;
            // remove is true only while the article is still queued; otherwise the head of the
            // queue is taken.
            if (_prioratizedArticle != null && _downloadQueue.remove(_prioratizedArticle)) {
                part = _prioratizedArticle;
            } else {
                part = _downloadQueue.poll();
            }
            // A part may be queued while its download is already running (preDownloadSection
            // queues every part not installed).
            if (part == null || part.isInstalled() || _activeDownloads.contains(part)) {
                // The skipped part has already left the queue, so installed or duplicate entries
                // are dropped rather than kept.
                continue;
            }
            _activeDownloads.add(part);
            startPartDownload(part);
        }
    }

    /**
     * Resumes the part's paused download, or starts a new one. A finished download still
     * registered with the part is let go first, so the new one can take its place.
     */
    private void startPartDownload(FolioPart<?> part) {
        Operation<?> existing = part.getCurrentStateChangingOperation();
        // An unfinished download of the part is reused and watched again; a paused one is resumed
        // instead of replaced.
        if (existing instanceof PartDownload && !existing.isDone()) {
            PartDownload download = (PartDownload) existing;
            watchPartDownload(download);
            if (download.isPaused()) {
                download.resume();
            }
            return;
        }
        if (existing != null && existing.isDone()) {
            // Detaches the finished operation from the part before a new one is made for it.
            part.operationComplete(existing);
        }

        PartDownload download = _operationFactory.createPartDownload(part);
        watchPartDownload(download);
        try {
            download.start(_executor);
        } catch (DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    private void watchPartDownload(PartDownload download) {
        download.getProgressSignal().add(_partProgressHandler);
        download.getWorkDoneSignal().add(_partDoneHandler);
    }

    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            // The owner of a part download is its part; reports without a part or a progress are
            // ignored.
            FolioPart<?> part = (FolioPart<?>) operation.getOwner();
            PartDownload.Progress current = operation.getProgress();
            if (part == null || current == null) {
                return;
            }
            synchronized (_progressLock) {
                // Only the change since this part's previous report is added to the section.
                PartDownload.Progress previous = Progress._partProgressMap.put(part, current);
                // Changes a copy and passes it to updateProgress, so the object reported before
                // stays unchanged.
                Progress progress = getProgress().clone();
                progress._bytesDownloaded += current.getBytesDownloaded() - (previous == null ? 0 : previous.getBytesDownloaded());
                progress._bytesValidated += current.getBytesValidated() - (previous == null ? 0 : previous.getBytesValidated());
                progress._bytesExtracted += current.getBytesExtracted() - (previous == null ? 0 : previous.getBytesExtracted());
                updateProgress(progress);
            }
        }
    };

    private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            // The handlers are detached from the finished download, so a reused part download is
            // not counted twice.
            operation.getWorkDoneSignal().remove(this);
            operation.getProgressSignal().remove(_partProgressHandler);

            FolioPart<?> part = (FolioPart<?>) operation.getOwner();
            synchronized (_activeDownloads) {
                // The part leaves the active set before its outcome is handled, so the loop can
                // start the next part once woken.
                _activeDownloads.remove(part);
            }

            OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                // Its bytes were already added through the deltas, so only its map entry goes.
                Progress._partProgressMap.remove(part);
            } else if (state == OperationState.FAILED) {
                synchronized (_partFailures) {
                    // Once recorded, the loop starts no new part and ends when the active set is
                    // empty.
                    _partFailures.add(operation.getThrowable());
                }
            } else if (!isCancelled() && part != null && !part.isInstalled()) {
                // Suspended (e.g. by reprioritizeArticle): not a failure, the part goes back in
                // the queue.
                synchronized (_downloadQueue) {
                    if (!_downloadQueue.contains(part)) {
                        _downloadQueue.add(part);
                    }
                }
            }

            // A prioritized article that ends in any state other than suspended restores the
            // normal limit.
            if (part != null && part == _prioratizedArticle && state != OperationState.SUSPENDED) {
                _prioratizedArticle = null;
                NUM_SIMULTANEOUS_PART_DOWNLOADS = DEFAULT_SIMULTANEOUS_PART_DOWNLOADS;
            }

            // A part that ends after a cancel tells nobody: the folio's download may be over.
            if (!isCancelled()) {
                notifyOthersPartDone();
            }
            // Always wakes the loop, even after a cancel, so doWork can notice that it should
            // stop.
            doMoreWork();
        }
    };

    private void doMoreWork() {
        synchronized (this) {
            // Sets the flag before notifying, so a loop that has not yet reached wait skips the
            // wait instead.
            _workChanged = true;
            notifyAll();
        }
    }

    /**
     * Default: every part of the section is counted; installed parts count as done and the
     * others are queued.
     */
    protected void createQueuesAndProgress() {
        updateProgress(computeProgress(true));
    }

    private Progress computeProgress(boolean fillQueue) {
        // For example, parts of 100, 200 and 300 bytes with the first installed give a total of
        // 600 and 100 done; with fillQueue the other two are queued.
        long bytesTotal = 0;
        long bytesDone = 0;
        Section section = _getSection();
        synchronized (_activeDownloads) {
            synchronized (_downloadQueue) {
                for (FolioPart<?> part : section.getPartsMap().values()) {
                    bytesTotal += part.getDownloadSize();
                    if (part.isInstalled()) {
                        bytesDone += part.getDownloadSize();
                    } else if (fillQueue && !_activeDownloads.contains(part)) {
                        // The part starts again from nothing as far as the section total goes.
                        Progress._partProgressMap.remove(part);
                        if (!_downloadQueue.contains(part)) {
                            _downloadQueue.add(part);
                        }
                    }
                }
            }
        }
        Progress progress = new Progress(section, bytesTotal);
        progress._bytesDownloaded = bytesDone;
        progress._bytesValidated = bytesDone;
        progress._bytesExtracted = bytesDone;
        // Installed parts count as downloaded, validated and extracted, so all three counters
        // start at the same value.
        return progress;
    }

    /**
     * Runs after createQueuesAndProgress and before the first part starts.
     */
    protected void preDownloadSection() {
    }

    /**
     * Called each time a part download ends.
     */
    protected void notifyOthersPartDone() {
    }

    @Override
    public boolean pause() {
        // Parts are paused only when the base class accepted the pause.
        if (super.pause()) {
            for (FolioPart<?> part : activeParts()) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation instanceof PartDownload) {
                    operation.pause();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            for (FolioPart<?> part : activeParts()) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                // Only paused parts are resumed; running ones are left alone.
                if (operation instanceof PartDownload && operation.isPaused()) {
                    operation.resume();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            for (FolioPart<?> part : activeParts()) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation instanceof PartDownload) {
                    // A cancelled part does not go back in the queue, because the done handler
                    // checks isCancelled.
                    operation.cancel();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend() {
        if (super.suspend()) {
            for (FolioPart<?> part : activeParts()) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation instanceof PartDownload) {
                    // A suspended part ends with its download unfinished, and the done handler
                    // puts it back in the queue.
                    operation.suspend();
                }
            }
            return true;
        }
        return false;
    }

    private List<FolioPart<?>> activeParts() {
        synchronized (_activeDownloads) {
            // A copy, so each part's operation is called without holding the lock that the done
            // handler takes.
            return new ArrayList<FolioPart<?>>(_activeDownloads);
        }
    }

    public void persist() throws SQLException {
        // Skipped once unpersist has been called.
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            // Inserts or updates by id on the executor, so the caller never waits
                            // on the database.
                            getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist [%s]", BaseSectionDownload.this);
                        }
                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet ensures that only the first call schedules the delete.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist [%s]", BaseSectionDownload.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each subclass supplies the DAO for its own table.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    @Override
    protected void triggerCompletion(boolean isForcedUpdate) throws OperationException {
        super.triggerCompletion(isForcedUpdate);
        // The row is kept only for a failure that can be retried.
        if (isForcedUpdate || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Byte counts of one section download. The fields are set directly by the section operations.
     */
    public static class Progress implements Cloneable {
        /**
         * The last progress reported by each running part, so that only the change since then is
         * added to its section. Shared by every section download.
         */
        static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        /**
         * The total is fixed when the Progress is built; only the three counters change
         * afterwards.
         */
        private final Section _section;
        private final long _totalBytes;
        long _bytesDownloaded = 0L;
        long _bytesValidated = 0L;
        long _bytesExtracted = 0L;

        public Progress(Section section, long totalBytes) {
            _section = section;
            _totalBytes = totalBytes;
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
        public Progress clone() {
            // Builds a new object rather than copying fields into an existing one, so the progress
            // handler always reports a fresh Progress.
            Progress copy = new Progress(_section, _totalBytes);
            copy._bytesDownloaded = _bytesDownloaded;
            copy._bytesValidated = _bytesValidated;
            copy._bytesExtracted = _bytesExtracted;
            return copy;
        }
    }
}
