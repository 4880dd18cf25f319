/*
 * Runs Runnables on one background thread owned by a bound Android Service, binding to it only
 * when the first task arrives. If the service is bound, execute hands the task straight to it.
 * Otherwise execute queues the task and starts a bind, and onServiceConnected drains that queue
 * back through execute. execute, connectToAndroidService and both connection callbacks lock the
 * executor, so _service, _connecting and the queue change together.
 */
package pl.welnelix.gdynia.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class AndroidServiceExecutor implements Executor {

	public static final class AndroidService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return _binder;
		}

		public void execute(Runnable runnable) {
			_executor.execute(runnable);
		}

		public class Binder extends android.os.Binder {
			AndroidService getService() {
				return AndroidService.this;
			}
		}

		private Binder _binder = new Binder();
		/**
		 * Being single-threaded, the executor runs tasks one at a time in the order they were
		 * submitted.
		 */
		private Executor _executor = Executors.newSingleThreadExecutor();

	}

	public AndroidServiceExecutor(Context context) {
		_context = context;
		_runningTasks = Collections.synchronizedSet(new HashSet<Runnable>());
		_queue = new LinkedBlockingQueue<Runnable>();
		_serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				synchronized (AndroidServiceExecutor.this) {
					_service = ((AndroidService.Binder) binder).getService();
					_connecting = false;
					// _service is already set, so each execute call here goes straight to the
					// service, in the order the tasks were queued.
					for (Runnable runnable; (runnable = _queue.poll()) != null;) {
						execute(runnable);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				synchronized (AndroidServiceExecutor.this) {
					// _connecting stays false after a connect, so the next execute queues its task
					// and binds again.
					_service = null;
				}
			}
		};
	}

	@Override
	public synchronized void execute(Runnable runnable) {
		if (_service != null) {
			_runningTasks.add(runnable);
			_service.execute(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} finally {
						// The finally block removes the task from the running set even when the
						// task throws.
						_runningTasks.remove(runnable);
					}
				}
			});
		} else {
			// While a bind is pending, new tasks only join the queue. _connecting stops a second
			// bindService call.
			_queue.add(runnable);
			if (!_connecting) {
				connectToAndroidService();
			}
		}
	}

	private synchronized void connectToAndroidService() {
		if (_service == null) {
			// If binding fails, the exception propagates out of execute, and the task already
			// added to the queue stays there.
			if (!_context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE)) {
				throw new IllegalStateException("Unable to bind to background service!");
			}
			_connecting = true;
		}
	}

	private Context _context;
	private Set<Runnable> _runningTasks;
	private BlockingQueue<Runnable> _queue;
	private AndroidService _service;
	private ServiceConnection _serviceConnection;
	private boolean _connecting;
}
