/*
 * Keeps two lists under this object's monitor: queued entries waiting for a slot, and running
 * entries already handed to the executor. Every public call and every task completion ends the
 * same way: takeTasksToStart moves the most urgent queued entries into free slots while the lock
 * is held, and start then submits them. A wrapper runnable calls onTaskFinished after each task's
 * run(), which frees the slot and starts the next entries, so the scheduler moves forward without
 * a thread of its own. Tasks are matched by identity, not by equals.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RunnableFuture;

/**
 * Runs tasks on an executor, at most a fixed number at a time, always starting the queued task
 * with the smallest priority first (natural order; a null priority comes last; equal priorities
 * run in the order they were scheduled).
 *
 * A slot is freed only when the task's run() has returned, so with one slot the tasks really run
 * one after another, even when one of them is cancelled while it runs. Tasks that are done
 * (for example cancelled from outside) before they start are dropped.
 *
 * Futures are cancelled outside this object's lock, because their listeners may call back into
 * the scheduler or into objects that call it.
 */
public class PrioritizedTaskScheduler<T extends Comparable<? super T>>
{
    public enum PreemptionOptions
    {
        /** A more urgent task cancels the least urgent running one when no slot is free. */
        ALLOWED,
        NOT_ALLOWED
    }

    /**
     * An entry pairs a task with its priority and with the sequence number it got when first
     * queued. The priority changes only while the entry is queued, through schedule.
     */
    private class Entry
    {
        final RunnableFuture<?> task;
        final long sequence;
        T priority;

        Entry(RunnableFuture<?> task, T priority, long sequence)
        {
            this.task = task;
            this.priority = priority;
            this.sequence = sequence;
        }
    }

    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    private final PreemptionOptions _preemptionOptions;

    private final List<Entry> _queuedTasks = new ArrayList<Entry>();
    private final List<Entry> _runningTasks = new ArrayList<Entry>();
    /**
     * Grows by one for each newly queued task and is never reset.
     */
    private long _nextSequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
    {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions)
    {
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
        _preemptionOptions = preemptionOptions;
    }

    /**
     * Queues the task with the given priority. A task that is still queued only gets its priority
     * changed; one that is running or done is left alone.
     */
    public void schedule(RunnableFuture<?> task, T priority)
    {
        List<Entry> toStart;
        Entry toPreempt = null;
        synchronized (this)
        {
            Entry queued = find(_queuedTasks, task);
            if (queued != null)
            {
                // Only the priority changes here. The entry keeps its sequence, so a task whose
                // priority changes still ranks before equal-priority tasks scheduled after it.
                queued.priority = priority;
            }
            else if (find(_runningTasks, task) == null && !task.isDone())
            {
                _queuedTasks.add(new Entry(task, priority, _nextSequence++));
            }

            toStart = takeTasksToStart();
            if (_preemptionOptions == PreemptionOptions.ALLOWED)
            {
                // This check runs after the free slots have been filled, so preemption happens
                // only when every slot is still taken, and at most one task is cancelled per call.
                toPreempt = findTaskToPreempt();
            }
        }

        if (toPreempt != null)
        {
            // The preempted task keeps its slot until its run() returns; only then does
            // onTaskFinished start the queued task. cancel(true) lets the running task see an
            // interrupt.
            toPreempt.task.cancel(true);
        }
        start(toStart);
    }

    /**
     * Drops every queued task and cancels it, and cancels the running ones. The running ones keep
     * their slots until their run() returns.
     */
    public void cancelAll()
    {
        List<Entry> toCancel;
        synchronized (this)
        {
            toCancel = new ArrayList<Entry>(_queuedTasks);
            toCancel.addAll(_runningTasks);
            _queuedTasks.clear();
        }
        for (Entry entry : toCancel)
        {
            // Cancelling a queued task here makes it done, so a later schedule call for the same
            // task ignores it.
            entry.task.cancel(true);
        }
    }

    private void start(List<Entry> entries)
    {
        for (final Entry entry : entries)
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The finally block frees the slot even if run() throws, so a failing task
                        // cannot hold a slot forever.
                        entry.task.run();
                    }
                    finally
                    {
                        onTaskFinished(entry);
                    }
                }
            });
        }
    }

    private void onTaskFinished(Entry entry)
    {
        List<Entry> toStart;
        synchronized (this)
        {
            // Removal is by Entry identity, because Entry does not override equals.
            _runningTasks.remove(entry);
            toStart = takeTasksToStart();
        }
        start(toStart);
    }

    /**
     * Moves the most urgent queued tasks into the free slots and returns them; they are handed to
     * the executor after the lock is released.
     */
    private List<Entry> takeTasksToStart()
    {
        List<Entry> toStart = new ArrayList<Entry>();
        // With a limit of zero or less, nothing ever starts. The loop also stops as soon as the
        // queue holds no live task.
        while (_runningTasks.size() < _maxSimultaneousTasks)
        {
            Entry next = takeMostUrgent();
            if (next == null)
            {
                break;
            }
            _runningTasks.add(next);
            toStart.add(next);
        }
        return toStart;
    }

    private Entry takeMostUrgent()
    {
        Entry best = null;
        Iterator<Entry> iterator = _queuedTasks.iterator();
        while (iterator.hasNext())
        {
            Entry entry = iterator.next();
            // Each pick scans the whole queue and prunes done tasks along the way, so filling k
            // slots costs k passes.
            if (entry.task.isDone())
            {
                iterator.remove();
            }
            else if (best == null || compare(entry, best) < 0)
            {
                best = entry;
            }
        }
        if (best != null)
        {
            _queuedTasks.remove(best);
        }
        return best;
    }

    /**
     * When every slot is taken and a queued task is strictly more urgent than the least urgent
     * running task that is not already cancelled, returns that running task.
     */
    private Entry findTaskToPreempt()
    {
        if (_runningTasks.size() < _maxSimultaneousTasks)
        {
            return null;
        }
        Entry mostUrgentQueued = null;
        for (Entry entry : _queuedTasks)
        {
            if (!entry.task.isDone() && (mostUrgentQueued == null || compare(entry, mostUrgentQueued) < 0))
            {
                mostUrgentQueued = entry;
            }
        }
        if (mostUrgentQueued == null)
        {
            return null;
        }
        Entry leastUrgentRunning = null;
        for (Entry entry : _runningTasks)
        {
            // Running tasks that are already done are passed over, for example one cancelled by an
            // earlier preemption that has not returned yet, so a later call can pick the next
            // candidate.
            if (!entry.task.isDone() && (leastUrgentRunning == null || compare(entry, leastUrgentRunning) > 0))
            {
                leastUrgentRunning = entry;
            }
        }
        // This test uses priorities only, without the sequence, so a queued task of equal priority
        // never preempts. Example with one slot: a running priority of 5 and a queued 2 cause
        // preemption, while a queued 5 does not.
        if (leastUrgentRunning != null && comparePriorities(mostUrgentQueued.priority, leastUrgentRunning.priority) < 0)
        {
            return leastUrgentRunning;
        }
        return null;
    }

    private int compare(Entry a, Entry b)
    {
        int result = comparePriorities(a.priority, b.priority);
        // Example: two entries of priority 3 with sequences 7 and 4 give a positive result, so the
        // one queued earlier, sequence 4, is more urgent.
        return result != 0 ? result : Long.compare(a.sequence, b.sequence);
    }

    /**
     * Natural order, with null after everything else; a null priority is never passed to
     * compareTo.
     */
    private int comparePriorities(T a, T b)
    {
        if (a == null || b == null)
        {
            // Example: (null, 4) gives 1, so null sorts after 4; (null, null) gives 0, and the
            // sequence decides.
            return (a == b) ? 0 : (a == null ? 1 : -1);
        }
        return a.compareTo(b);
    }

    private Entry find(List<Entry> entries, RunnableFuture<?> task)
    {
        for (Entry entry : entries)
        {
            if (entry.task == task)
            {
                return entry;
            }
        }
        return null;
    }
}
