/*
 * Hands out preview bitmap requests for folios and fills them with at most one RequestFulfiller
 * per PreviewDescriptor, kept in a concurrent map. A caller gets a RequestFuture from
 * getPreviewFuture and passes it to submit, which joins it to the existing fulfiller for its
 * descriptor or races to install a new one. Each fulfiller gets the memory cache, disk cache,
 * remote provider and both schedulers. When a fulfiller signals done, its map entry is dropped and
 * the bitmap is copied into the memory or disk cache if it matches the configured widths and folio
 * lists. The synchronized setters hold that configuration and restart the prefetchers, which are
 * handed this provider.
 */
package pl.welnelix.gdynia.android.library.preview;

import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;

/** This class acts as a centralized public interface for all users of folio preview bitmaps.
 *
 */
@Singleton
public class FolioPreviewProvider
{
    /**
     * Kept after construction because the factory is used again each time a prefetcher is rebuilt.
     */
    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory                         _signalFactory;
    BackgroundExecutor                    _executor;

    /**
     * Both stay null until a reset finds every start condition met; a replaced prefetcher is
     * cancelled first.
     */
    private                                PreviewPrefetcher                                    _diskCachePrefetcher        = null;
    private                                PreviewPrefetcher                                    _memoryCachePrefetcher      = null;
    /**
     * Null means never configured, and the done handler skips caching to that tier. The setters
     * store a synchronizedList view of the caller's list.
     */
    private                                List<Folio>                                          _foliosToCacheInMemory      = null;
    private                                List<Folio>                                          _foliosToCacheOnDisk        = null;
    /**
     * Zero means no width configured. A prefetcher starts only if at least one width is positive,
     * and a result is cached only when its width equals the width for its orientation.
     */
    private                                int                                                  _portraitWidth              = 0;
    private                                int                                                  _landscapeWidth             = 0;
    private                                Orientation                                          _highPriorityOrientation    = null;
    private final                          PreviewCache                                         _memoryCache;
    private final                          PreviewCache                                         _diskCache;
    private final                          PreviewProvider                                      _remoteProvider;
    /**
     * Both schedulers run on the same executor and are passed to every new fulfiller.
     */
    private                                PrioritizedTaskScheduler<PreviewLoadPriority>        _remoteLoadScheduler;
    private                                PrioritizedTaskScheduler<PreviewLoadPriority>        _diskLoadScheduler;
    /**
     * Entries are removed only by _fulfillerDoneHandler, and only while they still map to the
     * fulfiller that finished.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap   = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    @Inject
    FolioPreviewProvider ( FolioPreviewProviderDependencyFactory dependencyFactory ,
                           SignalFactory signalFactory ,
                           BackgroundExecutor executor
    )
    {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;

        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();

        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>( _executor , 2 , PrioritizedTaskScheduler.PreemptionOptions.ALLOWED );
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>( _executor , 2 , PrioritizedTaskScheduler.PreemptionOptions.ALLOWED );
    }

    /**
     * FutureTask that is never run by an executor; it completes when setFinalResult stores a value
     * and calls run. FutureTask calls done on normal completion, on exception and on cancellation,
     * so _doneSignal fires in all three cases.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap>
    {
        /**
         * Volatile so the reference cleared after completion is seen by other threads. After it is
         * cleared, the future no longer holds the callable.
         */
        private volatile       RequestCallable                             _callable;
        private final          PreviewDescriptor                           _descriptor;
        private final          PreviewLoadPriority                         _priority;
        private final          SignalFactory.SignalImpl<RequestFuture>     _doneSignal;

        RequestFuture ( final RequestCallable callable ,
                        final PreviewDescriptor descriptor ,
                        final PreviewLoadPriority priority ,
                        final SignalFactory signalFactory
        )
        {
            super( callable );

            this._callable = callable;
            this._descriptor = descriptor;
            this._priority = priority;
            this._doneSignal = signalFactory.createSignal();
        }

        /**
         * Call at most once: _callable is null afterwards, so a second call would throw
         * NullPointerException. run calls RequestCallable.call, which returns the stored bitmap as
         * the future's value. If the future was already cancelled, FutureTask.run leaves its state
         * unchanged.
         */
        public void setFinalResult ( final RefCountedBitmap result )
        {
            this._callable.setFinalResult( result );
            this.run();
            this._callable = null;
        }

        public PreviewLoadPriority getPriority ()
        {
            return this._priority;
        }

        public PreviewDescriptor getDescriptor ()
        {
            return this._descriptor;
        }

        public Signal<RequestFuture> getDoneSignal ()
        {
            return _doneSignal;
        }

        /**
         * super.done runs before the dispatch, so handlers see a future that already reports
         * isDone.
         */
        @Override
        protected void done ()
        {
            super.done();
            _doneSignal.dispatch( this );
        }
    }

    /**
     * call only returns the bitmap set earlier; if none was set, the future completes with null.
     */
    static class RequestCallable implements Callable<RefCountedBitmap>
    {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call () throws Exception
        {
            return _refCountedBitmap;
        }

        public void setFinalResult ( final RefCountedBitmap bitmap )
        {
            _refCountedBitmap = bitmap;
        }
    }

    /**
     * The new future is not yet tied to any fulfiller; nothing loads until it is passed to submit.
     */
    public RequestFuture getPreviewFuture ( final PreviewDescriptor descriptor , final PreviewLoadPriority priority )
    {
        return new RequestFuture( new RequestCallable() , descriptor , priority , _signalFactory );
    }

    /**
     * Registered on every submitted future. It acts only on cancelled futures and detaches them
     * from the fulfiller currently mapped to their descriptor; completed futures are ignored.
     */
    private final Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>()
    {
        @Override public void onDispatch ( final RequestFuture nargs )
        {
            if ( nargs.isCancelled() )
            {
                final RequestFulfiller fulfiller = _descriptorToFulfillerMap.get( nargs.getDescriptor() );
                if ( fulfiller != null )
                {
                    fulfiller.removeRequestFuture( nargs );
                }
            }
        }
    };

    /**
     * Runs once per fulfiller. It unregisters itself, then uses two-argument remove so a newer
     * fulfiller already mapped to the same descriptor is kept. The bitmap is retained while it is
     * handled and released at the end; each cacheInBackgroundThread call adds its own retain.
     * Example: a PORTRAIT descriptor with width 768, _portraitWidth 768 and a folio in the memory
     * list is cached in memory; the same descriptor with width 1024 is not cached.
     */
    private final Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>()
    {
        @Override
        public void onDispatch ( final RequestFulfiller.Result result )
        {
            final RequestFulfiller fulfiller = result.fulfiller;
            final PreviewDescriptor descriptor = fulfiller.getDescriptor();
            fulfiller.getDoneSignal().remove( this );
            _descriptorToFulfillerMap.remove( descriptor , fulfiller );

            final RefCountedBitmap previewBitmap = result.previewBitmap;
            // A null bitmap means the fulfiller produced nothing, so there is nothing to retain or
            // cache.
            if ( previewBitmap != null )
            {
                previewBitmap.retain();
                // Locks the provider so the widths and lists are read together, consistent with
                // the synchronized setters.
                synchronized ( FolioPreviewProvider.this )
                {
                    if ( descriptorMatchesCurrentConfiguration( descriptor ) )
                    {
                        if ( _foliosToCacheInMemory != null )
                        {
                            if ( _foliosToCacheInMemory.contains( descriptor.folio ) )
                            {
                                cacheInBackgroundThread( previewBitmap , descriptor , _memoryCache );
                            }
                        }
                        if ( _foliosToCacheOnDisk != null )
                        {
                            if ( _foliosToCacheOnDisk.contains( descriptor.folio ) )
                            {
                                cacheInBackgroundThread( previewBitmap , descriptor , _diskCache );
                            }
                        }
                    }
                }
                previewBitmap.release();
            }
        }
    };

    /**
     * Adds the cleanup handler before the future is joined to a fulfiller, so a cancellation at
     * any point is handled. The outer loop retries until a fulfiller accepts the future; the inner
     * loop finds or installs one.
     */
    public void submit ( final RequestFuture future)
    {
        future.getDoneSignal().add( _requestFutureCleanupHandler );

        final PreviewDescriptor descriptor = future.getDescriptor();

        boolean                 added = false;
        RequestFulfiller fulfiller = null;
        while ( !added )
        {
            while ( fulfiller == null )
            {
                fulfiller = _descriptorToFulfillerMap.get( descriptor );
                if ( fulfiller == null )
                {
                    fulfiller = new RequestFulfiller( descriptor , _memoryCache , _diskCache , _remoteProvider , _diskLoadScheduler , _remoteLoadScheduler , _signalFactory );
                    DpsLog.d( DpsLogCategory.PREVIEW_IMAGES , "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s]." , Process.myTid() , descriptor , System.identityHashCode( fulfiller ) );
                    fulfiller.getDoneSignal().add( _fulfillerDoneHandler );
                    // putIfAbsent returns another thread's fulfiller if it was inserted between
                    // the get and this put; that fulfiller wins.
                    final RequestFulfiller nonNullOldFulfiller = _descriptorToFulfillerMap.putIfAbsent( descriptor , fulfiller );
                    if ( nonNullOldFulfiller != null )
                    {
                        DpsLog.d( DpsLogCategory.PREVIEW_IMAGES , "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over." , Process.myTid() , descriptor, System.identityHashCode( nonNullOldFulfiller ) );
                        // The losing fulfiller is discarded, and its handler is removed so it
                        // never touches the map. Setting fulfiller to null makes the inner loop
                        // read the winner.
                        fulfiller.getDoneSignal().remove( _fulfillerDoneHandler );
                        fulfiller = null;
                    }
                }
                else
                {
                    DpsLog.d( DpsLogCategory.PREVIEW_IMAGES , "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found." , Process.myTid() , descriptor , System.identityHashCode( fulfiller ) );
                }
            }
            // false means the fulfiller has already finished, so the future has to go to a fresh
            // fulfiller.
            added = fulfiller.addRequestFuture( future );
            if ( !added )
            {
                DpsLog.d( DpsLogCategory.PREVIEW_IMAGES , "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over." , Process.myTid() , descriptor , System.identityHashCode( fulfiller ) );
                fulfiller.getDoneSignal().remove( _fulfillerDoneHandler );
                fulfiller = null;
            }
            else
            {
                DpsLog.d( DpsLogCategory.PREVIEW_IMAGES , "[%s] [Preview Provider] [%s] Future added to fulfiller [%s]." , Process.myTid() , descriptor , System.identityHashCode( fulfiller ) );
            }
        }

    }

    /**
     * Resets both prefetchers even if the orientation is unchanged.
     */
    public synchronized void setHighPriorityPrefetchingOrientation ( final Orientation highPriorityOrientation )
    {
        this._highPriorityOrientation = highPriorityOrientation;

        resetBothPrefetchers();
    }

    /**
     * Resets when the width changes or is still 0. Example: from 0 to 0 still resets, from 768 to
     * 768 does nothing, and from 768 to 1024 resets. The new value is not checked to be positive.
     */
    public synchronized void setPortraitWidthToCache ( final int widthOfPortraitPreviewToCache )
    {
        if ( ( _portraitWidth == 0 ) || ( _portraitWidth != widthOfPortraitPreviewToCache ) )
        {
            this._portraitWidth = widthOfPortraitPreviewToCache;

            resetBothPrefetchers();
        }
    }

    /**
     * Only the memory prefetcher is reset; the disk list and prefetcher stay as they are.
     */
    public synchronized void setFoliosToCacheInMemory ( final List<Folio> foliosToCacheInMemory )
    {
        this._foliosToCacheInMemory = Collections.synchronizedList( foliosToCacheInMemory );

        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk ( final List<Folio> foliosToCacheOnDisk )
    {
        this._foliosToCacheOnDisk = Collections.synchronizedList( foliosToCacheOnDisk );

        resetDiskPrefetcher();
    }

    /**
     * After this, the memory list is empty, so new results are no longer cached in memory and the
     * memory cache is trimmed against an empty list. The disk prefetcher is cancelled too but not
     * restarted, and the disk list is kept.
     */
    public synchronized void stopCachingAndClearMemoryCache ()
    {
        this._foliosToCacheInMemory = Collections.synchronizedList( new ArrayList<Folio>() );

        if ( _memoryCachePrefetcher != null )
        {
            _memoryCachePrefetcher.cancel();
        }

        if ( _diskCachePrefetcher != null )
        {
            _diskCachePrefetcher.cancel();
        }

        try
        {
            // An InterruptedException from trimming is swallowed, and the method returns normally.
            _memoryCache.trimCache( _foliosToCacheInMemory );
        }
        catch ( InterruptedException e )
        {
        }
    }

    /**
     * Cancels first, so at most one memory prefetcher is active. If the start conditions fail, the
     * field keeps the cancelled instance.
     */
    private synchronized void resetMemoryPrefetcher ()
    {
        if ( _memoryCachePrefetcher != null )
        {
            _memoryCachePrefetcher.cancel();
        }

        if ( ( _highPriorityOrientation != null ) &&
             ( _foliosToCacheInMemory != null ) && ( !_foliosToCacheInMemory.isEmpty() ) &&
             ( ( _portraitWidth > 0 ) || ( _landscapeWidth > 0 ) )
             )
        {
            // The prefetcher gets this provider, the current widths, the folio list and the
            // high-priority orientation, with MEMORY_PRE_CACHE as its load reason.
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher( _memoryCache , FolioPreviewProvider.this , new PreviewLoadPriority.PreviewLoadPriorityGenerator( PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE ) , _portraitWidth , _landscapeWidth , _foliosToCacheInMemory , _highPriorityOrientation );
            _memoryCachePrefetcher.start();
        }
    }

    /**
     * Same rules as resetMemoryPrefetcher, but for the disk cache and list, with DISK_PRE_CACHE as
     * the load reason.
     */
    private synchronized void resetDiskPrefetcher ()
    {
        if ( _diskCachePrefetcher != null )
        {
            _diskCachePrefetcher.cancel();
        }

        if ( ( _highPriorityOrientation != null ) &&
             ( _foliosToCacheOnDisk != null ) && ( !_foliosToCacheOnDisk.isEmpty() ) &&
             ( ( _portraitWidth > 0 ) || ( _landscapeWidth > 0 ) )
             )
        {
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher( _diskCache , FolioPreviewProvider.this , new PreviewLoadPriority.PreviewLoadPriorityGenerator( PreviewLoadPriority.LoadReason.DISK_PRE_CACHE ) , _portraitWidth , _landscapeWidth , _foliosToCacheOnDisk , _highPriorityOrientation );
            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers ()
    {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * True only when the orientation's configured width equals the descriptor's width. Example:
     * with _portraitWidth 768 and _landscapeWidth 0, PORTRAIT at 768 matches, and LANDSCAPE at any
     * nonzero width does not.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration ( final PreviewDescriptor descriptor )
    {
        return ( ( descriptor.orientation == Orientation.PORTRAIT ) && ( descriptor.dimensions.width == _portraitWidth ) ) ||
                ( ( descriptor.orientation == Orientation.LANDSCAPE ) && ( descriptor.dimensions.width == _landscapeWidth ) );
    }

    private synchronized void cacheInBackgroundThread ( final RefCountedBitmap bitmap , final PreviewDescriptor descriptor , final PreviewCache cache )
    {
        // This retain keeps the bitmap valid after the caller releases its own reference. done
        // releases it whether cachePreview returns, throws or the task is cancelled.
        bitmap.retain();
        _executor.execute ( new FutureTask<Void>( new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // An exception thrown here is caught by FutureTask and not rethrown to anyone.
                cache.cachePreview ( bitmap , descriptor );
                return null;
            }
        } )
        {
            @Override
            protected void done ()
            {
                bitmap.release();
            }
        }
        );
    }
}
