package com.adobe.symp15.library.operation;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.adobe.symp15.signal.collection.SignalingMap;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A OperationManager supports tracking operations.
 *
 */
@Singleton
public class OperationManager {
	/**
	 * One lock covers both the map and the swap of _uuidRequest during ID generation.
	 */
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = this._lock.readLock();
	private Lock _writeLock = this._lock.writeLock();

	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * One UUID is always computed ahead on the background executor, so registering does not wait
     * on UUID.randomUUID and its secure random source.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };
    BackgroundExecutor _executor;

	@Inject
	public OperationManager(BackgroundExecutor executor) {
	    this._executor = executor;
        this._uuidRequest = new FutureTask<String>(_uuidCallable);
        this._executor.execute(_uuidRequest);
	}

	/**
	 * Get a signaling map of (ID, Operation) pairs representing all currently running operations.
	 * @return the signaling hash map of operations keyed by ID.
	 */
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		// This returns the live map itself. The read lock covers only the reference read, not the
		// caller's later use.
		this._readLock.lock();

		try {
			return this._currentOperations;
		} finally {
			this._readLock.unlock();
		}
	}

	/**
	 * Register an operation with the manager, assigning it an ID if it has none.
	 * @param operation the operation to register.
	 */
	void registerOperation(Operation<?> operation) {
		this._writeLock.lock();

		try {
			String id = operation.getId();
			// If generation fails, the error is logged and the operation is still stored under its
			// unchanged ID.
			if (id == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					// Because our Callable doesn't throw exceptions, an execution exception should never occur.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}

			this._currentOperations.put(operation.getId(), operation);
		} finally {
			this._writeLock.unlock();
		}
	}

	/**
	 * Remove an operation from the manager.
	 * @param operation the operation to remove.
	 */
	void operationComplete(Operation<?> operation) {
		this._writeLock.lock();
		try {
			// Removal keys on the current ID, so an operation's ID must not change between
			// registration and completion.
			this._currentOperations.remove(operation.getId());
		} finally {
			this._writeLock.unlock();
		}
	}

    /**
     * Each call consumes the pending future and queues a fresh one, even when get throws. Callers
     * hold the write lock, which keeps the swap unraced. Results look like "Native-" followed by a
     * random UUID.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            // Immediately eagerly kick off next Callable regardless of whether there was an exception
            this._uuidRequest = new FutureTask<String>(_uuidCallable);
            this._executor.execute(_uuidRequest);
        }
    }
}
