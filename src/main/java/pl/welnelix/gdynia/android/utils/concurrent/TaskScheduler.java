/*
 * Runs Runnables on a given Executor while capping how many run at once; surplus tasks, and every
 * task while paused, wait in the supplied queue. Each started task is wrapped in a
 * ListenableFutureTask whose listener, on completion or cancellation, drops it from the running
 * set and the wrapper map and starts the next queued task. All methods lock the scheduler, so that
 * bookkeeping and scheduling never interleave.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public class TaskScheduler
{
  /**
   * Tasks handed to the executor and not yet finished; its size against _maxSimultaneousTasks
   * decides whether a task starts or waits.
   */
  private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

  private final Executor _executor;
  private final BlockingQueue<Runnable> _queue;
  private final int _maxSimultaneousTasks;
  private boolean _isPaused = false;

  /**
   * Lets cancel and cancelAll reach a started task's future; only started tasks get an entry,
   * removed again in onTaskComplete.
   */
  private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

  /**
   * Package private
   */
  TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxTasks)
  {
    // With a cap of 0, hasCapacityToRun would never be true and every task would wait in the queue
    // forever.
    if (maxTasks < 1)
    {
      throw new IllegalArgumentException("Must be able to run at least 1 task!");
    }
    _executor = executor;
    _queue = queue;
    _maxSimultaneousTasks = maxTasks;
  }

  public synchronized void schedule(Runnable runnable)
  {
    if (hasCapacityToRun() && !_isPaused)
    {
      // Map and running-set entries are added before execute, because an executor running the task
      // inline would fire onTaskComplete inside execute, which must find them to remove.
      ListenableFutureTask<Void> wrapper = wrap(runnable);
      _taskToWrapper.put(runnable, wrapper);

      //Add to runningTasks and pass to executor for execution of the runnable-to-wrap.
      _runningTasks.add(runnable);
      _executor.execute(wrapper);
    }
    else
    {
      // A full bounded BlockingQueue makes add throw IllegalStateException.
      _queue.add(runnable);
    }
  }

  /**
   * Starts queued tasks until the free slots are filled; further ones are pulled as each running
   * task completes.
   */
  public synchronized void resume()
  {
    if (_isPaused)
    {
      _isPaused = false;
      // Starts one queued task per pass; with a cap of 3, one running and five queued, two start
      // and three remain.
      while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty())
      {
        runNextTask();
      }
    }
  }

  public synchronized void pause()
  {
    _isPaused = true;
  }

  public synchronized boolean isPaused()
  {
    return _isPaused;
  }

  public synchronized void cancel(Runnable task)
  {
    ListenableFuture<Void> taskToCancel = _taskToWrapper.get(task);
    if (taskToCancel != null)
    {
      // A true flag interrupts a running task; the listener then frees its slot. A task still in
      // the queue has no wrapper and is not found here.
      taskToCancel.cancel(true);
    }
  }

  public synchronized void cancelAll()
  {
    _queue.clear();
    Iterator<Runnable> iterator = _runningTasks.iterator();
    while (iterator.hasNext())
    {
      ListenableFuture<Void> taskToCancel = _taskToWrapper.get(iterator.next());
      // Removing through the iterator before cancel matters: cancel runs the listener on this
      // thread, and its own remove then finds nothing, so the iteration stays valid; the cleared
      // queue leaves runNextTask nothing to start.
      iterator.remove();
      taskToCancel.cancel(true);
    }
  }

  synchronized Set<Runnable> getRunningTasks()
  {
    // A copy, so callers can iterate without holding the lock.
    return new LinkedHashSet<Runnable>(_runningTasks);
  }

  synchronized boolean hasCapacityToRun()
  {
    return _runningTasks.size() < _maxSimultaneousTasks;
  }

  private synchronized void onTaskComplete(Runnable task)
  {
    _taskToWrapper.remove(task);
    _runningTasks.remove(task);
    runNextTask();
  }

  private synchronized ListenableFutureTask<Void> wrap(final Runnable task)
  {
    // Void task, so the result is null.
    ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);

    //Completion bookkeeping runs on the thread that finishes (or cancels) the task.
    wrapper.addListener(new Runnable()
    {
      @Override
      public void run()
      {
        onTaskComplete(task);
      }
    }, MoreExecutors.directExecutor());
    return wrapper;
  }

  private synchronized void runNextTask()
  {
    if (!_isPaused)
    {
      Runnable next = _queue.poll();
      if (next != null)
      {
        // schedule re-checks capacity; without a free slot the polled task goes back to the tail
        // of the queue.
        schedule(next);
      }
    }
  }

}
