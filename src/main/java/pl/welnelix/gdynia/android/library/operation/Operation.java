/*
 * Runs one unit of background work with a tracked lifecycle that other threads can pause, resume,
 * cancel or suspend. postConstruct() must run before start(): it creates the work-done, removed,
 * progress and state-change signals and registers with the operation manager. start() hands the
 * object to an executor. run() moves the state from INITIALIZED to ACTIVE, calls the subclass's
 * doWork(), and maps its outcome to COMPLETED, SUSPENDED, CANCELLED or FAILED; triggerCompletion()
 * then notifies the owner and manager. State changes go through _stateLock, while pausing waits on
 * the object's own monitor, which resume(), cancel() and suspend() notify.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.exceptions.OperationException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.persistence.PostConstruct;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ModificationKey;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public class Operation<T> implements PostConstruct, Runnable
{
	@Inject
	OperationManager                       _operationManager;
	@Inject
	SignalFactory                          _signalFactory;
	@Inject
	BackgroundExecutor                     _executor;
	protected OperationOwner               _owner;
	/**
	 * Counted down once per run in triggerCompletion(); resume() replaces it before a restart.
	 */
	private CountDownLatch                 _latch                = new CountDownLatch(
																		1);
	/**
	 * Set by start() and run() and cleared by triggerCompletion(); resume() and suspend() read it
	 * to tell whether a worker is handling this run.
	 */
	protected AtomicBoolean                _started              = new AtomicBoolean(
																		false);
	private boolean                        _hasPostConstructed   = false;
	
	@DatabaseField(columnName = "id", id = true)
	private String                         _id                   = null;
	
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	
	private Object                         _stateLock            = new Object();
	@DatabaseField(columnName = "state")
	private OperationState                 _state                = OperationState.INITIALIZED;
	private Throwable                      _throwable            = null;
	
	protected T                            _progress             = null;
	@DatabaseField(columnName = "isCancelable")
	protected boolean                      _isCancelable         = false;
	@DatabaseField(columnName = "isPausable")
	protected boolean                      _isPausable           = false;
	@DatabaseField(columnName = "isDeterminate")
	protected boolean                      _isDeterminate        = false;
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean                      _isFailureTerminal    = true;
	
	protected ModificationKey              _key                  = null;
	
	protected final Object                 _idLock               = new Object();
	protected final Object                 _throwableLock        = new Object();
	protected final Object                 _progressLock         = new Object();
	protected final Object                 _isFailureTerminalLock = new Object();
	
	@DatabaseField(columnName = "isStateChanging")
	private boolean                        _isStateChanging;
	
	/**
	 * Looks the id up in each DAO for the owner's kind in turn and returns the first hit; for a
	 * Folio that means download, then update, then archive. It logs and returns null when none
	 * matches, and returns null without any lookup for any other owner type.
	 */
	public static Operation<?> getOperationById(OperationOwner owner,
			String operationId) throws SQLException
	{
		if (owner instanceof Folio)
		{	
			Operation<?> op = FolioDownload.getDao().queryForId(operationId);
			if (op != null)
			{
				return op;
			}
			op = FolioUpdate.getDao().queryForId(operationId);
			if (op != null)
			{
				return op;
			}
			op = FolioArchive.getDao().queryForId(operationId);
			if (op != null)
			{
				return op;
			}
			DpsLog.w(DpsLogCategory.DATABASE,
					"Unable to load Operation associated with Folio [%s]",
					operationId);
		}
		else if (owner instanceof Section)
		{
			Operation<?> op = SectionDownload.getDao().queryForId(operationId);
			if (op != null)
			{
				return op;
			}
			op = SectionUpdate.getDao().queryForId(operationId);
			if (op != null)
			{
				return op;
			}
			DpsLog.w(DpsLogCategory.DATABASE,
					"Unable to load Operation associated with Section [%s]",
					operationId);
		}
		return null;
	}
	
	public Operation()
	{
		
	}
	
	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}
	
	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		// An operation that is ACTIVE before it has been started is set to PAUSED, so a later
		// resume() restarts it rather than leaving it looking active.
		if (isActive())
		{
			_state = OperationState.PAUSED;
		}
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		_operationManager.registerOperation(this);
	}
	
	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}
	
	public void setOwner(OperationOwner owner)
	{
		if (owner != null)
		{
			_owner = owner;
			_owner.registerOperation(this);
		}
	}
	
	public void start(Executor executor) throws DoubleStartException
	{
		// getAndSet makes the check and the flag update one atomic step, so two racing callers
		// cannot both start it.
		if (_started.getAndSet(true))
		{
			throw new DoubleStartException(
					"An Operation can't be started more than once");
		}
		executor.execute(this);
	}
	
	@Override
	public void run()
	{
		Thread t = Thread.currentThread();
		String workerInfo = t.getName();
		// The worker thread is renamed after this operation for the duration of the run and gets
		// its old name back at the end.
		t.setName(this.getClass().getSimpleName() + "@"
				+ Integer.toHexString(this.hashCode()));
		_started.set(true);
		
		try
		{
			
			// The change fails when the state was set beforehand: after resume() it is already
			// ACTIVE and the check passes straight through, while PAUSED blocks until resume and
			// CANCELLED or SUSPENDED throws.
			if (!compareAndSetState(OperationState.INITIALIZED,
					OperationState.ACTIVE))
			{
				checkForInterruption();
			}
			doWork();
			// If a pause arrived during doWork(), the check blocks until resume and the second
			// attempt then completes; a cancel or suspend throws instead.
			if (!compareAndSetState(OperationState.ACTIVE,
					OperationState.COMPLETED))
			{
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE,
						OperationState.COMPLETED);
			}
		}
		catch (SuspensionException e)
		{
			// SuspensionException must be caught before CancellationException, which it extends,
			// or suspends would be recorded as cancels.
			setState(OperationState.SUSPENDED);
		}
		catch (CancellationException e)
		{
			setState(OperationState.CANCELLED);
		}
		catch (Throwable e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock)
			{
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// A non-terminal failure skips cleanUp() and, in triggerCompletion(), stays registered
			// with its owner and manager.
			if (isFailureTerminal())
			{
				cleanUp();
			}
		}
		
		try
		{
			triggerCompletion(false);
		}
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		t.setName(workerInfo);
	}
	
	protected void triggerCompletion(boolean isForcedUpdate)
			throws OperationException
	{
		// Only the call that clears _started counts the latch down and fires the work-done signal;
		// a forced call while no run is in progress skips this part.
		if (_started.getAndSet(false))
		{
			if (_latch.getCount() == 0)
			{
				throw new OperationException(
						ViewerExceptionCode.DOUBLE_COMPLETION,
						"triggerCompletion has already been called!");
			}
			_latch.countDown();
			
			_workDoneSignal.dispatch(this);
		}
		// Example: a non-terminal failure from run() passes false and is FAILED, so the owner,
		// manager and removed listeners are not told; cancel() and suspend() pass true and always
		// get past this check.
		if (isForcedUpdate || getState() != OperationState.FAILED
				|| isFailureTerminal())
		{
			_owner.operationComplete(Operation.this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}
	
	protected void doWork() throws Throwable
	{
	}
	
	/**
	 * Being synchronized, it holds this object's monitor, which waitForResume() needs for its
	 * wait() call.
	 */
	protected synchronized void checkForInterruption(boolean throwIfPaused)
			throws InterruptedException
	{
		if (wasInterrupted())
		{
			// Cancelled or suspended: stop the work right away
			if (!isPaused())
			{
				if (isCancelled())
				{
					cleanUp();
					throw new CancellationException();
				}
				throw new SuspensionException();
			}
			// Paused: either report it or block until resumed
			try
			{
				if (throwIfPaused)
				{
					// PausedException is a CancellationException, so if it escapes doWork(), run()
					// records the operation as CANCELLED.
					throw new PausedException();
				}
				waitForResume();
			}
			catch (InterruptedException e)
			{
				if (isCancelled())
				{
					cleanUp();
					throw new CancellationException();
				}
				if (isSuspended())
				{
					throw new SuspensionException();
				}
				throw e;
			}
		}
	}
	
	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}
	
	protected boolean wasInterrupted()
	{
		synchronized (_stateLock)
		{
			return _state == OperationState.PAUSED
					|| _state == OperationState.CANCELLED
					|| _state == OperationState.SUSPENDED;
		}
	}
	
	/**
	 * wait() releases the monitor held by checkForInterruption(); the loop guards against wakeups
	 * that leave the state PAUSED.
	 */
	protected void waitForResume() throws InterruptedException
	{
		OperationState currentState;
		while (getState() == OperationState.PAUSED)
		{
			// Woken by resume, cancel or suspend; the latter two halt the work
			wait();
			
			currentState = getState();
			if (currentState == OperationState.CANCELLED
					|| currentState == OperationState.SUSPENDED)
			{
				throw new InterruptedException(
						"Operation was halted via cancel or suspend");
			}
		}
	}
	
	protected void updateProgress(T currentProgress)
	{
		synchronized (_progressLock)
		{
			setProgress(currentProgress);
			
			// Progress reported before postConstruct() is stored but not signalled.
			if (_progressSignal != null)
			{
				_progressSignal.dispatch(this);
			}
		}
	}
	
	protected void setProgress(T currentProgress)
	{
		synchronized (_progressLock)
		{
			_progress = currentProgress;
		}
	}
	
	protected void cleanUp()
	{
	}
	
	public boolean compareAndSetState(OperationState oldState,
			OperationState newState)
	{
		synchronized (_stateLock)
		{
			// Compare and set happen under one lock, so no other state change can slip between
			// them.
			if (_state.equals(oldState))
			{
				setState(newState);
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * Returns true when already paused; otherwise only a pausable operation that is ACTIVE or
	 * INITIALIZED becomes PAUSED, and any other case returns false.
	 */
	public boolean pause()
	{
		synchronized (_stateLock)
		{
			if (!_state.equals(OperationState.PAUSED))
			{
				if (_isPausable
						&& (_state.equals(OperationState.ACTIVE) || _state
								.equals(OperationState.INITIALIZED)))
				{
					setState(OperationState.PAUSED);
				}
				else
				{
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean resume()
	{
		boolean wasPaused = false;
		// The object's monitor is taken before _stateLock so notifyAll() can wake a worker blocked
		// in waitForResume(), which waits on that monitor.
		synchronized (this)
		{
			synchronized (_stateLock)
			{
				if (_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					wasPaused = true;
					notifyAll();
				}
			}
		}
		
		// With no worker running, as for a stored operation that postConstruct() moved to PAUSED,
		// the operation is reset and started again on the injected executor with a fresh latch.
		if (!_started.get())
		{
			try
			{
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);
				wasPaused = true;
			}
			catch (DoubleStartException e)
			{
				DpsLog.w(
						DpsLogCategory.OPERATIONS,
						e,
						"Tried to start this operation [%s], but it was already started.",
						this);
			}
		}
		return wasPaused;
	}
	
	public boolean cancel()
	{
		boolean wasCancelled = false;
		if (_isCancelable)
		{
			boolean wasFailed = false;
			synchronized (_stateLock)
			{
				wasFailed = _state == OperationState.FAILED;
				wasCancelled = _state == OperationState.CANCELLED;
				setState(OperationState.CANCELLED);
			}
			// A running operation that has not failed, or one already cancelled, is only woken, so
			// no second completion happens here; an idle or failed one is cleaned up and completed
			// on the caller's thread.
			if ((_started.get() && !wasFailed) || wasCancelled)
			{
				synchronized (this)
				{
					notifyAll();
				}
			}
			else
			{
				cleanUp();
				try
				{
					triggerCompletion(true);
					
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
			// Returns true for any cancelable operation, even one that was already cancelled.
			return true;
		}
		return false;
	}
	
	public boolean suspend()
	{
		// Unlike pause() and cancel(), this has no capability check and always succeeds.
		setState(OperationState.SUSPENDED);
		
		synchronized (this)
		{
			notifyAll();
		}
		// A running operation completes itself on its worker thread; otherwise completion is
		// forced on the executor so removal signals fire off the caller's thread.
		if (!_started.get())
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						
						triggerCompletion(true);
					}
					catch (OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
		return true;
	}
	
	public String getId()
	{
		synchronized (_idLock)
		{
			return _id;
		}
	}
	
	public void setId(String id)
	{
		synchronized (_idLock)
		{
			_id = id;
		}
	}
	
	public OperationOwner getOwner()
	{
		return _owner;
	}
	
	public OperationState getState()
	{
		synchronized (_stateLock)
		{
			return _state;
		}
	}
	
	/**
	 * Returns the previous state; the state-change signal fires only on a real change, and only
	 * after postConstruct() has created it.
	 */
	protected OperationState setState(OperationState state)
	{
		synchronized (_stateLock)
		{
			OperationState oldState = _state;
			if (!_state.equals(state))
			{
				_state = state;
				if (_stateChangeSignal != null)
				{
					_stateChangeSignal.dispatch(this);
				}
			}
			
			return oldState;
		}
		
	}
	
	public boolean isActive()
	{
		return getState() == OperationState.ACTIVE;
	}
	
	public boolean isCancelled()
	{
		return getState() == OperationState.CANCELLED;
	}
	
	public boolean isPaused()
	{
		return getState() == OperationState.PAUSED;
	}
	
	public boolean isSuspended()
	{
		return getState() == OperationState.SUSPENDED;
	}
	
	public boolean isDone()
	{
		// Relies on OperationState's declaration order: COMPLETED and every constant declared
		// after it count as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}
	
	public boolean isCancelable()
	{
		return _isCancelable;
	}
	
	public boolean isPausable()
	{
		return _isPausable;
	}
	
	public boolean isDeterminate()
	{
		return _isDeterminate;
	}
	
	public boolean isFailureTerminal()
	{
		synchronized (_isFailureTerminalLock)
		{
			return _isFailureTerminal;
		}
	}
	
	public T getProgress()
	{
		synchronized (_progressLock)
		{
			return _progress;
		}
	}
	
	public Throwable getThrowable()
	{
		synchronized (_throwableLock)
		{
			return _throwable;
		}
	}
	
	public boolean isStateChanging()
	{
		return _isStateChanging;
	}
	
	/**
	 * Thrown from checkForInterruption() when the operation was suspended; run() maps it to
	 * SUSPENDED.
	 */
	public static class SuspensionException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Thrown by checkForInterruption(true) instead of blocking while paused.
	 */
	public static class PausedException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}
	
	public static class DoubleStartException extends Exception
	{
		private static final long serialVersionUID = 8758051277016709586L;
		
		public DoubleStartException(String message)
		{
			super(message);
		}
	}
	
	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}
	
	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}
	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}
	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}
	public void provideKey(ModificationKey modificationKey)
	{
		_key = modificationKey;
	}
	
}
