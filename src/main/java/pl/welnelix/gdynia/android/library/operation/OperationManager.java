/*
 * Keeps the table of running operations keyed by id. registerOperation adds to it and
 * operationComplete removes from it, both under the write lock. Ids are random UUIDs with a
 * "Native-" prefix. Each one is computed ahead of time on the background executor, so a
 * registration usually finds the next id ready instead of waiting for it.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

@Singleton
public class OperationManager  {

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    BackgroundExecutor _executor;
    /**
     * Pending computation of the id for the next operation that arrives without one.
     * generateOperationId replaces it after each use.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String>     _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            // The result is "Native-" followed by the 36-character string form of a random UUID.
            return "Native-"+UUID.randomUUID();
        }
    };

    @Inject
    public OperationManager(BackgroundExecutor a_executor) {
        _executor = a_executor;

        // The first id starts computing here, so it is usually ready by the first registration.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            // The read lock covers only reading the field. The caller gets the live map itself,
            // not a copy, and uses it after the lock is released.
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    void registerOperation(Operation<?> a_operation) {
        _writeLock.lock();
        try {
            // Only operations without an id get a generated one; an id set earlier, for example
            // through an OperationFactory overload, is kept.
            if (a_operation.getId() == null) {
                try {
                    String id = generateOperationId();
                    a_operation.setId(id);
                } catch (InterruptedException e) {
                    // If generation fails, the error is logged and the operation is still stored
                    // under whatever getId() returns afterwards.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
            _currentOperations.put(a_operation.getId(), a_operation);
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> a_operation) {
        _writeLock.lock();
        try {
            _currentOperations.remove(a_operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    // Takes the pre-generated id and starts generating the next one in the background.
    private String generateOperationId() throws InterruptedException, ExecutionException {
        // get blocks until the background task finishes. This method is called only from
        // registerOperation under the write lock, so no two callers swap _uuidRequest at once.
        try {
            return _uuidRequest.get();
        } finally {
            // The finally block replaces the request even when get throws, so one failed
            // computation does not stop later ids.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

}
