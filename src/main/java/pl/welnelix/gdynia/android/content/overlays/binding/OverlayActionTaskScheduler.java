/*
 * Runs overlay action runnables on an executor with a cap on how many run at once, and queues the
 * rest in arrival order. Each started runnable is wrapped in a Guava ListenableFutureTask whose
 * completion listener frees its slot and starts the next queued entry, so the queue drains one
 * entry per finished task. Entries carry a string id and an event type, which the cancel methods
 * match to drop queued entries and to cancel running ones with interruption. Every public method
 * is synchronized on the scheduler, so the running set, the wrapper map and the queue change
 * together.
 */
package pl.welnelix.gdynia.android.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;

/**
 * Internal scheduler, which maintains a queue of tasks associated with ids. Allows deletion of all
 * tasks with the same id. <br>
 * This class is thread safe.
 */
class OverlayActionTaskScheduler {

    /**
     * Entries waiting for a free slot, oldest first; the queue has no bound, so offer only fails
     * once Integer.MAX_VALUE entries are waiting.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    /**
     * Runnables handed to the executor and not yet completed or cancelled; its size is what the
     * cap is checked against.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;
    private final int _maxSimultaneousTasks;
    private final Executor _executor;
    /**
     * Gives the cancel methods the future, id and event type of each running runnable.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type type) {
        // Example with a cap of 2: two running entries give size 2, which is not below 2, so a
        // third entry is queued until onTaskComplete frees a slot.
        if (hasCapacityToRun() && !_isPaused) {
            final Wrapper wrapper = wrap(runnable, id, type);
            // Bookkeeping is done before execute because an executor that runs the task inline
            // would fire the completion listener, and its removals, before execute returns.
            _runnableToWrapper.put(runnable, wrapper);
            _runningTasks.add(runnable);
            _executor.execute(wrapper.task);
        } else {
            if (!_queue.offer(new QueuedRunnable(runnable, id, type))) {
                DpsLog.e(DpsLogCategory.OVERLAYS,
                    "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }

    public synchronized void cancelTasksById(String id) {
        // Queued entries go first: cancelling a running task below frees its slot and pulls the
        // next queued entry, which must no longer carry this id.
        Iterator<QueuedRunnable> queueIterator = _queue.iterator();
        while (queueIterator.hasNext()) {
            QueuedRunnable queued = queueIterator.next();
            if (queued.id.equals(id)) {
                queueIterator.remove();
            }
        }

        // Matches are cancelled only after the loop, because a cancel fires the completion
        // listener on this thread and its call to schedule would change _runningTasks while the
        // iterator is still open.
        List<Wrapper> toCancel = new ArrayList<Wrapper>();
        Iterator<Runnable> iterator = _runningTasks.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id.equals(id)) {
                _runnableToWrapper.remove(runnable);
                iterator.remove();
                toCancel.add(wrapper);
            }
        }
        for (Wrapper wrapper : toCancel) {
            wrapper.cancel();
        }
    }

    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        Iterator<QueuedRunnable> queueIterator = _queue.iterator();
        while (queueIterator.hasNext()) {
            QueuedRunnable queued = queueIterator.next();
            if (queued.id.equals(id) && queued.event == event) {
                queueIterator.remove();
            }
        }

        List<Wrapper> toCancel = new ArrayList<Wrapper>();
        Iterator<Runnable> iterator = _runningTasks.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(runnable);
                iterator.remove();
                toCancel.add(wrapper);
            }
        }
        for (Wrapper wrapper : toCancel) {
            wrapper.cancel();
        }
    }

    public synchronized void cancelAll() {
        // Clearing first means the completion listeners fired by each cancel find nothing to
        // start.
        _queue.clear();
        Iterator<Runnable> iterator = _runningTasks.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            iterator.remove();
            if (wrapper != null) {
                wrapper.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Reached from the future's listener whether the task finished, threw or was cancelled; for an
     * entry a cancel method already removed, the removals do nothing but the freed slot still
     * starts the next queued entry. Reentrant locking lets it run while a cancel method holds the
     * lock.
     */
    private synchronized void onTaskComplete(Runnable runnable, String id) {
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);

        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable runnable, final String id, OnEventOverlayBinding.Type event) {
        // The task records an exception from the runnable instead of throwing it, so a failing
        // action still completes the future and frees its slot.
        ListenableFutureTask<Void> listenableFuture =
            ListenableFutureTask.<Void> create(runnable, null);

        // With the direct executor the listener runs on the thread that completes the future, or
        // at once if the future is already done.
        listenableFuture.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(runnable, id);
            }
        }, MoreExecutors.directExecutor());

        return new Wrapper(listenableFuture, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // Takes at most one entry; schedule either starts it or, with no free slot, queues it
            // again at the tail.
            QueuedRunnable queued = _queue.poll();
            if (queued != null) {
                schedule(queued.runnable, queued.id, queued.event);
            }
        }
    }

    private static final class QueuedRunnable {

        public QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }

        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;
    }

    private static final class Wrapper {

        public Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        void cancel() {
            // Passing true interrupts a thread already running the task, so sleeps and blocking
            // waits inside it end early; a task not yet started never runs.
            task.cancel(true);
        }
    }
}
