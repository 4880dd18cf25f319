/*
 * Tracks folio downloads in a deque whose head is the one download meant to run. Its progress is
 * mirrored into a single status-bar notification with id 0, or into progress broadcasts when the
 * marketplace is Marketplace.SAMSUNG. monitor attaches a state-change handler to each download; an
 * active one pauses the current head and goes to the front. The done handler later pops the head
 * and starts or resumes the next entry. Lifecycle callbacks track the resumed activity, so a
 * download last moved to the front can open automatically when it completes or becomes viewable.
 * The deque's monitor guards the queue, _currentActivity and _mostRecentlyDownloaded, while the
 * notification methods lock the manager itself.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.library.model.Marketplace;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.NotificationHelper;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager
{
    @Inject
    BackgroundExecutor _executor;

    @Inject
    FolioOpenController _folioOpenController;

    @Inject
    NotificationHelper _notificationHelper;

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    SettingsService _settingsService;

    /**
     * Shared builder for the single notification. It is created in monitor or in the state-change
     * handler, and the progress and done handlers use it assuming it is already set.
     */
    private Notification.Builder _notificationBuilder = null;

    /**
     * Last per-mille value published by sendNotification. -1 means none yet, so the first value
     * always goes through.
     */
    private int _notificationProgress = -1;

    /**
     * Folio the notification currently shows. informOfArchive and the paused branch compare it by
     * reference.
     */
    private Folio _notificationFolio = null;

    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

    /**
     * The head is the running download and the rest wait in order. The deque object is also the
     * lock for this queue and for the two fields below.
     */
    private ArrayDeque<BaseFolioDownload< ? >> _downloadDeque = new ArrayDeque<BaseFolioDownload< ? >>();

    /**
     * Owner of the download most recently pushed to the front. Only this folio may be auto-opened,
     * and the field is cleared on every activity pause or resume and after an auto-open.
     */
    private OperationOwner _mostRecentlyDownloaded = null;

    private Activity _currentActivity = null;

    private Resources _resources;

    private Context _context;

    @Inject
    public StackDownloadManager(Context context)
    {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        // Seeds the activity, because one may already be resumed before the callbacks were
        // registered.
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();
        _context = context;
    }

    /**
     * Listens on the folio's changed signal. Any change named "isViewable" triggers an auto-open
     * attempt, even before the download finishes.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            for (PropertyChange<Folio> change : changes)
            {
                if (change.getPropertyName().equals("isViewable"))
                {
                    Folio folio = change.getChangedObject();

                    DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
                    tryOpenFolio(folio);
                }
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @SuppressLint("NewApi")
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> op)
        {
            OperationState state = op.getState();
            Throwable t = op.getThrowable();
            String folioName = ((BaseFolioDownload<?>) op).getFolioName();

            // On completion the notification becomes a tappable "complete" entry that opens
            // FolioActivity for this folio. Any other finished state removes the notification
            // instead.
            if (op.getState().equals(OperationState.COMPLETED))
            {
                Folio folio = (Folio) op.getOwner();

                if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                	
                    Intent resultIntent = new Intent(_context, FolioActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                    
                    resultIntent.putExtra("folioId", folio.getId());        

                    _notificationBuilder.setSmallIcon(R.drawable.notification_downloaded);
                    _notificationBuilder.setContentText(_resources.getString(R.string.download_notification_complete));
        	        _notificationBuilder.setProgress(0, 0, false);
        	        _notificationBuilder.setContentInfo(null);
        	        _notificationBuilder.setOngoing(false);
        	        _notificationBuilder.setTicker(_resources.getString(R.string.download_notification_complete));        	        
        	        _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        	        _notificationBuilder.setAutoCancel(true);    
        	        
        	        // Notification.Builder.build exists from API 16; older releases use
        	        // getNotification.
        	        if (Build.VERSION.SDK_INT >= 16)
        	        	_notificationHelper.managerNotify(0, _notificationBuilder.build());
        	        else
        	        	_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                }
        	        
        	        sendSamsungBroadcast((BaseFolioDownload<?>) op, 1000); // 1000 is 100.0% completed
            }
            else
            {
                _notificationHelper.managerCancel(0);
            	// Reports the last per-mille value published, not zero, together with the
            	// operation's end state.
            	sendSamsungBroadcast((BaseFolioDownload<?>) op, _notificationProgress);
            }

            if (t == null)
            {
                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }
            else
            {
                DpsLog.d(LOG_CAT, t, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }

            // Only the head may advance the queue. A finished download that was not at the head
            // leaves the deque untouched.
            synchronized (_downloadDeque)
            {
                if (op.equals(_downloadDeque.peek()))
                {
                    BaseFolioDownload< ? > removedDownload = _downloadDeque.poll();
                    // Handlers come off before the next start, so this finished download sends no
                    // further events into the shared handlers.
                    removeSignalHandlers(removedDownload);

                    // internalStart returns false for a null head, and poll() then returns null
                    // and ends the loop. A download that fails to start is dropped and the next
                    // one is tried. A cancelled download counts as not started, so it is dropped
                    // too.
                    while (!internalStart(_downloadDeque.peek()))
                    {
                        if (_downloadDeque.poll() == null)
                        {
                            break;
                        }
                    }
                }
            }

            // Auto-open runs after the queue has moved on, so the next download has already been
            // started when the folio opens.
            if (state.equals(OperationState.COMPLETED))
            {
                Folio folio = (Folio) op.getOwner();

                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                tryOpenFolio(folio);
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        // The single handler instance holds one counter, shared by every download that uses this
        // handler. It filters out repeated per-mille values.
        private int _lastProgress = -1;

        @Override
        public void onDispatch(Operation<FolioDownloadProgress> op)
        {
            FolioDownloadProgress progress = op.getProgress();
            // Progress is in tenths of a percent. For example, 512 of 2048 bytes gives 250, which
            // is shown as "25%" below.
            int progInt = (int) ((double) progress.getBytesDownloaded() * 1000.0 / (double) progress.getTotalBytes());

            if (progInt != _lastProgress)
            {
                _lastProgress = progInt;

                Folio folio = (Folio) op.getOwner();

                // Once the folio is readable, the notification offers to open it while the
                // download continues. Otherwise it is reset to the plain downloading look.
                if (folio != null && folio.isViewable())
                {
                    Intent resultIntent = new Intent(_context, FolioActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                    
                    resultIntent.putExtra("folioId", folio.getId());                	

                    _notificationBuilder.setTicker(_resources.getString(R.string.download_notification_readable));
                    _notificationBuilder.setContentText(_resources.getString(R.string.download_notification_readable));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                else
                {
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.download_notification_downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.notification_downloading);
                }

                _notificationBuilder.setContentInfo((progInt / 10) + "%");

                // Indeterminate while the progress state comes before DOWNLOADING in the enum
                // order.
                sendNotification((Folio) op.getOwner(), progInt, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

            }

        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> op)
        {
            // The handler removes itself once the operation is done, so it gets no further events
            // from that operation.
            if (op.isDone())
            {
                op.getStateChangeSignal().remove(_stateChangeHandler);
            }
            else
            {
                OperationState state = op.getState();
                String folioName = ((BaseFolioDownload<?>) op).getFolioName();

                if (op.isActive())
                {
                    synchronized (_downloadDeque)
                    {
                        // Captured before the check so the current head can be paused when another
                        // download becomes active.
                        BaseFolioDownload< ? > download = _downloadDeque.peek();
                        if (op.equals(_downloadDeque.peek()))
                        {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                        }
                        else
                        {

                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
                            // A download that became active out of queue order takes over. The old
                            // head is paused (null is ignored), and the new one is moved to the
                            // front without being duplicated.
                            internalPause(download);

                            if (_downloadDeque.contains((BaseFolioDownload<?>) op))
                            {
                                _downloadDeque.remove((BaseFolioDownload<?>) op);
                            }
                            _downloadDeque.addFirst((BaseFolioDownload<?>) op);
                            if (_notificationBuilder == null)
                            {
                                _notificationBuilder = _notificationHelper.getNewBuilder();
                            }
                            addSignalHandlers((BaseFolioDownload<?>) op);
                            // Marks the new head as the folio eligible for auto-open.
                            _mostRecentlyDownloaded = op.getOwner();
                        }
                    }
                }
                else if (op.isPaused())
                {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
    
                    // The notification is cleared only when the paused download is the one it
                    // shows. The broadcast carries the last published progress.
                    if(_notificationFolio == op.getOwner()) 
    				{
                        _notificationHelper.managerCancel(0);
                        sendSamsungBroadcast((BaseFolioDownload<?>) op, _notificationProgress);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        synchronized (_downloadDeque)
        {
            // Clearing on both pause and resume means auto-open applies only to a download
            // promoted while the current activity stays resumed.
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        synchronized (_downloadDeque)
        {
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    /**
     * Opens the folio only if all of these hold: it is the most recently promoted download, a
     * LibraryActivity is resumed, the open controller allows it, and its current operation id
     * starts with "Native-". Clearing _mostRecentlyDownloaded first stops a later trigger from
     * opening it again, such as completion after a viewable change.
     */
    private void tryOpenFolio(Folio folio)
    {
        if (folio.equals(_mostRecentlyDownloaded))
        {
            if (_currentActivity instanceof LibraryActivity)
            {
                if (_folioOpenController.canAutoOpenFolio(folio))
                {
                    if (isOperationStartedFromNative(folio.getCurrentStateChangingOperation()))
                    {
                        _mostRecentlyDownloaded = null;
                        _folioOpenController.openFolio(folio);
                    }
                }
            }
        }
    }

    private boolean isOperationStartedFromNative(Operation< ? > operation)
    {
        // A null operation or a null id counts as not started from native.
        return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
    }

    private boolean internalPause(BaseFolioDownload< ? > download)
    {
        boolean result = false;

        if (download != null)
        {
            // Detaching the handlers before pausing stops the paused download from updating the
            // shared notification. Returns false for null.
            download.trackPausedByAnotherDownload();
            removeSignalHandlers(download);
            result = download.pause();
        }

        return result;
    }

    private boolean internalStart(BaseFolioDownload< ? > download)
    {
        boolean result = false;

        if (download != null)
        {
            // Handlers go on before resume or start so that events raised while starting are
            // caught. If the start fails they are taken off again.
            addSignalHandlers(download);

            if (download.isPaused())
            {
                result = download.resume();
            }
            else if (download.isCancelled())
            {
                // A cancelled download is reported as not started, so the done handler drops it
                // from the queue.
                result = false;
            }
            else
            {
                try
                {
                    // A double start is only logged, and result stays false.
                    download.start(_executor);
                    result = true;
                }
                catch (Operation.DoubleStartException dse)
                {
                    // assertion
                    DpsLog.w(LOG_CAT, dse, "Unexpected double start");
                }
            }

            if (!result)
            {
                removeSignalHandlers(download);
            }
        }

        return result;
    }

    private void addSignalHandlers(BaseFolioDownload< ? > download)
    {
        // The three handlers are single shared instances serving every download, so their state is
        // common to all of them.
        download.getWorkDoneSignal().add(_doneHandler);
        download.getProgressSignal().add(_progressHandler);
        ((Folio) download.getOwner()).getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers(BaseFolioDownload< ? > download)
    {
        download.getWorkDoneSignal().remove(_doneHandler);
        download.getProgressSignal().remove(_progressHandler);
        ((Folio) download.getOwner()).getChangedSignal().remove(_changeHandler);
    }

    @Override
    public void monitor(BaseFolioDownload< ? > download)
    {
        // Done downloads are ignored entirely.
        if (download.isDone())
        {
            return;
        }

        DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", download.getState(), download.getFolioName());

        // Every unfinished download gets the state-change handler, but only an active one joins
        // the deque here. Others join later, through that handler, if they become active.
        download.getStateChangeSignal().add(_stateChangeHandler);

        if (download.isActive())
        {
            synchronized (_downloadDeque)
            {
                // The previous head, if any, is paused so that only the new download runs.
                internalPause(_downloadDeque.peek());

                // Resetting to -1 makes the next sendNotification publish whatever value it gets.
                _notificationProgress = -1;
                Folio folio = download.getFolio();
                _notificationFolio = folio;
                _notificationBuilder = _notificationHelper.getNewBuilder();
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                _notificationBuilder.setContentText(_resources.getString(R.string.download_notification_downloading));
                _notificationBuilder.setOngoing(true);
                _notificationBuilder.setContentInfo(null);
                _notificationBuilder.setTicker(null);
                _notificationBuilder.setContentIntent(null);
                _notificationBuilder.setSmallIcon(R.drawable.notification_downloading);

                // Same per-mille formula as the progress handler.
                sendNotification(folio, (int) ((double) download.getProgress().getBytesDownloaded() * 1000.0 / (double) download.getProgress().getTotalBytes()),
                                        download.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

                // The download goes in front of the paused head, so the done handler resumes the
                // paused head once this one finishes.
                _downloadDeque.addFirst(download);
                addSignalHandlers(download);
                _mostRecentlyDownloaded = download.getOwner();
            }
        }
    }

    @Override
    public void informOfArchive(Folio folio)
    {
        // Compares by reference, so archiving any other folio leaves the notification in place.
        if(folio == _notificationFolio) {
            _notificationHelper.managerCancel(0);        	
        }
    }

    @Override
    public void clearDownloadQueueExceptTop()
    {
        synchronized (_downloadDeque)
        {
            // Removes entries from the tail until the first and last are the same object, so only
            // the head remains. An empty deque is left as is. Removed downloads lose their
            // handlers, but this code does not pause them.
            while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast())
            {
                BaseFolioDownload< ? > download = _downloadDeque.removeLast();
                removeSignalHandlers(download);
            }
        }
    }
    
    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int progInt, boolean indeterminate)
    {
    	if(progInt != _notificationProgress) {
            if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
            	// Stores the unclamped value, then clamps to 0..1000, so 1040 becomes 1000 and -5
            	// becomes 0.
            	_notificationProgress = progInt;
            	
        	    progInt = Math.min(1000, progInt);
        	    progInt = Math.max(0, progInt);
        	    _notificationBuilder.setProgress(1000, progInt, indeterminate);
        	    // The title is rewritten only when a different folio object takes over the
        	    // notification.
        	    if(_notificationFolio != folio) {
        	    	_notificationFolio = folio;
        	    	_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
        	    }
        	    // TODO : set larger image for notification
        	    _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.notification_large_icon));       	    
                
                if (Build.VERSION.SDK_INT >= 16)
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
                else
                	_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());                 
            }
    		// Runs for both marketplaces, using the notification folio's current operation. Under
    		// Marketplace.SAMSUNG, _notificationProgress is not updated here, so repeated values
    		// are not filtered.
    		sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), progInt);
        }    		    	
    }
    
    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> basefolio, int progInt) {
    	
    	// Sends nothing unless the operation is non-null and the marketplace is
    	// Marketplace.SAMSUNG.
    	if(basefolio != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
    		Folio folio = basefolio.getFolio();

			// TODO : sort out who should be listening for this broadcast?!
			Intent samsungIntent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
			samsungIntent.putExtra("productId", folio.getProductId());
			samsungIntent.putExtra("state", basefolio.getState().toString());
			// Converts per mille to percent, so 437 becomes 43.7.
			samsungIntent.putExtra("progress", progInt / 10.0);
			MainApplication.getAppContext().sendBroadcast(samsungIntent);    		
    	}
    }    
}
