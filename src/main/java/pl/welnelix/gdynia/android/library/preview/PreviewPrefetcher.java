/*
 * Walks an ordered list of folios and loads each preview that is not yet cached through the
 * preview provider, then stores it in the cache. It does this first in the given orientation and
 * then once more in the other. The work is a chain of single steps on the background executor: a
 * cache trim, a search for the next uncached descriptor, a provider load, a cache store, and then
 * the search again. Each step schedules the next one from its completion callback. The folio
 * iterator, current orientation and switch flag are changed only under the instance lock. The done
 * signal is dispatched when the search finds nothing or a step is cancelled.
 */
package pl.welnelix.gdynia.android.library.preview;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Prefetches previews for the given folios, first in the given orientation and then once in the other one.
 */
class PreviewPrefetcher {

    private final PreviewCache _cache;

    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;

    /**
     * The same ordered list serves both passes and is the keep-list passed to trimCache. The
     * iterator is recreated from it when the orientation switches.
     */
    private final Collection<Folio> _foliosToCache;
    private Iterator<Folio> _folioIterator;
    private Orientation _currentOrientationToFetch;
    /**
     * Stays true until the single switch to the other orientation, so the second pass runs at most
     * once.
     */
    private boolean _shouldCacheOtherOrientation;
    private final SignalFactory.SignalImpl<Void> _doneSignal;
    BackgroundExecutor _executor;
    /**
     * Volatile, so cancel can set it without the lock. Each schedule method checks it before
     * queuing more work.
     */
    private volatile boolean _cancelled = false;

    PreviewPrefetcher(PreviewCache cache,
                      FolioPreviewProvider previewProvider,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      int portraitWidth, int landscapeWidth,
                      List<Folio> orderedFolios, Orientation currentOrientation,
                      SignalFactory signalFactory,
                      BackgroundExecutor executor) {
        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = orderedFolios;
        _currentOrientationToFetch = currentOrientation;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = orderedFolios.iterator();
    }

    /**
     * The trim runs before any search, so entries for folios outside the list are released before
     * new previews are added. Calling start after cancel throws.
     */
    public synchronized void start() {
        if (_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        Callable<Void> trimCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        // done runs whether the trim finished, failed or was cancelled. Only cancellation of the
        // task ends the chain here; a failed trim still goes on to the search.
        FutureTask<Void> trimTask = new FutureTask<Void>(trimCallable) {
            @Override
            protected void done() {
                super.done();
                if (!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };
        _executor.execute(trimTask);
    }

    public void cancel() {
        _cancelled = true;
    }

    private synchronized boolean hasNextDescriptor() {
        // Must mirror the branches in getNextDescriptor. Example: with current PORTRAIT width 300
        // and landscape width 0, only the portrait pass runs, because the second clause needs the
        // other width above zero.
        return (_folioIterator.hasNext() && (getCurrentWidth() > 0))
                || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && (getOtherWidth() > 0));
    }

    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor result;
        if (_folioIterator.hasNext() && (getCurrentWidth() > 0)) {
            Folio nextFolio = _folioIterator.next();
            result = new PreviewDescriptor(nextFolio, _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && (getOtherWidth() > 0)) {
            // Switching resets the iterator to the start of the list, and the recursive call then
            // reads its first folio. If the current width is zero, the very first call lands here.
            switchToOtherOrientation();
            result = getNextDescriptor();
        } else {
            result = null;
        }
        return result;
    }

    private synchronized void scheduleGetNextPreviewTask() {
        if (!_cancelled) {
            Callable<PreviewDescriptor> nextCallable = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor result = null;
                    // Descriptors already cached are skipped, and the first uncached one ends the
                    // loop. Thread.interrupted clears the interrupt flag, so an interrupted run
                    // returns null and finishes through the done signal.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        PreviewDescriptor descriptor = getNextDescriptor();
                        if (!_cache.isCached(descriptor)) {
                            result = descriptor;
                            break;
                        }
                    }
                    return result;
                }
            };

            FutureTask<PreviewDescriptor> nextTask = new FutureTask<PreviewDescriptor>(nextCallable) {
                @Override
                protected void done() {
                    super.done();
                    // Holding the instance lock keeps this completion handling from interleaving
                    // with other schedule calls.
                    synchronized (PreviewPrefetcher.this) {
                        if (!isCancelled()) {
                            PreviewDescriptor nextDescriptor;
                            try {
                                nextDescriptor = get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! " +
                                        "Precaching will stop prematurely.");
                                nextDescriptor = null;
                            }
                            if (nextDescriptor != null) {
                                scheduleLoadTask(nextDescriptor);
                            } else {
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };
            _executor.execute(nextTask);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // Each load gets a priority from the shared generator, with a tiebreaker larger than
            // any issued before it.
            FolioPreviewProvider.RequestFuture previewRequest = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
            // The handler is attached before submit so a completion is not missed. It detaches
            // itself from this request's signal when dispatched.
            previewRequest.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
            _previewProvider.submit(previewRequest);
        }
    }

    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture items) {
            items.getDoneSignal().remove(this);

            if (!items.isCancelled()) {
                // If the preview was loaded successfully, we need to cache it.
                // If not, we need to schedule the next load.
                RefCountedBitmap referenceBitmap = null;
                try {
                    referenceBitmap = items.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", items.getDescriptor());
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", items.getDescriptor());
                }

                // A failed or interrupted load yields null, and the search moves on to the next
                // folio rather than stopping the prefetch.
                if (referenceBitmap == null) {
                    scheduleGetNextPreviewTask();
                } else {
                    scheduleCacheTask(referenceBitmap, items.getDescriptor());
                }
            } else {
                _doneSignal.dispatch(null);
            }
        }
    };

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // The extra retain keeps the bitmap alive while the store task is queued. done
            // releases this reference whether the task ran, failed or was cancelled, so the cache
            // must take its own reference if it keeps the bitmap.
            bitmap.retain();
            Callable<Void> cacheCallable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            FutureTask<Void> cacheTask = new FutureTask<Void>(cacheCallable) {
                @Override
                protected void done() {
                    super.done();
                    bitmap.release();
                    if (!isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            _executor.execute(cacheTask);
        }
    }

    private int getCurrentWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
    }

    /**
     * Reached only while the flag is still true; a second call throws, because the other
     * orientation is fetched once.
     */
    private void switchToOtherOrientation() {
        if (_shouldCacheOtherOrientation) {
            _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            _folioIterator = _foliosToCache.iterator();
            _shouldCacheOtherOrientation = false;
        } else {
            throw new IllegalStateException("Should not cache other orientation!");
        }
    }
}
