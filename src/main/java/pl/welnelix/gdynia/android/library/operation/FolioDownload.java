/*
 * A folio download operation that starts one SectionDownload for each section that is not yet
 * installed. It sends article-priority requests to the running section download and reports
 * progress events to the tracker service. Requests made once the folio is viewable but before the
 * predownload step finishes go into a queue. preDownloadExtra replays that queue to the first
 * active section. When a watched section download signals that its priority articles are done, the
 * folio is marked viewable and saved on the background executor. postConstruct puts reloaded
 * instances into the DAO's object cache.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.analytics.AnalyticsFolioDownloadErrorType;
import pl.welnelix.gdynia.android.analytics.AnalyticsFolioDownloadPathingState;
import pl.welnelix.gdynia.android.analytics.PurchaseType;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.exceptions.FolioDownloadException;
import pl.welnelix.gdynia.android.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.SectionDownloadException;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;
import pl.welnelix.gdynia.android.signal.Signal;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>{
    private static Dao<FolioDownload, String> _dao = null;

    // The DAO is created by the first call and reused after that.
    public static Dao<FolioDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    /**
     * Special article that is currently being prioritized. Priotiziations will be sent to this
     * article's owning section, as long as the owning section is active.
     */
    private Article _lastPrioratized = null;

    /**
     * Articles that were deemed need to be prioritized before this Folio's Sections were active are
     * store here. As soon as the first Section becomes active, the prioratizited Articles in this
     * list will be communicated to that owning Section.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    // Registered with addOnce in watchOperation, so it runs at most once for each section download
    // it is attached to. Once the folio is viewable, later dispatches from other sections skip the
    // block.
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void arg) {
            if (!_getFolio().isViewable()) {
                _getFolio().setViewable(_key, true);

                // Create a final Folio for use by the Runnable
                final Folio folioToPersist = _getFolio();

                final Runnable persistTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            folioToPersist.persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };
                // The database write runs on the executor, not on the thread that dispatches the
                // signal; a SQLException is only logged.
                _executor.execute(persistTask);
            }
        }
    };

    @Override
    public void postConstruct()
    {
        // A download that was never saved has no id to cache it under, so it skips this step.
        if (getId() != null)
        {
            try
            {
                // Make sure this object is in the DAO's object cache.
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload " +
                        "to the database cache", e);
            }
        }

        super.postConstruct();
    }

    /**
     * Falls into two categories. 1.) If this FolioDownload is in a state where it is downloading or will be downloading the Article skecified,
     * the corresponding SectionDownload will be notified to prioritize the downloading of the Article. 2.) If this FolioDownload is in a state
     * where the owning Section has not been put into a state that it is ready to take custom Article download priorities, the Article that must
     * be downloaded is stored in a queue so that later, when the owning Section becomes active, it can be notified of this priority.
     *
     * @param article the Article to prioratize
     * @return true if the prioratization was performed, false otherwise.
     */
    public boolean prioritizeArticle(Article article) {
        boolean result;
        // Compared by reference, so a repeat request for the current article returns true without
        // touching the queue or the section.
        if (article == _lastPrioratized) {
            result = true;
        }
        else if (_getFolio().isViewable()) {
            // Only this branch can send the request straight to a running, active SectionDownload,
            // and it returns at once without queuing.
            if (_preDownloadComplete) {
                Section owningSection = article.getSection();
                if (_getActiveSections().contains(owningSection)) {
                    Operation operation = owningSection.getCurrentStateChangingOperation();
                    if (operation instanceof SectionDownload && operation.isActive()) {
                        SectionDownload sectionDownload = (SectionDownload) operation;
                        _lastPrioratized = article;
                        sectionDownload.reprioritizeArticle(article);
                        return true;
                    }
                    else {
                        result = true;
                    }
                }
                else {
                    result = true;
                }
            }
            else {
                result = true;
            }

            // Removing and then adding moves the article to the tail without duplicating it. For
            // example, a queue [A, B] becomes [B, A] after A is prioritized, so A becomes
            // _lastPrioratized when the queue is replayed.
            _pendingPrioritizedArticleQueue.remove(article);
            _pendingPrioritizedArticleQueue.add(article);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadExtra() {
        // The flag is set before the queue is replayed, so requests made after this point go
        // directly to an active section download.
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;

        // Communicate the prioritized articles to the first active Section.
        if (_getActiveSections().size() > 0) {
            // Takes whichever section the active-section collection returns first; its current
            // operation is cast to SectionDownload.
            Section firstActiveSection = (Section) _getActiveSections().toArray()[0];
            Operation operation = firstActiveSection.getCurrentStateChangingOperation();
            SectionDownload sectionDownload = (SectionDownload) operation;
            prioritizePendingArticles(sectionDownload);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section) {
        // Start a download of a section.
        Operation operation = _operationFactory.createSectionDownload(section);

        // watchOperation reads the section's current operation, so it runs after
        // createSectionDownload and before start. This attaches the priority handler before the
        // download runs.
        watchOperation(section);

        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section)
    {
        super.watchOperation(section);

        Operation operation = section.getCurrentStateChangingOperation();

        if (operation instanceof SectionDownload) {
            SectionDownload sectionDownload = (SectionDownload) operation;
            // addOnce removes the handler after its first dispatch, so each section download
            // triggers it at most once.
            sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        // currently no extra operation
    }

    private void prioritizePendingArticles(SectionDownload sectionDownload) {
        // Articles are replayed in queue order, oldest first, and the newest becomes
        // _lastPrioratized. The queue is cleared even when sectionDownload is null, so any pending
        // requests are then dropped.
        synchronized (_pendingPrioritizedArticleQueue) {
            if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null) {
                for (Article article : _pendingPrioritizedArticleQueue) {
                    sectionDownload.reprioritizeArticle(article);
                }
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }

            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume() {
        Folio folio = _getFolio();

        // No active sections and zero bytes downloaded counts as a first start. The entitlement
        // type is calculated and stored on the folio, and a start event is sent; any other case is
        // tracked as a resume.
        if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0L) {
            PurchaseType downloadEntitlementType = PurchaseType.calculateDownloadEntitlementType(folio);

            folio.setDownloadEntitlementType(_key, downloadEntitlementType.getViewerPurchaseTypeNotation());
            _trackerService.trackFolioDownloadStarted(folio.getId(),
                                                      folio.getIssueId(),
                                                      downloadEntitlementType,
                                                      folio.getSubscriberId(),
                                                      folio.getSubscriberType());
        }
        else {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() {
        Folio folio = _getFolio();
        // Reads the entitlement notation stored at start and converts it back into a PurchaseType.
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable error) {
        // Metadata and manifest failures are classified by error code: network unavailable gives
        // NETWORK_ERROR, internal server or parse errors give FULFILLMENT_ERROR, and any other
        // code gives VIEWER_ERROR. Any other exception type also gives VIEWER_ERROR.
        if (error instanceof MetadataRetrievalFailedException || error instanceof ManifestRetrievalFailedException) {
            ViewerExceptionCode errorCode = ((ViewerException) error).getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            }
            else if (errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR || errorCode == ViewerExceptionCode.PARSE_ERROR) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            }
            else {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        }
        else {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() {
        // A cancel is reported only if some section is active or some bytes have arrived.
        if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0L) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable error) {
        // Stays null for exceptions that are neither section nor folio download errors;
        // firstNonNull then reports those as VIEWER_ERROR.
        AnalyticsFolioDownloadErrorType errorType = null;
        if (error instanceof SectionDownloadException) {
            SectionDownloadException sectionDownloadException = (SectionDownloadException) error;
            // Both storage errors, filesystem and free disk space, are reported as DISK_ERROR, and
            // codes not listed fall back to VIEWER_ERROR.
            switch (sectionDownloadException.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        }
        else if (error instanceof FolioDownloadException) {
            FolioDownloadException folioDownloadException = (FolioDownloadException) error;
            // DOWNLOAD_COMPLETE_NOT_ACCEPTED is the only folio download error code tracked here;
            // any other code returns without reporting.
            if (folioDownloadException.getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
            else {
                return;
            }
        }
        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused() {
        // A user pause and a pause forced by another download are reported with different pathing
        // states.
        _trackerService.trackFolioDownloadPause(_getFolio(),
                                                AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);

    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(),
                                                AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
