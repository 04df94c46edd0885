package com.adobe.symp15.utils.concurrent;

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

/**
 * A general purpose class for scheduling Runnable objects onto an Executor.
 * You configure a maximum number of Runnables to be run at the same time, and
 * a backing queue for the excess.
 *
 */
public class TaskScheduler
{
	private final Executor _executor;
	private final BlockingQueue<Runnable> _queue;
	private final int _maxSimultaneousTasks;
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	/**
	 * 
	 * @param executor The executor to complete tasks
	 * @param queue The queue to fill with tasks waiting to be completed
	 * @param maxSimultaneousTasks How many tasks can run at the same time
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks)
	{
		if (maxSimultaneousTasks < 1)
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}
	
	/**
	 * Schedule the given runnable onto the queue. If an executor slot is open and the scheduler is not paused, it
	 * will be run. Otherwise the runnable will be added to the backing queue. When a running runnable completes, or
	 * the scheduler is resumed, the next queued runnable will be scheduled.
	 */
	public synchronized void schedule(Runnable runnable)
	{
		// A task runs at once only when a slot is free and the scheduler is not paused; otherwise
		// it waits in the queue, even if slots are free.
		if (hasCapacityToRun() && !_isPaused)
		{
			ListenableFuture<Void> promise;
			promise = wrap(runnable);
			// The mapping is made before execution starts, so cancel() can find a task the moment
			// it begins running.
			_taskToWrapper.put(runnable, promise);
			_runningTasks.add(runnable);
			// The wrapper is executed, not the raw task, so completion or cancellation triggers
			// onTaskComplete and frees the slot.
			_executor.execute((Runnable)promise);
		}
		else
		{
			// On a bounded queue that is full, add() throws IllegalStateException and the task is
			// not scheduled.
			_queue.add(runnable);
		}
	}
	
	/**
	 * Resume running pending tasks from the backing queue if there is capacity.
	 */
	public synchronized void resume()
	{
		if (_isPaused)
		{
			_isPaused = false;
			// Starts queued tasks until every free slot is taken; each completion then pulls the
			// next.
			while (hasCapacityToRun() && !_queue.isEmpty())
				runNextTask();
		}
	}
	
	
	/**
	 * Prevent any pending tasks in the backing queue from running.
	 */
	public synchronized void pause()
	{
		// Running tasks keep going; only the start of queued tasks is held back.
		_isPaused = true;
	}
	
	public synchronized boolean isPaused()
	{
		return _isPaused;
	}
	
	/**
	 * Cancel the specific task. If the task is running, it will be cancelled
	 * and interrupted. Tasks still waiting in the backing queue are not affected.
	 */
	public synchronized void cancel(Runnable task)
	{
		ListenableFuture<Void> future = _taskToWrapper.get(task);
		if (future != null)
		{
			// Cancelling completes the future, which fires the listener, so the slot is freed and
			// the next queued task may start.
			future.cancel(true);
		}
		
	}
	
	/**
	 * Force all running and pending tasks to stop. The queue will also be emptied.
	 */
	public synchronized void cancelAll()
	{
		// The queue is cleared first so the completion listeners fired by the cancellations below
		// find nothing to start.
		_queue.clear();
		for (Iterator<Runnable> i = _runningTasks.iterator(); i.hasNext();)
		{
			Runnable task = i.next();
			ListenableFuture<Void> future = _taskToWrapper.get(task);
			// Removed through the iterator before cancel(), because cancel() calls onTaskComplete
			// on this thread and that removes from the same set; this way the iteration is not
			// broken.
			i.remove();
			future.cancel(true);
		}
	}

	/**
	 * 
	 * @return The currently running tasks, in the order they were scheduled.
	 */
	synchronized Set<Runnable> getRunningTasks()
	{
		// A copy, so callers can iterate without holding the lock.
		return new LinkedHashSet<Runnable>(_runningTasks);
	}
	
	
	/**
	 * 
	 * @return If true, the executor has capacity to accept more tasks to run.
	 */
	synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}
	
	/**
	 * Runs in whatever thread completes the future, either the worker or a canceller, through the
	 * same-thread listener; the lock keeps the bookkeeping consistent.
	 */
	private synchronized void onTaskComplete(Runnable task)
	{
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	
	private synchronized ListenableFutureTask<Void> wrap(
			final Runnable task)
	{
		// The future yields null on success because the task's result is Void.
		ListenableFutureTask<Void> ret = ListenableFutureTask.create(task, null);
		Runnable contextSwitchToSchedulerThread = new Runnable()
		{
			
			@Override
			public void run()
			{
				onTaskComplete(task);
			}
		};
		// The same-thread executor runs the listener right after the task ends, in the same
		// thread, with no extra hop.
		ret.addListener(contextSwitchToSchedulerThread, MoreExecutors.directExecutor());
		return ret;
	}

	
	/**
	 * Call this on the completion of a task to schedule the next queued task.
	 */
	private synchronized void runNextTask()
	{
		if (!_isPaused)
		{
			Runnable runnable = _queue.poll();
			if (runnable != null)
			{
				// Goes through schedule() so the capacity check is applied again before the task
				// runs.
				schedule(runnable);
			}
		}
	}

}
