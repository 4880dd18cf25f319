/*
 * Thread helpers: a static factory producing numbered, named threads, and methods that run or post
 * Runnables to the Android main thread through one Handler bound to the main Looper, so calls work
 * from any thread.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils
{
  public static ThreadFactory getNamedThreadFactory(String name)
  {
    final String threadName = name;
    return new ThreadFactory()
    {
      // Counter per factory, so threads come out as name-Thread-0, name-Thread-1 and so on.
      private int count = 0;

      @Override
      public Thread newThread(Runnable runnable)
      {
        Thread t = Executors.defaultThreadFactory().newThread(runnable);
        t.setName(threadName + "-Thread-" + count++);
        return t;
      }
    };
  }

  private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

  @Inject
  public ThreadUtils() {}

  public boolean isMainThread()
  {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public void runOnUiThread(Runnable runnable)
  {
    // On the main thread the runnable runs at once; elsewhere it is queued and runs later.
    if (Looper.getMainLooper() == Looper.myLooper())
    {
      runnable.run();
    }
    else
    {
      _uiHandler.post(runnable);
    }
  }

  public void postOnUiThread(Runnable runnable, long delay, boolean removeExisting)
  {
    if (removeExisting)
    {
      // Removes pending posts of this same Runnable instance so only the new one stays queued.
      _uiHandler.removeCallbacks(runnable);
    }

    // A delay of zero or less posts without delay.
    if (delay > 0)
    {
      _uiHandler.postDelayed(runnable, delay);
    }
    else
    {
      _uiHandler.post(runnable);
    }
  }

  public void post(View view, Runnable runnable)
  {
    view.post(runnable);
  }

  public void removeUiThreadRunnable(Runnable runnable)
  {
    _uiHandler.removeCallbacks(runnable);
  }

}
