/*
 * Singleton Executor that hands every Runnable to one cached thread pool, which reuses idle
 * threads and makes new ones named BackgroundExecutor-Thread-N as needed.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor
{
  private Executor _instance;

  @Inject
  public BackgroundExecutor()
  {
    _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
  }

  @Override
  public void execute(Runnable runnable)
  {
    _instance.execute(runnable);
  }
}
