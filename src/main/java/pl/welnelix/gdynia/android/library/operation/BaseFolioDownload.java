/*
 * Runs a whole folio download as a cancelable, pausable Operation. doWork checks the network and
 * folio compatibility and takes a Wi-Fi lock. It then runs preDownload, which starts the
 * download-permission, entitlement, manifest and metadata requests on the background executor and
 * consumes their results in a fixed order. After that it loops: sections move from a priority
 * queue into a single-slot active collection, subclasses start each section's operation, and the
 * thread waits on _workLock until a section's done signal, cancel or suspend wakes it. Section
 * progress signals are summed into one FolioDownloadProgress, and queue state is serialized into a
 * string column, written asynchronously through a subclass DAO and restored lazily on first
 * access. For instant-viewable folios, article assets are then fetched before the
 * download-complete nonce is sent.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.distribution.EntitlementVerificationResponse;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioReaderException;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.instantviewing.ContentProviderLocationReponse;
import pl.welnelix.gdynia.android.instantviewing.InstantDownloadUtils;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.library.operation.exceptions.FolioDownloadException;
import pl.welnelix.gdynia.android.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.NetworkUnavailableException;
import pl.welnelix.gdynia.android.library.operation.exceptions.OperationException;
import pl.welnelix.gdynia.android.library.operation.exceptions.SectionDownloadException;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.persistence.Persistable;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.persistence.PostConstruct;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.collection.SignalingArrayList;
import pl.welnelix.gdynia.android.utils.AlertUtils;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.NotificationHelper;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * This class encompasses the business logic for downloading folios.
 * It relies on the usage of Section objects
 *
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    DistributionService _distributionService;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    InstantDownloadUtils _instantDownloadUtils;
    @Inject
    FolioXmlReader _folioXmlReader;

    /**
     * Records that the one-time restore of _sectionQueue and _activeSections from
     * _serializedPersistenceData has started. It is also the monitor for that restore.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Sections waiting to start, ordered by Section's own ordering. The queue allows duplicates,
     * so the same section added twice is polled twice.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one means at most one section operation is in flight. processQueue adds only while
     * the size is below one, because add on a full ArrayBlockingQueue throws
     * IllegalStateException.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);

    /**
     * Set by preDownload from the entitlement check. postDownload reads its nonce, so it must be
     * non-null before the section loop ends.
     */
    protected EntitlementVerificationResponse _er;


    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    StreamFactory _streamFactory;

    /**
     * Stored as a foreign key. A download read back from the database may carry only the folio's
     * id here, which is why _getFolio reloads the full row once.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    /**
     * False after a database restore and true once setFolio has run or _getFolio has tried the
     * reload.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Last progress snapshot per section operation. The progress handler subtracts it so that each
     * dispatch adds only the bytes gained since the previous one.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * Throwable reported by the most recent section that finished with an error. It is stored in
     * the row, so a restored download still carries it. While it is non-null, checkForFailure
     * pauses and rethrows it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException =  null;

    /**
     * doWork waits on this monitor between passes. doMoreWork, cancel and suspend notify it.
     */
    private final Object _workLock = new Object();
    /**
     * Keeps the executor's createOrUpdate and delete of this row from running at the same time.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Set by the first unpersist. After that, persist does nothing, so a late write cannot bring
     * back a deleted row.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Set by preDownloadExtra once the pre-download checks pass. resume clears it, so the checks
     * run again on the next pass.
     */
    protected boolean _preDownloadComplete = false;
    private WifiManager.WifiLock _wifiLock = null; //Used while downloading to keep wifi on
    @Inject
    PersistenceUtils _persistenceUtils;

    /**
     * Base64 text of the section queue and active sections, written by persist and read by
     * loadSerializedPersistenceData.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * Guards _executionException between the done handler, which sets it, and checkForFailure,
     * which reads and throws it.
     */
    private final Object _exceptionLock = new Object();
    @Inject
    OperationFactory _operationFactory;
    @Inject
    NotificationHelper _notificationHelper;

    @Inject
    TrackerService _trackerService;

    public BaseFolioDownload() {
        // A folio download can be cancelled, paused and reports determinate progress; the three
        // flags below record this.
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * If this download was restored in the cancelled state, the folio is reset
     * and the operation is completed.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        // For a download restored as CANCELLED, the folio reset and completion run on the executor
        // rather than on the thread that restored the object. A failure to complete is only
        // logged.
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

    /**
     * Marking the folio as loaded stops _getFolio from replacing this object with a fresh database
     * read. The folio also becomes the operation's owner.
     */
    public void setFolio(Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    @Override
    public FolioDownloadProgress getProgress() {
        // Lazily creates the progress under _progressLock, so two threads cannot both build it.
        // resetProgress seeds it from installed sections and from any section operations already
        // in flight.
        synchronized(_progressLock) {
            if(super.getProgress() == null) {
                resetProgress();
            }

            return (FolioDownloadProgress) super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            // Registers this download with the download manager before any check, so the
            // registration happens even for runs that fail at once.
            _downloadManager.monitor(this);
            synchronized (_isFailureTerminalLock) {
                // Each run starts with failures counted as non-terminal.
                _isFailureTerminal = false;
            }
    
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }
    
            // The lock is taken only after the cheap checks pass, and the finally block releases
            // it on every exit, including exceptions.
            acquireWifiLock();
    
            // persist makes sure the row exists before any network work starts. The interruption
            // check lets a pause or cancel that is already pending stop the run here.
            persist();
            checkForInterruption(false);

            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());
    
            long startTime = System.currentTimeMillis();

            boolean isSpecialFilesLoaded = false;
            boolean isQueueSeeded = false;
            // The loop keeps going while pre-download is unfinished or any section is queued or
            // active. For example, with three sections queued, each pass moves one into the single
            // active slot, and the loop ends once the queue and the slot are both empty.
            while(!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                // A pause during pre-download is swallowed there, which leaves
                // _preDownloadComplete false so this pass goes on to wait.
                preDownloadIfNecessary();
                // Seed the queue with every section only on a fresh start, once pre-download has
                // applied the manifest. A restored download keeps the sections it had persisted.
                if(_preDownloadComplete && !isQueueSeeded) {
                    isQueueSeeded = true;
                    if(_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                        _getSectionQueue().addAll(_getFolio().getSections().values());
                    }
                }
                // This block runs at most once per doWork call. The first article's manifest
                // decides whether the folio is instant-viewable. An IOException is only logged,
                // which leaves the folio's flag unchanged.
                if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && !isSpecialFilesLoaded) {
                    SignalingArrayList<Article> articles = _folio.getArticles();
                    if (articles.size() > 0) {
                        Article folioToc = articles.get(0);

                        if (folioToc != null) {
                            String articleManifestUri = folioToc.getServerId();
                            String currentVersion = String.valueOf(folioToc.getCurrentServerVersion());
                            ContentProviderLocationReponse articleManifestLocationResponse;

                            if (articleManifestUri != null) {
                                try {
                                    articleManifestLocationResponse = _instantViewingUtils.downloadManifest(articleManifestUri, currentVersion, null);
                                    _folio.setInstantViewable(_key, articleManifestLocationResponse.getInstantViewable());
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
                                }
                            }
                        }
                    }
                    isSpecialFilesLoaded = true;
                }
                if (_preDownloadComplete) {
                    try {
                        // A pause inside processQueue is swallowed so that the wait below and the
                        // interruption check decide what happens next.
                        processQueue();
                    }
                    catch (PausedException ignore) {
                    }
                }

                // Wait only while there is work in flight. Otherwise, once the queue is empty, the
                // loop would block forever. The wakeup comes from doMoreWork or cancel; the check
                // is made under the lock, so a section that ends just before the wait is not missed.
                synchronized (_workLock) {
                    // The thread also waits when pre-download has not completed, for example after
                    // a pause, until resume or cancel notifies the lock.
                    if (!_preDownloadComplete || !_getActiveSections().isEmpty()) {
                        _workLock.wait();
                    }
                }

                // After waking, a cancel or suspend ends the run through checkForInterruption, and
                // a section failure is rethrown by checkForFailure.
                checkForInterruption();
                checkForFailure();
            }
            // Article assets are fetched only after every section is done, and before the
            // download-complete nonce is sent.
            if (_folio.isInstantViewable()){
                backgroundDownloadFolio(_getFolio());
            }
            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - startTime));
        } catch (Throwable t) {
            // The alert is shown first, and then the throwable is rethrown so that the base
            // Operation still sees the failure.
            handleDownloadException(t);
            throw t;
        } finally {
            releaseWifiLock();
        }
    }

    /**
     * Downloads each article's assets in two phases. In the first pass, each article that is not
     * yet installed is tried once. Already installed articles add their size to the running byte
     * count instead. In the second phase, articles that failed are retried from a queue. The retry
     * budget equals the number of first-pass failures, and every retry uses one try, whether it
     * succeeds or fails. For example, if one article fails the first pass, the budget is one; if
     * its retry also fails, it is queued again with no budget left, and FolioDownloadException is
     * thrown.
     */
    protected void backgroundDownloadFolio(Folio folio) throws Throwable {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());
        
        if (!folio.getArticles().isEmpty()) {
            Queue<Article> failedArticles = new ArrayDeque<Article>();
            Queue<Article> articleQueue = new ArrayDeque<Article>();
            articleQueue.addAll(folio.getArticles());
            Article currentArticle;

            // The background byte counter starts from the section download's bytes downloaded and
            // total bytes.
            _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(), getProgress().getTotalBytes());
            long installedArticlesSize = 0;
            currentArticle = articleQueue.poll();
            while (currentArticle != null) {
                checkForInterruption();
                if(!currentArticle.isInstalled()) {
                    if (!backgroundDownloadArticle(folio, currentArticle))
                        failedArticles.add(currentArticle);
                    else {
                        currentArticle.setInstalled(_key, true);
                        currentArticle.persist();
                    }
                } else {    //article is installed. but need to track current bytes downloaded
                    // The running total is passed to the counter, not each article's own size. For
                    // example, installed articles of 100 and 250 bytes pass 100 and then 350.
                    installedArticlesSize += currentArticle.getDownloadSize();
                    _instantDownloadUtils.resetProgress(installedArticlesSize);
                }
                currentArticle = articleQueue.poll();
            }

            int maxTries = failedArticles.size();
            currentArticle = failedArticles.poll();
            while (currentArticle != null) {
                checkForInterruption();
                if (maxTries > 0) {
                    DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.", currentArticle.getServerId());
                    if (!currentArticle.isInstalled()) {
                        if (!backgroundDownloadArticle(folio, currentArticle))
                            failedArticles.add(currentArticle);
                        else {
                            currentArticle.setInstalled(_key, true);
                            currentArticle.persist();
                        }
                    }
                    maxTries--;
                } else {
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED, "Articles failed to download.");
                }
                currentArticle = failedArticles.poll();
            }
        }
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
    }

    /**
     * Returns true only if every asset of the article was fetched. gotAssets starts false, so an
     * article whose folio is not instant-viewable, or whose manifest cannot be read, counts as
     * failed. The tiles come from the manifest already in memory. Otherwise they come from a
     * Folio.xml in the article root, which is downloaded first if it is missing.
     */
    protected boolean backgroundDownloadArticle(Folio folio, Article article) throws InterruptedException {
        List<Tile> portraitTiles = null;
        List<Tile> landscapeTiles = null;
        boolean gotAssets = false;
        
        if (!article.getFolio().isInstantViewable()) {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
        } else {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.", article.getServerId());
    
            if (article.isArticleManifestLoaded()) {
                portraitTiles = article.getPortraitTiles();
                landscapeTiles = article.getLandscapeTiles();
            } else {
                File manifest = null;
    
                try {
                    File root = article.getRoot();
                    manifest = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + "Folio.xml");
                    if (!manifest.exists()) {
                        String currentUri = article.getServerId();
                        String currentVersion = String.valueOf(article.getCurrentServerVersion());
    
                        _instantViewingUtils.downloadManifest(currentUri, currentVersion, manifest.getPath());
                    }
    
                    InputStream fis = _streamFactory.createFileInputStream(manifest);
                    ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(fis, root, folio.isRightBinding());
                    portraitTiles = descriptor.portraitTiles;
                    landscapeTiles = descriptor.landscapeTiles;
                } catch (FolioReaderException e) {
                    if(manifest != null) {
                        // Deleting a manifest that cannot be parsed forces a fresh download on the
                        // next try instead of parsing the same file again.
                        manifest.delete();
                    }
    
                    return false;
                } catch (IOException e) {
                    // gotAssets is still false here, so an I/O error counts the article as failed
                    // and it is retried later.
                    return gotAssets;
                }
            }

            // Each tile is combined into the result, so any failed asset makes the whole article
            // count as failed.
            gotAssets = true;
            if (article.getTocThumbnail() != null) {
                String tocThumbnail = article.getTocThumbnail().getPath();
                long downloadSize = _instantViewingUtils.backgroundDownloadAsset(folio, tocThumbnail);
                // A negative size from backgroundDownloadAsset marks a failed asset. Only
                // non-negative sizes are added to the byte counter.
                if (downloadSize < 0)
                    gotAssets = false;
                else
                    _instantDownloadUtils.incBytesDownloaded(downloadSize);
            }
            if (portraitTiles != null) {
                for (Tile tile : portraitTiles) {
                    checkForInterruption();
                    // The remaining tiles are still fetched after one fails. The AND only records
                    // that the article as a whole is incomplete.
                    gotAssets &= backgroundDownloadTile(folio, tile);
                    updateBackgroundDownloadProgress();
                }
            }
            if (landscapeTiles != null) {
                for (Tile tile : landscapeTiles) {
                    checkForInterruption();
                    gotAssets &= backgroundDownloadTile(folio, tile);
                    updateBackgroundDownloadProgress();
                }
            }
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
        }
        return gotAssets;
    }

    /**
     * Fetches the browse thumbnail, content and scrubber thumbnail of a tile, skipping any with no
     * URI. Each is handled separately, so one failure neither stops the others nor stops the
     * overlays. A negative size means failure, and successful sizes feed the shared byte counter.
     */
    private boolean backgroundDownloadTile(Folio folio, Tile tile) throws InterruptedException {
        long downloadSize;
        boolean gotAssets = true;

        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null) {
            String urlString = tile.browseThumbnail.uri.getPath();
            downloadSize = _instantViewingUtils.backgroundDownloadAsset(folio, urlString);
            if (downloadSize < 0)
                gotAssets = false;
            else
                _instantDownloadUtils.incBytesDownloaded(downloadSize);
        }
        if (tile.content != null && tile.content.uri != null) {
            String urlString = tile.content.uri.getPath();
            downloadSize = _instantViewingUtils.backgroundDownloadAsset(folio, urlString);
            if (downloadSize < 0)
                gotAssets = false;
            else
                _instantDownloadUtils.incBytesDownloaded(downloadSize);
        }
        if (tile.scrubberThumbnail != null && tile.scrubberThumbnail.uri != null) {
            String urlString = tile.scrubberThumbnail.uri.getPath();
            downloadSize = _instantViewingUtils.backgroundDownloadAsset(folio, urlString);
            if (downloadSize < 0)
                gotAssets = false;
            else
                _instantDownloadUtils.incBytesDownloaded(downloadSize);
        }
        if (!tile.overlays.isEmpty()) {
            for (Overlay overlay : tile.overlays) {
                checkForInterruption();
                // Overlays are handled entirely by the instant download utility. Progress is
                // checked after each overlay because overlays can add many bytes to one tile.
                boolean overlayDownloadOK = _instantDownloadUtils.handleOverlays(folio, overlay);
                if (!overlayDownloadOK)
                    gotAssets = false;
                updateBackgroundDownloadProgress();
            }
        }
        return gotAssets;
    }

    /**
     * only send progress updates every 30000 downloaded bytes
     */
    private void updateBackgroundDownloadProgress() {
        long currentProgress = _instantDownloadUtils.getBytesDownloaded();
        // Progress is grouped into blocks of 30000 bytes. For example, with previous block 2, a
        // count of 95000 gives block 3, which is greater than 2, so progress is pushed and 3 is
        // stored; a count of 89999 gives block 2, so nothing is pushed.
        if (currentProgress / 30000L > _instantDownloadUtils.getPreviousBlock()) {
            _instantDownloadUtils.setPreviousBlock(currentProgress / 30000L);
            FolioDownloadProgress progress = getProgress();
            long totalSize = progress.getTotalBytes();
            DpsLog.d(DpsLogCategory.INSTANTVIEWING,
                    "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d",
                    currentProgress, totalSize);
            // The background byte count is used for the downloaded, extracted and validated values
            // alike.
            progress = progress.cloneForUpdate(
                    totalSize,
                    null,
                    currentProgress,
                    currentProgress,
                    currentProgress,
                    FolioDownloadProgress.State.DOWNLOADING);
            // The block is still recorded when the operation is not active. Only the push to
            // listeners is skipped.
            if (OperationState.ACTIVE.equals(getState())) {
                updateProgress(progress);
            }
        }
    }

    /**
     * Runs preDownload only until it sets _preDownloadComplete. A PausedException is swallowed so
     * the doWork loop can wait for resume and try again.
     */
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        if(!_preDownloadComplete) {
            try {
                preDownload();

            } catch (PausedException ignore) {}
        }
    }

    private void handleDownloadException(Throwable throwable) {
        // An alert is shown only for a ViewerException with a user-facing message, and only when
        // the current activity is a LibraryActivity that allows native alerts. Every error inside
        // is swallowed, so that showing the alert can never replace the throwable doWork rethrows.
        if (throwable instanceof ViewerException) {
            final ViewerException viewerException = ((ViewerException)throwable);
            if (viewerException.getUserFacingErrorMessage() != null) {
                try {
                    final Activity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 String errorMessage = viewerException.getUserFacingErrorMessage();
                                 try {
                                     AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
                                     if (alertBuilder != null) {
                                         alertBuilder.setMessage(errorMessage);
                                         alertBuilder.setNegativeButton(R.string.ok, null);
                                         AlertDialog alert = alertBuilder.create();
                                         // The current activity is checked again on the UI thread,
                                         // because it may have changed before the runnable ran.
                                         Activity currentActivity = MainApplication.getCurrentActivity();
                                         if (currentActivity instanceof LibraryActivity) {
                                            alert.show();
                                         }
                                     }
                                 } catch (Throwable t) { /* do nothing if building the alert throws an exception... */ }
                            }
                        });
                    }
                } catch (Throwable t) { /* do nothing if creating the runnable throws an exception... */ }
            }
        }
    }

    @Override
    public boolean cancel() {

        // Active section operations are cancelled only if the base class accepted the cancel.
        // Notifying _workLock then wakes doWork so it sees the new state.
        if(super.cancel()) {
            for(Section section : _getActiveSections()) {
                Operation operation = section.getCurrentStateChangingOperation();
                if(operation != null) {
                    operation.cancel();
                }
            }

            synchronized (_workLock) {
                _workLock.notifyAll();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean suspend() {
        // Suspend follows the same path as cancel: section operations are suspended first, then
        // the waiting doWork thread is woken.
        if(super.suspend()) {
            for(Section section : _getActiveSections()) {
                Operation operation = section.getCurrentStateChangingOperation();
                if(operation != null) {
                    operation.suspend();
                }
            }

            synchronized (_workLock) {
                _workLock.notifyAll();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean pause() {

        // checkForFailure calls pause while _executionException is set and reports that case as a
        // recoverable error. Skipping trackPaused here keeps such a pause from being counted
        // twice.
        if(_executionException == null) {
            trackPaused();
        }

        if(super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            for(Section section : _getActiveSections()) {
                Operation operation = section.getCurrentStateChangingOperation();
                if(operation != null) {
                    operation.pause();
                }
            }

            // Saves the queue as it stands when paused, but only if the operation has ever
            // started.
            persistIfStarted();

            return true;
        }

        return false;
    }

    @Override
    public boolean resume() {
        // These two fields are cleared before the base resume, so the next pass repeats
        // pre-download and a stale section error does not pause the download again. They stay
        // cleared even if the base class refuses the resume.
        _preDownloadComplete = false;
        _executionException = null;

        if(super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

            updateProgress(getProgress().cloneForUpdate(
                    null,
                    null,
                    null,
                    null,
                    null,
                    FolioDownloadProgress.State.QUOTA_PENDING
            ));

            persistIfStarted();
            // Wakes doWork if it is waiting on _workLock, so it can repeat pre-download and
            // restart the queue.
            doMoreWork();
            return true;
        }

        return false;
    }

    public boolean addSection(Section section) {
        // Only a section that belongs to this folio and that the subclass accepts is queued. Its
        // size is added to the requested bytes, for example 5,000,000 plus a 2,000,000-byte
        // section gives 7,000,000. A duplicate is queued again and counted again.
        if(_getFolio().getSections().values().contains(section)
                && shouldDownloadSection(section)) {
            synchronized (_getSectionQueue()) {
                boolean result = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes()+section.getDownloadSize());
                persistIfStarted();

                return result;
            }
        }

        return false;
    }

    /**
     * Writes asynchronously on the executor. The queue is serialized at index 0 and the active
     * sections at index 1, the order loadSerializedPersistenceData reads them back. If
     * serialization fails, the row is still written with the previous string. Database errors are
     * logged inside the task and never reach the caller.
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    List objectsToPersist = new ArrayList(2);

                    objectsToPersist.add(0, _getSectionQueue());
                    objectsToPersist.add(1, _getActiveSections());
                    try {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(objectsToPersist);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    /**
     * The subclass supplies the DAO for its own concrete type. T must be that type, because
     * persist and unpersist cast this object to T.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    public void unpersist() throws SQLException {
        // getAndSet ensures that only the first call schedules the delete, and from then on
        // persist does nothing.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * On the first call after a database restore, the id-only folio is replaced by the full row
     * through setFolio. The loaded flag is set before the query, so a failed query is not retried
     * and the folio read from the row is returned from then on.
     */
    protected Folio _getFolio() {
        synchronized(_haveLoadedFolio) {
            if(!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void cleanUp() {
        try {
            // The row is written before the folio is reset.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean cancelled) throws OperationException {
        super.triggerCompletion(cancelled);
        OperationState state = getState();

        if(state == OperationState.CANCELLED) {
            trackCancel();
        }
        
        // The row is deleted on cancel, on any state other than FAILED, and on a terminal failure.
        // Only a recoverable failure keeps its row, so the download can be resumed later.
        if(cancelled
                || state != OperationState.FAILED
                || isFailureTerminal()) {

            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        // Every access triggers the one-time restore first, so callers never see the collections
        // before restored sections are added.
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Restores the section queue and the active sections from the serialized
     * persistence data, once.
     */

    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {

            if (!_haveLoadedQueues.getAndSet(true)) {
                try {
                    // A null or empty string leaves both collections empty, which is the state of
                    // a download that has never been persisted.
                    if (null != _serializedPersistenceData &&
                            _serializedPersistenceData.length() > 0) {
                        // Flag 0 is Base64.DEFAULT.
                        byte[] writeValueData = Base64.decode(_serializedPersistenceData, 0);
                        ObjectInputStream persistenceInputStream = new
                                ObjectInputStream(new ByteArrayInputStream(writeValueData));
                        Queryable<Section> queryableSection = new Queryable<Section>() {
                            @Override
                            public Section queryForId(String sectionUUID) throws SQLException {
                                return Section.getDao().queryForId(sectionUUID);
                            }
                        };

                        // The queue is read first and the active sections second, matching the
                        // list order used in persist. Each section is looked up by UUID through
                        // the Section DAO.
                        _persistenceUtils.readPersistedObjectCollection(persistenceInputStream,
                                _sectionQueue, queryableSection
                        );
                        _persistenceUtils.readPersistedObjectCollection(persistenceInputStream,
                                _activeSections, queryableSection
                        );
                        persistenceInputStream.close();
                    }
                } catch (IOException e) {
                    // The loaded flag was set before reading, so on error the collections keep
                    // whatever was restored and are never read again.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    private void acquireWifiLock() {
        Context activityContext = MainApplication.getAppContext();
        if (activityContext != null) {
            WifiManager wifiManager = (WifiManager) activityContext.getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                // A new full-mode lock, tagged with the DOWNLOAD category name, is created on each
                // call. releaseWifiLock releases only the one created last. Nothing is taken if
                // there is no app context or no Wi-Fi manager.
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        if (_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException {
        // All four remote requests are started together but consumed in a fixed order: download
        // permission, then entitlement, then the space check, then manifest, then metadata. The
        // space check starts only after the folio has been updated from the entitlement, so it
        // uses the sizes that update may change. Interruption is checked between each step, so a
        // pause stops pre-download without setting _preDownloadComplete.
        checkForInterruption(true);

        //check that downloading is allowed
        final FutureTask<Boolean> verifyTask = new FutureTask<Boolean>(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return _distributionService.verifyDownloadAllowed();
                    }
                }
        );

        final FutureTask<EntitlementVerificationResponse> entitlementTask = new FutureTask<EntitlementVerificationResponse>(
                new Callable<EntitlementVerificationResponse>() {
                    @Override
                    public EntitlementVerificationResponse call() throws Exception {
                        return _distributionService.verifyEntitlement(_getFolio());
                    }
                }
        );

        final FutureTask<FolioDownloadException> spaceTask = new FutureTask<FolioDownloadException>(
                new Callable<FolioDownloadException>() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public FolioDownloadException call() throws Exception {
                        FolioDownloadException exception = null;
                        // The checks run in this order and only the first problem is returned:
                        // format version too old, external storage not mounted, no external files
                        // directory, and then too little free space.
                        if(_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                            exception = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                                    "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion()
                                            + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                        } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // sd card must be available
                            exception = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
                        } else if (MainApplication.getAppContext().getExternalFilesDir(null) == null) {
                            // storage is reported as mounted, but its location is not available
                            exception = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
                        } else {
                            //ensure the amount of space required is available
                            StatFs rootStatFs = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                            StatFs tempFileStatFs = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());

                            long rootAvailableBlocks;
                            long rootBlockSize;
                            long tempFileAvailableBlocks;
                            long tempFileBlockSize;

                            // Before API level 18, only the int-returning StatFs getters exist.
                            // The long versions are used on newer devices.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                rootAvailableBlocks = rootStatFs.getAvailableBlocks();
                                rootBlockSize = rootStatFs.getBlockSize();
                                tempFileAvailableBlocks = tempFileStatFs.getAvailableBlocks();
                                tempFileBlockSize = tempFileStatFs.getBlockSize();
                            } else { //stats methods with long return values were added in API level 18
                                rootAvailableBlocks = rootStatFs.getAvailableBlocksLong();
                                rootBlockSize = rootStatFs.getBlockSizeLong();
                                tempFileAvailableBlocks = tempFileStatFs.getAvailableBlocksLong();
                                tempFileBlockSize = tempFileStatFs.getBlockSizeLong();
                            }

                            // An equal count of available blocks is taken to mean one volume,
                            // which must hold the compressed and extracted data together. For
                            // example, 1000 blocks of 4096 bytes gives 4,096,000 bytes, which
                            // covers a 1,000,000-byte download plus 3,000,000 bytes uncompressed.
                            if (rootAvailableBlocks == tempFileAvailableBlocks) { //same drive so combine this into one check
                                if (rootAvailableBlocks * rootBlockSize < _getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize()) { //need available space for the compressed files and the extracted files
                                    exception = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                                }
                            } else { //must be different drives
                                // On separate volumes, the temp volume must hold the download and
                                // the root volume must hold the extracted data.
                                if (tempFileBlockSize * tempFileAvailableBlocks < _getFolio().getDownloadSize() || rootAvailableBlocks * rootBlockSize < _getFolio().calculateUncompressedSize()) {
                                    exception = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                                }
                            }
                        }

                        return exception;
                    }
                }
        );

        final FutureTask<FolioDescriptor> manifestTask = getManifestFuture();

        final FutureTask<FolioDescriptor> metadataTask = getMetadataFuture();

        _executor.execute(entitlementTask);
        _executor.execute(verifyTask);
        _executor.execute(manifestTask);
        _executor.execute(metadataTask);
        try {
            if (!verifyTask.get()) {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);

            _er = entitlementTask.get();

            checkForInterruption(true);

            // A null entitlement response is treated as an invalid entitlement and ends
            // pre-download with a FolioDownloadException.
            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            }

            _getFolio().updateWith(_key, _er.folioDescriptor);

            _executor.execute(spaceTask);

            checkForInterruption(true);

            FolioDownloadException spaceException = spaceTask.get();
            if(spaceException != null) {
                throw spaceException;
            }

            checkForInterruption(true);

            long requestedBytes = 0;
            // The sizes of the queued sections are summed. The sum is used only when the progress
            // has no requested-byte total yet, so a resumed download keeps its earlier figure.
            for(Section section : _getSectionQueue()) { requestedBytes += section.getDownloadSize(); }

            //clone this to push progress out
            FolioDownloadProgress progress = getProgress();
            updateProgress(progress.cloneForUpdate(
                    _getFolio().getDownloadSize(),
                    /*use existing requested bytes if the is an old folio download being resumed*/
                    progress.getTotalRequestedBytes() <= 0 ? requestedBytes : null,
                    null,
                    null,
                    null,
                    FolioDownloadProgress.State.METADATA
            ));

            // The start or resume is tracked only once permission, entitlement and space have all
            // passed.
            trackStartResume();

            final FolioDescriptor manifestDescriptor = manifestTask.get();

            checkForInterruption(true);

            if(manifestDescriptor == null) {
                //The manifest must be present
                ManifestRetrievalFailedException exception = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(exception);

                throw exception;
            } else {
                _getFolio().updateWith(_key, manifestDescriptor);
            }

            checkForInterruption(true);

            final FolioDescriptor metadataDescriptor = metadataTask.get();

            checkForInterruption(true);

            if(metadataDescriptor == null) {
                //The metadata must be present
                MetadataRetrievalFailedException exception = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(exception);

                throw exception;
            } else {
                _getFolio().updateWith(_key, metadataDescriptor);
            }

        } catch (ExecutionException e) {
            // IllegalArgumentException and the manifest and metadata failures are tracked and
            // rethrown as they are. Any other cause is logged and wrapped as an UNKNOWN_ERROR
            // FolioDownloadException.
            Throwable cause = e.getCause();
            if(cause instanceof IllegalArgumentException) {
                trackFailure(cause);

                throw (IllegalArgumentException)cause;
            } else if(cause instanceof ManifestRetrievalFailedException) {
                trackFailure(cause);

                throw (ManifestRetrievalFailedException)cause;
            } else if(cause instanceof MetadataRetrievalFailedException) {
                trackFailure(cause);

                throw (MetadataRetrievalFailedException)cause;
            }
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
            throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, "Pre-download failed: " + cause);
        }

        checkForInterruption(true);

        // The updated folio is saved on the executor, so pre-download does not wait for the
        // database.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

        // This is the last step of pre-download and the only place the completion flag is set.
        preDownloadExtra();
    }

    /**
     * Subclasses may override this hook. An override that never sets _preDownloadComplete keeps
     * doWork in pre-download.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * The task is only built here. preDownload submits it to the executor and reads the result.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    /**
     * If the server rejects the download-complete nonce, this throws before the folio is marked
     * installed or viewable.
     */
    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    /**
     * Under this object's monitor, sections already active, whether restored or paused, are
     * handled first. A section with no operation is started, an inactive operation is watched and
     * resumed, and an active one is watched again. The single slot is then filled from the queue.
     * A section the subclass rejects is polled and dropped. When the queue is empty, the method
     * returns early without persisting.
     */
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);

        synchronized (this) {
            //resume or watch the sections that are already active
            if(!_getActiveSections().isEmpty()) {
                for (Section section : _getActiveSections()) {
                    final Operation operation = section.getCurrentStateChangingOperation();
                    if(operation == null) {
                        //did not exist at serialization time
                        downloadSection(section);
                    } else {
                        if(!operation.isActive()) {
                            watchOperation(section);
                            operation.resume();
                        } else {
                            //we may not be currently watching this section
                            watchOperation(section);
                        }
                    }
                }
            }

            while(_getActiveSections().size() < 1) {
                Section section;
                synchronized(_getSectionQueue()) {
                    section = _getSectionQueue().poll();
                }
                if(section != null) {
                    if (shouldDownloadSection(section)) {
                        _getActiveSections().add(section);

                        final Operation operation = section.getCurrentStateChangingOperation();
                        if(operation != null) {
                            watchOperation(section);
                            operation.resume();
                        } else {
                            //this is a new download
                            downloadSection(section);
                        }
                    }
                } else {
                    //done...
                    return;
                }
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    protected void watchOperation(Section section) {
        final Operation operation = section.getCurrentStateChangingOperation();

        // Handlers are attached only to BaseSectionDownload operations. Any other operation never
        // reports progress or completion here.
        if(operation instanceof BaseSectionDownload) {
            BaseSectionDownload operationDownload = (BaseSectionDownload)operation;
            operationDownload.getProgressSignal().add(_progressHandler);
            operationDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            BaseSectionDownload.Progress currentProgress = _operationProgress.get(operation);
            long bytesDown, bytesExt, bytesVal;
            bytesDown = currentProgress == null ? 0 : currentProgress.getBytesDownloaded();
            bytesExt = currentProgress == null ? 0 : currentProgress.getBytesExtracted();
            bytesVal = currentProgress == null ? 0 : currentProgress.getBytesValidated();

            long currentDownloadBytes = operation.getProgress().getBytesDownloaded() - bytesDown;
            long currentExtractedBytes = operation.getProgress().getBytesExtracted() - bytesExt;
            long currentValidatedBytes = operation.getProgress().getBytesValidated() - bytesVal;

            FolioDownloadProgress progress = getProgress();
            progress = progress.cloneForUpdate(
                    null,
                    null,
                    getProgress().getBytesDownloaded() + currentDownloadBytes,
                    getProgress().getBytesExtracted() + currentExtractedBytes,
                    getProgress().getBytesValidated() + currentValidatedBytes,
                    null
            );
            // A clone is stored, so later changes to the operation's live progress do not move the
            // baseline.
            _operationProgress.put(operation, operation.getProgress().clone());

            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(progress);
            }
        }
    };

    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {

            // The throwable of the finished section is recorded for checkForFailure to act on.
            synchronized (_exceptionLock) {
                if(operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }

            // Both handlers are detached, so a finished operation sends no more updates.
            operation.getWorkDoneSignal().remove(this);
            operation.getProgressSignal().remove(_progressHandler);

            // The active slot is freed only on a terminal failure or when no error is recorded. A
            // terminal failure puts the section back in the queue. After a recoverable failure the
            // section stays active, and processQueue resumes it after the pause and resume.
            if(operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload)operation).getSection());
                _operationProgress.remove(operation);
                if (_executionException != null) { // we've blocked the failure on exception, requeue operation.
                    _getSectionQueue().add((Section)operation.getOwner());
                }
            }
            onSectionDownloadDone(operation);
            // Wakes doWork after the subclass hook, so the next pass sees the slot already
            // updated.
            doMoreWork();
        }
    };

    private void doMoreWork() {
        synchronized (_workLock) {
            // notify wakes a single waiter. doWork is the only code here that waits on this lock.
            _workLock.notify();
        }
    }

    /**
     * Copies the total and the three byte counts from the given progress into a clone of the
     * current one, under the progress lock.
     */
    private void updateDownloadProgress(DownloadProgress sectionDownloadProgress) {
        synchronized (_progressLock) {
            FolioDownloadProgress progress = getProgress();
            progress = progress.cloneForUpdate(
                    sectionDownloadProgress.getTotalBytes(),
                    null,
                    sectionDownloadProgress.getBytesDownloaded(),
                    sectionDownloadProgress.getBytesExtracted(),
                    sectionDownloadProgress.getBytesValidated(),
                    null
            );

            updateProgress(progress);
        }
    }

    /**
     * Changes only the state field, under the progress lock.
     */
    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            FolioDownloadProgress progress = getProgress();
            progress = progress.cloneForUpdate(
                    null,
                    null,
                    null,
                    null,
                    null,
                    state
            );

            updateProgress(progress);
        }
    }

    /**
     * Changes only the requested-byte total, under the progress lock.
     */
    protected void updateRequestedBytesProgress(long requestedBytes) {
        synchronized (_progressLock) {
            FolioDownloadProgress progress = getProgress();
            progress = progress.cloneForUpdate(
                    null,
                    requestedBytes,
                    null,
                    null,
                    null,
                    null
            );

            updateProgress(progress);
        }
    }

    private void checkForFailure() throws Throwable {
        // A FAILED state while the worker thread is still running is inconsistent, so the run is
        // stopped with an IllegalStateException.
        if(getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized (_exceptionLock) {
            if (_executionException != null) { // we've blocked the failure on exception
                // pause skips trackPaused because the exception is set, so this counts as one
                // recoverable error. The rethrow ends doWork, and resume clears the stored
                // exception.
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * The total starts from the server's download size. Bytes downloaded are the in-flight section
     * operations' downloaded bytes plus the full size of every installed section. For example, one
     * active section at 300 bytes and installed sections of 1000 and 500 bytes give 1800. Storing
     * each operation's progress also makes the progress handler's first delta start from here
     * instead of zero.
     */
    private void resetProgress() {
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize()); //start estimating based on the server description of the download size
        long downloadedSize = 0;
        for(Section section : _getActiveSections()) {
            section.associateFolio(_getFolio());
            if(section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload operation = (BaseSectionDownload)section.getCurrentStateChangingOperation();

                BaseSectionDownload.Progress oprogress = operation.getProgress();
                downloadedSize += oprogress.getBytesDownloaded();

                _operationProgress.put(operation, oprogress);
            }
        }
        for (Section section : _getFolio().getSections().values()) {
            if (section.isInstalled()) {
                downloadedSize += section.getDownloadSize();
            }
        }
        progress.setBytesDownloaded(downloadedSize);

        setProgress(progress);
    }

    protected void persistIfStarted() {
        // Before the operation has started, queue changes stay in memory only. The first persist
        // in doWork writes them.
        if(_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * This will produce the filename for the folio.
     * @return A String object that represents the name of the file.
     */
    public String getFolioName() {
        // The magazine title, product id and issue id are joined with ": ".
        String filename = _getFolio().getMagazineTitle();
        filename += ": " + _getFolio().getProductId();
        filename += ": " + _getFolio().getIssueId();
        return filename;
    }

    /**
     * Called from triggerCompletion when the final state is CANCELLED.
     */
    protected abstract void trackCancel();

    /**
     * Called by postDownload after the server accepts the download-complete nonce.
     */
    protected abstract void trackComplete();

    /**
     * Called in preDownload once permission, entitlement and space have passed.
     */
    protected abstract void trackStartResume();

    /**
     * Called for manifest and metadata failures and for the causes rethrown from pre-download.
     */
    protected abstract void trackFailure(Throwable throwable);

    /**
     * Called by checkForFailure before it rethrows a section's error.
     */
    protected abstract void trackRecoverableError(Throwable throwable);

    /**
     * Called by pause only when no section error is stored.
     */
    protected abstract void trackPaused();

    protected abstract void trackPausedByAnotherDownload();

    /**
     * Called by processQueue for an active section that has no operation yet. processQueue does
     * not call watchOperation first, so the done handler runs for that section only if the
     * implementation attaches it.
     */
    protected abstract void downloadSection(Section section);

    /**
     * Checked by addSection and again when a section is polled. A false result drops the section.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    /**
     * Called from the done handler after the active slot and queue have been updated, and before
     * doWork is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);
}
