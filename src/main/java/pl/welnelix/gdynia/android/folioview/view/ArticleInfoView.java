/*
 * A LinearLayout that shows an article's kicker, title, author and description along with its
 * download status, and keeps that status in step with the article's download operations through
 * Signal handlers. setArticle fills the labels and hooks any part download already running.
 * setDistanceFromFocusArticle(0) schedules _dwellingRunnable 300 ms later. That runnable waits for
 * a download to begin, moves the article up in the folio download, and may resume a paused or
 * failed download after a metered-connection check. Any other distance calls removeContent, which
 * cancels the pending run and detaches every handler. The runnable runs on the injected executor,
 * so label changes go through post().
 */
package pl.welnelix.gdynia.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioDownloadProgress;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.library.operation.PartDownload;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.AlertUtils;

public class ArticleInfoView extends LinearLayout {


    /**
     * Read from resources in field initializers, which run after the LinearLayout constructor, so
     * getResources() is already usable here.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.splitviewmanagercell_label_waitingtodownload);

    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.splitviewmanagercell_label_initializingdownload);




    /**
     * Set only by setArticle; removeContent, setDistanceFromFocusArticle and every handler
     * dereference it, so setArticle must be called before any of them.
     */
    private Article _article;

    @Inject
    ScheduledExecutorService _executor;
    @Inject
    AlertUtils _alertUtils;

    /**
     * Looked up in initContentView, so these stay null until setArticle has run.
     */
    private TextView _downloadState;
    private ProgressBar _progressBar;


    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;


    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fills _executor and _alertUtils from the application graph; the cast requires the
        // context's application to be a MainApplication.
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bootstrapInjection(context);
    }

    private void bootstrapInjection(Context context) {
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
    }


    public void setArticle(Article article) {
        _article = article;

        initContentView();
    }


    /**
     * findViewById needs the child views to be present in this layout already, or the setText
     * calls below would hit null.
     */
    private void initContentView() {
        _downloadState = (TextView)findViewById(R.id.downloadStateLabel);
        _progressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);

        TextView kikerLabel = (TextView)findViewById(R.id.articleKickerLabel);
        kikerLabel.setText(_article.getKicker());

        TextView titleLabel = (TextView)findViewById(R.id.articleTitleLabel);
        titleLabel.setText(_article.getTitle());

        TextView leadHeaderLabel = (TextView)findViewById(R.id.articleLeadHeaderLabel);
        leadHeaderLabel.setText(_article.getAuthor());

        TextView leadBodyLabel = (TextView)findViewById(R.id.articleLeadBodyLabel);
        leadBodyLabel.setText(_article.getDescription());


        // When a part download is already running, attach the handlers and replay its state and
        // progress once, so the view shows where the download stands without waiting for the next
        // signal.
        Operation currentOperation = _article.getCurrentStateChangingOperation();
        if(currentOperation instanceof PartDownload) {
            addSignalHandlers((PartDownload)currentOperation);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload)currentOperation);
            _articleDownloadProgressHandler.onDispatch((PartDownload)currentOperation);

        }


        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");


    }


    /**
     * Reverses what setDistanceFromFocusArticle and the dwelling runnable subscribe. The folio may
     * be null, hence the guard; the part handlers are removed only if the current operation is a
     * PartDownload.
     */
    public void removeContent() {
        if(null != _future) {
            // false lets a dwell that has already started run to the end; only a dwell still
            // waiting is dropped.
            _future.cancel(false);
        }
        _article.getChangedSignal().remove(_articleChangeHandler);
        Folio folio = _article.getFolio();
        Operation folioOp = folio == null ? null : folio.getCurrentStateChangingOperation();
        if(folioOp instanceof BaseFolioDownload) {
            ((BaseFolioDownload)folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
        }

        Operation currentOperation = _article.getCurrentStateChangingOperation();
        if(currentOperation instanceof PartDownload) {
            removeSignalHandlers((PartDownload)currentOperation);
        }
    }


    /**
     * Replaced on every call with distance 0, so removeContent can cancel only the most recently
     * scheduled dwell.
     */
    ScheduledFuture<?> _future;

    public void setDistanceFromFocusArticle(int distanceFromFocusArticle)
    {
        if(distanceFromFocusArticle == 0) {
            // Because of the 300 ms delay, a page that is scrolled past quickly is cancelled by
            // removeContent before the runnable subscribes or reorders the folio download.
            _future = _executor.schedule(_dwellingRunnable, 300L, TimeUnit.MILLISECONDS);

            Operation currentOperation = _article.getCurrentStateChangingOperation();
            if(currentOperation instanceof PartDownload) {
               addSignalHandlers((PartDownload)currentOperation);
            }
        }
        else {
            removeContent();
        }

    }



    Runnable _dwellingRunnable = new Runnable() {
        @Override
        public void run() {

            // Subscribes before reading the current operation, so a download started just after
            // the check still reaches _articleChangeHandler; if a download is already active, the
            // handler is removed again below.
            _article.getChangedSignal().add(_articleChangeHandler);


            Operation currentOperation = _article.getCurrentStateChangingOperation();
            // Only an active part download counts, meaning one neither suspended nor cancelled; in
            // any other case the view shows the waiting text and keeps listening for a new
            // operation.
            if(currentOperation instanceof PartDownload &&
               ! currentOperation.isSuspended() &&
               ! currentOperation.isCancelled()        )
            {
                _article.getChangedSignal().remove(_articleChangeHandler);

                PartDownload part = (PartDownload) currentOperation;

                addSignalHandlers(part);

                // Replays the current state, so a download that has already failed shows its
                // message at once.
                _articleDownloadStateChangeHandler.onDispatch(part);
            }
            else
            {
                // This code runs on the executor thread, so the label change is posted to the
                // view's thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(VISIBLE);
                    }
                });
            }




            // Only a FolioDownload is handled: it receives the done handler, and prioritizeArticle
            // moves this article ahead in the folio download.
            final Operation folioOp = _article.getFolio().getCurrentStateChangingOperation();
            if(folioOp instanceof FolioDownload) {

                ((FolioDownload)folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);

                ((FolioDownload)folioOp).prioritizeArticle(_article);

                // For a paused or failed folio download, AlertUtils receives one runnable that
                // resumes the download and one that hides the status label; AlertUtils decides
                // which of them runs.
                if ( folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                        @Override
                        public void run() {

                            folioOp.resume();
                        }
                    },
                    new Runnable() { @Override public void run() {
                        _downloadState.setVisibility(INVISIBLE);
                    } });
                }
            }
            else {
                DpsLog.e(LOG_CAT, "folio download cannot be null unless ArticleInfoView is alive.");
            }
        }
    };




    /**
     * Shows a failed folio download's user-facing message, but only when the throwable is a
     * ViewerException and that message is non-null; every other outcome leaves the label as it is.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> value) {

                    if( value.getState() == OperationState.FAILED) {
                        Throwable throwable = value.getThrowable();

                        if(throwable != null && throwable instanceof ViewerException) {
                            final String userFacingErrorMessage = ((ViewerException) throwable).getUserFacingErrorMessage();

                            if(null != userFacingErrorMessage) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _downloadState.setText(userFacingErrorMessage);
                                        _downloadState.setVisibility(VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }
            };



    /**
     * The last integer percent shown. It starts at 0, so the first change of percent swaps the
     * status label for the progress bar.
     */
    private int _downloadPercent = 0;
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> progress) {
                    PartDownload.Progress dp = progress.getProgress();
                    // Multiplies in long arithmetic before dividing, e.g. 2,500 of 10,000 bytes
                    // gives 250,000 / 10,000 = 25; the division truncates, so 9,999 of 10,000
                    // gives 99 and only a finished download reaches 100.
                    final int progressPercent = (int)(dp.getBytesDownloaded() * 100L / dp.getTotalBytes()) ;



                    // Repeated signals that round to the same percent are ignored.
                    if (progressPercent != _downloadPercent) {
                        // Shows the bar on the first update after 0, or while the label is still
                        // visible, for example with the waiting text.
                        if(_downloadPercent == 0 || (_downloadState.getVisibility() == VISIBLE)) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    _downloadState.setVisibility(INVISIBLE);
                                    _progressBar.setVisibility(VISIBLE);
                                }
                            });
                        }

                        _downloadPercent = progressPercent;
                        // At 100 the bar switches to indeterminate instead of showing a full bar.
                        if (progressPercent < 100) {
                            _progressBar.setIndeterminate(false);
                            _progressBar.setProgress(progressPercent);
                        }
                        else {
                            _progressBar.setIndeterminate(true);
                        }
                    }
                }
            };


    /**
     * Logs every state change. On FAILED with a ViewerException it posts the user-facing message;
     * unlike the folio handler, it does not skip a null message.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> progress) {
                    DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, progress.getState().toString());
                    if( progress.getState() == OperationState.FAILED) {
                        Throwable throwable = progress.getThrowable();

                        if(throwable != null && throwable instanceof ViewerException) {
                            final String userFacingErrorMessage = ((ViewerException) throwable).getUserFacingErrorMessage();

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    _downloadState.setText(userFacingErrorMessage);
                                    _downloadState.setVisibility(VISIBLE);
                                }
                            });
                        }
                    }
                }
            };


    /**
     * The handlers are fields, so removeSignalHandlers removes the very instances added here.
     */
    private void addSignalHandlers(PartDownload part) {
        part.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        part.getProgressSignal().add(_articleDownloadProgressHandler);
        part.getRemovedSignal().add(_articleDownloadDoneHandler);
    }



    private void removeSignalHandlers(PartDownload part) {
        part.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        part.getProgressSignal().remove(_articleDownloadProgressHandler);
        part.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }

    /**
     * Waits for the article's currentStateChangingOperation to become a PartDownload. It then
     * hooks that download, shows the initializing text, and unsubscribes itself, so it acts at
     * most once per subscription.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<Article>> changeList) {
                    for(PropertyChange c : changeList) {
                        // The property is matched by this exact string; a change to any other
                        // property is ignored.
                        if(c.getPropertyName().equals("currentStateChangingOperation")) {
                            Operation op = (Operation) c.getNewValue();

                            if(op instanceof PartDownload) {
                                addSignalHandlers((PartDownload)op);

                                post(new Runnable() {
                                    @Override
                                    public void run() {

                                        _downloadState.setText(INITIALIZE_DOWNLOAD);
                                        _downloadState.setVisibility(VISIBLE);
                                    }
                                });

                                _article.getChangedSignal().remove(_articleChangeHandler);
                                DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                            }
                        }
                    }
                }
            };

    /**
     * Fires on the part's removed signal. It is only registered on PartDownload instances in
     * addSignalHandlers, which is why the cast holds. It detaches the part handlers and the folio
     * done handler.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
                @Override
                public void onDispatch(final Operation<PartDownload.Progress> value) {

                    removeSignalHandlers((PartDownload) value);
                    DpsLog.d(LOG_CAT, "article (%s) download is done", _article);

                    Folio folio = _article.getFolio();

                    if(folio != null) {
                        Operation op = folio.getCurrentStateChangingOperation();

                        if(op instanceof BaseFolioDownload) {
                            ((BaseFolioDownload)op).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
                        }
                    }
                }
            };


}
