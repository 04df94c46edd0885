/*
 * Runs overlay action runnables on the given executor with at most a fixed number in flight, and
 * queues the rest in arrival order. Each started runnable is wrapped in a Guava
 * ListenableFutureTask whose completion listener frees its slot and starts the next queued entry,
 * so capacity is handed on as tasks finish or are cancelled. Running runnables are tracked in
 * _runningTasks and mapped to their wrappers. Those two structures and the queue are changed only
 * under this object's lock. Cancelling by overlay id, by id and event type, or all at once drops
 * matching queued entries and cancels matching running futures with interruption.
 */
package com.adobe.symp15.content.overlays.binding;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler
{
    /**
     * Pairs the future that actually runs on the executor with the overlay id and event type used
     * to match it for cancellation.
     */
    private static final class Wrapper
    {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, final String id, final OnEventOverlayBinding.Type event)
        {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel()
        {
            // Passing true interrupts the executing thread, which is what ends sleeps and latch
            // waits in the action tasks with a CancellationException; the future's completion
            // listener then fires and releases the slot.
            task.cancel(true);
        }
    }

    /**
     * Holds what schedule needs to start a runnable later, once a slot is free.
     */
    private static final class QueuedRunnable
    {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event)
        {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * Unbounded FIFO queue, so offer fails only once it holds Integer.MAX_VALUE entries.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;

    /** Maps a running runnable to its wrapper. */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, OverlayActionTaskScheduler.Wrapper>();

    /**
     * With maxSimultaneousTasks 2, a third schedule call made while two tasks are still running
     * goes to the queue.
     */
    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
    {
        if (maxSimultaneousTasks < 1)
        {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Starts the runnable at once when a slot is free and otherwise queues it. The runnable
     * instance itself is the key in both tracking structures.
     */
    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type type)
    {
        if (hasCapacityToRun() && !_isPaused)
        {
            Wrapper wrapped = wrap(runnable, id, type);
            // Registration comes before execute because an executor that runs the task inline
            // fires the completion listener, which removes these entries, before execute returns.
            _runnableToWrapper.put(runnable, wrapped);
            _runningTasks.add(runnable);
            _executor.execute(wrapped.task);
        }
        else
        {
            if (!_queue.offer(new QueuedRunnable(runnable, id, type)))
            {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }

    /**
     * Queued entries are purged first so that the runNextTask triggered by each cancellation
     * cannot start a task with the same id. Ids are compared with equals on the stored id, so ids
     * given to schedule are expected to be non-null.
     */
    public synchronized void cancelTasksById(String id)
    {
        // We can simply remove any tasks that match in the queue.
        Iterator<QueuedRunnable> queuedItr = _queue.iterator();
        while (queuedItr.hasNext())
        {
            QueuedRunnable queued = queuedItr.next();

            if (queued.id.equals(id))
            {
                queuedItr.remove();
            }
        }

        // We must cancel any running tasks that have a matching ID.
        Iterator<Runnable> runningItr = new ArrayList<Runnable>(_runningTasks).iterator();
        while (runningItr.hasNext())
        {
            Runnable runningTask = runningItr.next();
            Wrapper wrapper = _runnableToWrapper.get(runningTask);
            if (wrapper != null && wrapper.id.equals(id))
            {
                _runnableToWrapper.remove(runningTask);
                _runningTasks.remove(runningTask);
                wrapper.cancel();
            }
        }
    }

    /**
     * Same as cancelTasksById, but an entry must also carry the same event type, compared by
     * reference; tasks for other events of the same overlay keep running.
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type type)
    {
        // We can simply remove any tasks that match in the queue.
        Iterator<QueuedRunnable> queuedItr = _queue.iterator();
        while (queuedItr.hasNext())
        {
            QueuedRunnable queued = queuedItr.next();

            if (queued.id.equals(id) && queued.event == type)
            {
                queuedItr.remove();
            }
        }

        // We must cancel any running tasks that have a matching ID and event type.
        Iterator<Runnable> runningItr = new ArrayList<Runnable>(_runningTasks).iterator();
        while (runningItr.hasNext())
        {
            Runnable runningTask = runningItr.next();
            Wrapper wrapper = _runnableToWrapper.get(runningTask);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == type)
            {
                _runnableToWrapper.remove(runningTask);
                _runningTasks.remove(runningTask);
                wrapper.cancel();
            }
        }
    }

    /**
     * Clearing the queue first leaves runNextTask nothing to start when the cancelled futures fire
     * their listeners.
     */
    public synchronized void cancelAll()
    {
        _queue.clear();

        Iterator<Runnable> itr = _runningTasks.iterator();
        while (itr.hasNext())
        {
            Runnable task = itr.next();
            Wrapper wrapper = _runnableToWrapper.get(task);
            // Removing through the iterator before cancel matters: the listener's own remove then
            // finds nothing, so the set is not changed behind this iterator.
            itr.remove();
            if (wrapper != null)
            {
                wrapper.cancel();
            }
        }

        _runnableToWrapper.clear();
    }

    /**
     * Example: with a limit of 3 and three running tasks, 3 < 3 is false and the next schedule
     * call queues.
     */
    private synchronized boolean hasCapacityToRun()
    {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Called from the future's listener on normal completion and on cancellation alike; after one
     * of the cancel methods the removals find nothing and only runNextTask has an effect.
     */
    private synchronized void onTaskComplete(Runnable task, String id)
    {
        _runnableToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event)
    {
        // The null result makes the future complete with no value; an exception from the runnable
        // is held by the future instead of being thrown on the executor thread.
        ListenableFutureTask<Void> wrapped = ListenableFutureTask.<Void> create(task, null);
        // directExecutor runs the listener on whichever thread completes the future: the executor
        // thread after run, or the cancelling thread inside a cancel method.
        wrapped.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(wrapped, id, event);
    }

    private synchronized void runNextTask()
    {
        // Starts at most one queued entry per finished task, going back through schedule so the
        // capacity check applies again.
        if (!_isPaused)
        {
            QueuedRunnable task = _queue.poll();
            if (task != null)
            {
                schedule(task.runnable, task.id, task.event);
            }
        }
    }
}
