package com.adobe.symp15.library.operation;

import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.exceptions.OperationException;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.persistence.PostConstruct;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ModificationKey;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Runnable unit of work run through a state machine (INITIALIZED, ACTIVE, PAUSED, SUSPENDED,
 * CANCELLED, COMPLETED, FAILED); state and flags are persisted with ORMLite.
 */
public class Operation<T extends Object> implements PostConstruct, Runnable
{
    /**
     * Exception container to alert a suspension of an operation.
     */
    public static class SuspensionException extends CancellationException
    {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Exception container to alert a run being paused.
     */
    public static class PausedException extends CancellationException
    {
        private static final long serialVersionUID = 1L;
    }
    /**
     * Exception container to represent an attempt to execute an Operation more than once.
     */
    public static class DoubleStartException extends Exception
    {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(final String msg)
        {
            super(msg);
        }
    }
    
    /**
     * Tries each persisted operation table for the owner type in turn; returns null for an unknown
     * id or an unsupported owner type.
     */
    public static Operation<?> getOperationById(final OperationOwner owner, final String id) throws SQLException
    {
        if (owner instanceof Folio)
        {
            Operation<?> operation = FolioDownload.getDao().queryForId(id);
            if (operation != null) return operation; 
            operation = FolioUpdate.getDao().queryForId(id);
            if (operation != null) return operation; 
            operation = FolioArchive.getDao().queryForId(id);
            if (operation != null) return operation;
            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
        }
        else if (owner instanceof Section)
        {
            Operation<?> operation = SectionDownload.getDao().queryForId(id);
            if (operation != null) return operation; 
            operation = SectionUpdate.getDao().queryForId(id);
            if (operation != null) return operation;
            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
        }
        return null;
    }
    
    // SERVICES
    @Inject
    OperationManager _operationManager;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BackgroundExecutor _executor;
    
    // SIGNALS
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    
    // COMPLETION LATCH
    private CountDownLatch _latch = new CountDownLatch(1);
    
    protected OperationOwner _owner;
    protected AtomicBoolean _started = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;
    
    @DatabaseField(columnName="id", id=true)
    private String _id = null;
    private Object _stateLock = new Object();
    @DatabaseField(columnName="state")
    private OperationState _state = OperationState.INITIALIZED;
    private Throwable _throwable = null;
    protected T _progress = null;
    @DatabaseField(columnName="isCancelable")
    protected boolean _isCancelable = false;
    @DatabaseField(columnName="isPausable")
    protected boolean _isPausable = false;
    @DatabaseField(columnName="isDeterminate")
    protected boolean _isDeterminate = false;
    @DatabaseField(columnName="isFailureTerminal")
    protected boolean _isFailureTerminal = true;
    @DatabaseField(columnName="isStateChanging")
    private boolean _isStateChanging;
    
    protected ModificationKey _key = null;
    
    // LOCKS
    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();
    
    public Operation()
    {
    }
    
    /**
     * @param isStateChanging true if the Operation represents a reversible mutation
     * to the state of a Folio.
     */
    protected Operation(final boolean isStateChanging)
    {
        _isStateChanging = isStateChanging;
    }
    
    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        // An operation loaded as ACTIVE had no thread behind it, so it comes back as PAUSED until
        // resumed.
        if (isActive())
        {
            _state = OperationState.PAUSED;
        }
        // The signals stay null until this runs, which is why setState and updateProgress check
        // for null.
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
    
    public void setOwner(final OperationOwner owner)
    {
        if (owner != null)
        {
            _owner = owner;
            _owner.registerOperation(this);
        }
    }
    
    public void start(final Executor executor) throws DoubleStartException
    {
        // getAndSet makes sure only one caller can start the operation, even when two race.
        if (_started.getAndSet(true))
        {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        executor.execute(this);
    }

    @Override
    public void run()
    {
        Thread thread = Thread.currentThread();
        String oldThreadName = thread.getName();
        thread.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
        
        // Also set when run is called directly rather than through start, so triggerCompletion
        // fires the work-done path.
        _started.set(true);
        
        try
        {
            // Any state other than INITIALIZED, such as a pause or cancel that came in before run,
            // is handled before doing any work.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
            {
                checkForInterruption();
            }
            
            doWork();
            
            // This may block on part of the state machine.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
            {
                // A pause during doWork blocks here until resumed, after which the state is ACTIVE
                // again and the second CAS can succeed.
                checkForInterruption();
                // Stubborn back/forth CAS call.  This is a bit of a hack.
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        }
        catch (SuspensionException suspensionException)
        {
            // Must be caught before CancellationException, since SuspensionException is a subclass
            // of it.
            setState(OperationState.SUSPENDED);
        }
        catch (CancellationException cancellationException)
        {
            setState(OperationState.CANCELLED);
        }
        catch (Throwable t)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, t);
            synchronized (_throwableLock)
            {
                _throwable = t;
            }
            setState(OperationState.FAILED);
            
            // Non-terminal failures keep their resources so that resume can restart the work.
            if (isFailureTerminal())
            {
                cleanUp(); // this should be immediately overridden if you have additional cleanup to do.
            }
        }
            
        try
        {
            // Always reached, whatever the outcome, so that waiters and the owner get notified.
            triggerCompletion(false);
        }
        catch (OperationException e)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
        thread.setName(oldThreadName);
    }
    
    /**
     * triggers completion on the owning state machine
     * @param force - if true, the owner and manager are notified of completion regardless of
     * the state of this Operation.
     * @throws OperationException
     */
    protected void triggerCompletion(final boolean force) throws OperationException
    {
        // Clearing _started here lets resume tell that the run has ended and start it again.
        if (_started.getAndSet(false))
        {
            if (_latch.getCount() == 0) 
            {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
            }
            _latch.countDown();
            _workDoneSignal.dispatch(this);
        }
        
        // If forced, if the Operation did not fail, or if failures are terminal, notify the owner
        // and manager that the Operation has completed.
        if (force || getState() != OperationState.FAILED || this.isFailureTerminal())
        {
            // Throws NullPointerException if setOwner was never called with a non-null owner.
            _owner.operationComplete(this);
            _operationManager.operationComplete(this);
            _removedSignal.dispatch(this);
        }
    }

    protected void doWork() throws Throwable
    {
    }
    
    
    /**
     * 
     * @param pausedAsException If true, paused state will throw new PausedException.
     * If false, waitForResume will be called.
     * @throws InterruptedException
     */
    protected synchronized void checkForInterruption(final boolean pausedAsException) throws InterruptedException
    {
        if (wasInterrupted())
        {
            if (this.isPaused())
            {
                try
                {
                    if (pausedAsException)
                    {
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
                    else if (isSuspended())
                    {
                        throw new SuspensionException();
                    }
                    throw e;
                }
            }
            else if (isCancelled())
            {
                cleanUp();
                throw new CancellationException();
            }
            else
            {
                throw new SuspensionException();
            }
        }
    }
    
    protected void checkForInterruption() throws InterruptedException
    {
        checkForInterruption(false);
    }
    
    /**
     * Returns true if the Operation is paused, cancelled or suspended.
     */
    protected boolean wasInterrupted()
    {
        synchronized (_stateLock)
        {
            return _state == OperationState.PAUSED ||
                    _state == OperationState.CANCELLED ||
                    _state == OperationState.SUSPENDED;
        }
    }
    
    /**
     * waits for resume State to change. Returns
     * as soon as state is no longer PAUSED. Operation does nothing if state is not
     * PAUSED.
     * @throws InterruptedException if the Operation was cancelled or suspended while waiting.
     */
    protected void waitForResume() throws InterruptedException
    {
        while (getState() == OperationState.PAUSED)
        {
            // Woken by notifyAll from resume, cancel or suspend; the loop checks the state again
            // after each wake-up.
            this.wait();
            synchronized (_stateLock)
            {
                if (_state == OperationState.CANCELLED ||
                        _state == OperationState.SUSPENDED)
                {
                    throw new InterruptedException("Operation was halted via cancel or suspend");
                }
            }
        }
    }
    
    protected void updateProgress(final T progress)
    {
        synchronized (_progressLock)
        {
            setProgress(progress);
            if (_progressSignal != null)
            {
                _progressSignal.dispatch(this);
            }
        }
    }
    
    protected void setProgress(final T progress)
    {
        synchronized (_progressLock)
        {
            _progress = progress;
        }
    }
    
    /**
     * Called when the Operation is cancelled or fails terminally.
     */
    protected void cleanUp()
    {
        // to be overridden by subclasses.
    }
    
    /**
     * Atomic test-and-set under _stateLock; equals on the current state means a null compare
     * throws a NullPointerException.
     */
    public boolean compareAndSetState(final OperationState compare, final OperationState update)
    {
        boolean result = false;
        synchronized (_stateLock)
        {
            if (_state.equals(compare))
            {
                setState(update);
                result = true;
            }
        }
        return result;
    }
    
    
    //
    // Concrete implementations of basic control methods
    //
    
    public boolean pause()
    {
        boolean result = true;
        synchronized (_stateLock)
        {
            if (_state.equals(OperationState.PAUSED))
            {
                return result;
            }
            // Only ACTIVE or INITIALIZED operations can be paused; an already paused one counts as
            // success.
            if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
            {
                setState(OperationState.PAUSED);
            }
            else
            {
                result = false;
            }
        }
        
        return result;
    }

    public boolean resume()
    {
        boolean result = true;
        // Holds this monitor before _stateLock so notifyAll reaches a thread waiting in
        // waitForResume.
        synchronized (this)
        {
            synchronized (_stateLock)
            {
                if (_state.equals(OperationState.PAUSED))
                {
                    setState(OperationState.ACTIVE);
                    this.notifyAll(); // wake all and check for state changes.
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }
        
        // If the operation has already had its death throes, restart it.
        OperationState currentState = getState();
        if (!_started.get() && currentState != OperationState.COMPLETED && currentState != OperationState.CANCELLED)
        {
            try
            {
                setState(OperationState.ACTIVE);
                _throwable = null;
                // A new latch is needed because the old one was already counted down by the
                // previous run.
                _latch = new CountDownLatch(1);
                start(_executor);                
                result = true;
            }
            catch (DoubleStartException dse)
            {
                DpsLog.w(DpsLogCategory.OPERATIONS, dse, "Tried to start this operation [%s], but it was already started.", this);
            }
        }
        
        return result;
    }

    public boolean cancel()
    {
        boolean result = true;
        if (_isCancelable)
        {
            boolean wasFailed;
            boolean wasCancelled;
            
            synchronized (_stateLock)
            {
                wasFailed = _state == OperationState.FAILED; // ugly, but acquires the state of the Operation.
                wasCancelled = _state == OperationState.CANCELLED;
                // Set under the lock so that both flags above and the new state come from the same
                // snapshot.
                this.setState(OperationState.CANCELLED);   //This will gracefully end the thread throwing the CancellationException.
            }
            
            // If the _started thread is still running.
            // Will throw CancellationException at next checkForInterruption call.
            if ((_started.get() && !wasFailed) || wasCancelled)
            {   
                synchronized (this)
                {
                    this.notifyAll(); // Wake up if sleeping so that it will encounter the CancellationException flag.
                }
            }
            else
            {
                cleanUp();
                try
                {
                    triggerCompletion(true); // Manually invoked triggerCompletion.  Will notify that cancellation has completed.
                }
                catch (OperationException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        }
        else
        {
            result = false;
        }
        
        return result;
    }

    public boolean suspend()
    {
        // Set without checking the current state, so even a finished operation becomes SUSPENDED.
        this.setState(OperationState.SUSPENDED);
        
        synchronized (this)
        {
            this.notifyAll(); // Wake up if sleeping so that it will encounter the CancellationException flag.
        }

        // A running thread triggers completion itself when it meets the suspension.
        if (_started.get())
        {
            return true;
        }

        // Completion runs on the executor, not on the calling thread.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    triggerCompletion(true); // After suspension, manually invoke completion.
                }
                catch (OperationException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        });
        return true;
    }

    
    //
    // Getters, setters
    //
    public String getId()
    {
        synchronized (_idLock)
        {
            return _id;
        }
    }
    
    public void setId(final String id)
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
     * Set the state and dispatch the signal.  There should
     * ONLY be one place, or thread, that is responsible for the
     * handling the completion aspect of an operation.  Otherwise,
     * we could run into synchronization issues.
     * @param state the new state
     * @return old state
     */
    protected OperationState setState(final OperationState state)
    {
        // The signal is dispatched while the lock is held, so listeners must not block on another
        // thread that needs this lock.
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
    
    
    //
    // State methods
    //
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
    
    /**
     * Check to see if the operation has reached COMPLETED or any state
     * ordered after it.
     */
    public boolean isDone()
    {
        // Depends on the order of the OperationState constants: COMPLETED and every state declared
        // after it count as done.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }
    
    //
    // Property getters
    //
    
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
    
    /**
     * @return true if failure is a terminating aspect of this operation.
     */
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
    
    //
    // Signal getters
    //
    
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
    
    //
    // Concurrency funcs
    //
    
    /**
     * Provide a ModificationKey for this Operation to be executed on.
     */
    public void provideKey(final ModificationKey key)
    {
        _key = key;
    }
}
