/*
 * Loads one preview bitmap for a descriptor on behalf of any number of request futures. It tries
 * the memory cache synchronously, then the disk cache, then the remote provider, and runs each of
 * the last two as a task on its own prioritized scheduler. The set of futures and the forward-only
 * state (initialized, loading from disk, loading remote, done) are guarded by the instance lock,
 * which the task listener also takes. Adding the first future starts work, and adding or removing
 * futures reschedules the load at the most urgent remaining priority. Completion hands the bitmap,
 * or null, to every future and to the done signal, after which no more futures are accepted.
 */
package pl.welnelix.gdynia.android.library.preview;

import android.os.Process;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider.RequestFuture;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;

class RequestFulfiller
{
    /**
     * Payload of the done signal: the fulfiller that finished and its bitmap, which is null when
     * no preview was found or every request was withdrawn.
     */
    public static class Result
    {
        Result( final RequestFulfiller in_fulfiller, final RefCountedBitmap in_bitmap )
        {
            fulfiller = in_fulfiller;
            previewBitmap = in_bitmap;
        }

        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;
    }

    private enum State
    {
        INITIALIZED, LOADING_FROM_DISK, LOADING_REMOTE_RESOURCE, DONE
    }

    public RequestFulfiller(
            final PreviewDescriptor descriptor,
            final PreviewCache memoryCache,
            final PreviewCache diskCache,
            final PreviewProvider remoteProvider,
            final PrioritizedTaskScheduler< PreviewLoadPriority > diskLoadScheduler,
            final PrioritizedTaskScheduler< PreviewLoadPriority > remoteLoadScheduler,
            final SignalFactory signalFactory )
    {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public synchronized boolean addRequestFuture( final RequestFuture future )
    {
        // Captured before the add so the new future can be compared with the priority already
        // being served.
        final PreviewLoadPriority previousHighestPriority = getHighestRequestPriority();
        boolean success = false;

        // Once DONE, or for a future already in the set, nothing changes and false is returned.
        if ( _state != State.DONE && _requestFutures.add( future ) )
        {
            success = true;

            // The first future starts the lookup, and later ones reschedule only when more urgent.
            // For example, a task queued at priority B is re-queued when a future of priority A
            // arrives with A.compareTo(B) < 0.
            if ( _requestFutures.size() == 1 )
            {
                beginWork();
            }
            else if ( ( previousHighestPriority != null ) &&
                    ( future.getPriority().compareTo( previousHighestPriority ) < 0 ) )
            {
                updateCurrentLoadTask();
            }
        }

        return success;
    }

    public void removeRequestFuture( final RequestFuture future )
    {
        synchronized ( this )
        {
            if ( _state != State.DONE )
            {
                DpsLog.i( DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, future.getPriority().toString() );

                if ( _requestFutures.remove( future ) )
                {
                    // Removing the last future completes with null so the signal still fires.
                    // Removing the future that set the current priority re-queues the load at the
                    // now less urgent remaining priority.
                    final PreviewLoadPriority keyPriority = getHighestRequestPriority();
                    if ( keyPriority == null )
                    {
                        if ( _requestFutures.size() != 0 )
                        {
                            throw new IllegalStateException( "Couldn't find next priority, yet there are outstanding requests!" );
                        }
                        handleCompletion( null );
                    }
                    else if ( future.getPriority().compareTo( keyPriority ) < 0 )
                    {
                        updateCurrentLoadTask();
                    }
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    public Signal< Result > getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * The smallest priority under compareTo counts as highest. Returns null only when the set is
     * empty.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority()
    {
        PreviewLoadPriority priority = null;

        for ( final RequestFuture future : _requestFutures )
        {
            final PreviewLoadPriority candidate = future.getPriority();
            if ( ( priority == null ) || ( candidate.compareTo( priority ) < 0 ) )
            {
                priority = candidate;
            }
        }

        return priority;
    }

    private synchronized void beginWork()
    {
        // Work begins only while no task exists. A memory cache hit completes synchronously
        // without scheduling, and a miss moves to the disk stage.
        if ( _currentTask == null )
        {
            RefCountedBitmap bitmap = null;
            try
            {
                bitmap = _memoryCache.getPreview( _descriptor );
            }
            catch ( final InterruptedException e )
            {
                DpsLog.wtf( DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!" );
            }

            if ( bitmap != null )
            {

                DpsLog.i( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.", Process.myTid(), _descriptor );
                // This extra reference is given up by the release in handleCompletion after every
                // future and the signal have been handed the bitmap.
                bitmap.retain();
                handleCompletion( bitmap );
            }
            else
            {
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    /**
     * Builds a fresh task for the current stage and schedules it at the highest outstanding
     * priority. It is used both to start a stage and to re-prioritize one, because a queued task's
     * priority is replaced rather than changed in place. Throws unless the state is one of the two
     * loading stages.
     */
    @SuppressWarnings("unchecked")
    private synchronized void updateCurrentLoadTask()
    {
        final PreviewProvider previewProvider;
        final PrioritizedTaskScheduler< PreviewLoadPriority > provider;
        if ( _state == State.LOADING_FROM_DISK )
        {
            DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.", Process.myTid(), _descriptor );
            previewProvider = _diskCache;
            provider = _diskLoadScheduler;
        }
        else if ( _state == State.LOADING_REMOTE_RESOURCE )
        {
            DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.", Process.myTid(), _descriptor );
            previewProvider = _remoteProvider;
            provider = _remoteLoadScheduler;
        }
        else
        {
            throw new IllegalStateException( "Unexpected call to updateCurrentLoadTask." );
        }

        final AtomicReference< RefCountedBitmap > loadedBitmapRef = new AtomicReference< RefCountedBitmap >( null );

        final ListenableFutureTask< RefCountedBitmap > task =
                ListenableFutureTask.create( new Callable< RefCountedBitmap >()
                {
                    @Override
                    public RefCountedBitmap call() throws Exception
                    {
                        RefCountedBitmap loadedBitmap = previewProvider.getPreview( _descriptor );
                        loadedBitmapRef.set( loadedBitmap );
                        return loadedBitmapRef.get();
                    }
                } );
        // Runs on the direct executor, so on whichever thread completes or cancels the task, and
        // holds the same lock as the public methods.
        task.addListener( new Runnable()
        {
            @Override
            public void run()
            {
                synchronized ( RequestFulfiller.this )
                {
                    if ( task.isCancelled() )
                    {
                        DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.", Process.myTid(), _descriptor, System.identityHashCode( this ) );
                        // Only cancellation of the current task matters. updateCurrentLoadTask and
                        // cleanUp swap a task out of _currentTask before cancelling it, so the
                        // listener of such a replaced task does nothing here.
                        if ( _currentTask == task )
                        {
                            // A cancelled current task is rescheduled while futures remain;
                            // otherwise the work ends with null.
                            if ( _requestFutures.size() > 0 )
                            {
                                DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.", Process.myTid(), _descriptor );
                                updateCurrentLoadTask();
                            }
                            else
                            {
                                DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.", Process.myTid(), _descriptor );
                                handleCompletion( null );
                            }
                        }
                    }
                    else
                    {
                        RefCountedBitmap loadedBitmap = null;
                        try
                        {
                            // get wraps the callable's failure in an ExecutionException, so
                            // getCause holds the provider's own exception.
                            loadedBitmap = task.get();
                        }
                        catch ( Exception e )
                        {
                            // An interrupted remote load that was not cancelled is retried while
                            // requests remain. Every other failure falls through with loadedBitmap
                            // still null.
                            if (                ( e.getCause() instanceof InterruptedException ) &&
                                                ( !task.isCancelled() ) &&
                                                ( _state == State.LOADING_REMOTE_RESOURCE ) &&
                                                ( _requestFutures.size() > 0 ) )
                            {
                                DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.", Process.myTid(), _descriptor );
                                updateCurrentLoadTask();
                                return;
                            }
                        }

                        // A null from disk, whether a miss or a failure, escalates to the remote
                        // stage. Any other outcome, including a null remote result, completes the
                        // work.
                        if ( ( loadedBitmap == null ) &&
                             ( _state == State.LOADING_FROM_DISK ) )
                        {
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        }
                        else
                        {
                            DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]", Process.myTid(), _descriptor, System.identityHashCode( loadedBitmap ), _state );

                            handleCompletion( loadedBitmap );
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor() );


        // The priority is read at scheduling time, so the task carries the most urgent request
        // present now.
        final PreviewLoadPriority taskPriority = getHighestRequestPriority();
        DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]", Process.myTid(), _descriptor, System.identityHashCode( task ) );
        provider.schedule( task, taskPriority );
        // The new task becomes current before the old one is cancelled, so the old task's listener
        // sees it is stale and neither reschedules nor completes.
        final FutureTask<RefCountedBitmap> oldTask = _currentTask;
        _currentTask = task;
        DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]", Process.myTid(), _descriptor, System.identityHashCode( task ) );
        if ( oldTask != null )
        {
            DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]", Process.myTid(), _descriptor, System.identityHashCode( oldTask ) );
            oldTask.cancel( true );
        }
    }

    /**
     * DONE is set first, so addRequestFuture and removeRequestFuture refuse changes from here on.
     */
    private synchronized void handleCompletion( final RefCountedBitmap bitmap )
    {
        _state = State.DONE;
        for ( RequestFuture future : _requestFutures )
        {
            DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].", Process.myTid(), _descriptor, System.identityHashCode( bitmap ), System.identityHashCode( future ) );
            future.setFinalResult( bitmap );

        }
        _doneSignal.dispatch(new Result( this, bitmap ) );
        // Drops this fulfiller's reference once every future and signal listener has been handed
        // the bitmap.
        if (bitmap != null) bitmap.release();
        cleanUp();
    }

    private synchronized void cleanUp()
    {
        _requestFutures.clear();
        if ( _currentTask != null )
        {
            DpsLog.d( DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]", Process.myTid(), _descriptor, System.identityHashCode( _currentTask ) );
            // Clearing _currentTask before cancel makes the task's listener treat the cancellation
            // as stale, so handleCompletion is not entered a second time.
            final FutureTask<RefCountedBitmap> task = _currentTask;
            _currentTask = null;
            task.cancel( true );
        }
    }

    /**
     * Only moves forward, and DONE is final.
     */
    private State _state = State.INITIALIZED;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler< PreviewLoadPriority > _diskLoadScheduler;
    private final PrioritizedTaskScheduler< PreviewLoadPriority > _remoteLoadScheduler;

    private final PreviewDescriptor _descriptor;
    /**
     * Insertion-ordered waiting futures; the set rejects a duplicate add.
     */
    private final Set< RequestFuture > _requestFutures = new LinkedHashSet< RequestFuture >();
    private final SignalFactory.SignalImpl< Result > _doneSignal;

    /**
     * The one task whose outcome counts. It is null before work starts, after a memory hit, and
     * after cleanUp.
     */
    private FutureTask<RefCountedBitmap> _currentTask = null;
}
