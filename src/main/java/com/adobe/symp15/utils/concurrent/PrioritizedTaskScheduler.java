package com.adobe.symp15.utils.concurrent;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Schedules Runnables onto an Executor, at most a fixed number at a time, in priority order. A
 * smaller priority (by compareTo) runs first; a null priority runs after every other, and equal
 * priorities run in the order they were scheduled. Scheduling a task again changes its priority
 * instead of adding it twice. With preemption allowed, a task that outranks the lowest running one
 * takes its slot: the running one is cancelled (interrupted) and queued again to run later.
 * All state is guarded by this object's monitor.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>>
{
	public static enum PreemptionOptions
	{
		ALLOWED,
		NOT_ALLOWED
	}

	/**
	 * A task with its priority and the sequence number that keeps equal priorities in FIFO order.
	 */
	private static final class Entry<P>
	{
		final Runnable task;
		final P priority;
		final long sequence;

		Entry(Runnable task, P priority, long sequence)
		{
			this.task = task;
			this.priority = priority;
			this.sequence = sequence;
		}
	}

	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private final PreemptionOptions _preemptionOptions;
	/**
	 * Waiting entries, by priority and then sequence. _queuedTasks maps each waiting task to its
	 * entry so it can be replaced or removed.
	 */
	private final PriorityBlockingQueue<Entry<P>> _queue;
	private final Map<Runnable, Entry<P>> _queuedTasks = new HashMap<Runnable, Entry<P>>();
	/** Running tasks, each with its current priority and the future that runs it. */
	private final Map<Runnable, Entry<P>> _runningTasks = new LinkedHashMap<Runnable, Entry<P>>();
	/**
	 * Holds the same tasks as _runningTasks. runNextTasks looks up the future of every running
	 * entry.
	 */
	private final Map<Runnable, ListenableFutureTask<Void>> _runningFutures = new HashMap<Runnable, ListenableFutureTask<Void>>();
	/**
	 * Grows on every schedule and requeue, and is never reused, so equal priorities keep their
	 * order.
	 */
	private long _sequence = 0;
	private boolean _isPaused = false;

	/**
	 * The executor is only used once a task is run, so it may still be unset when this is built.
	 */
	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions)
	{
		// With no slot, every task would wait forever.
		if (maxSimultaneousTasks < 1)
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
		_preemptionOptions = preemptionOptions;
		// 11 is the queue's usual initial capacity; it grows as needed.
		_queue = new PriorityBlockingQueue<Entry<P>>(11, new Comparator<Entry<P>>()
		{
			@Override
			public int compare(Entry<P> a, Entry<P> b)
			{
				int result = comparePriorities(a.priority, b.priority);
				// Example: two tasks of priority 5 with sequences 3 and 4 run 3 first.
				return result != 0 ? result : (a.sequence < b.sequence ? -1 : (a.sequence > b.sequence ? 1 : 0));
			}
		});
	}

	/**
	 * Nulls sort last and are never handed to compareTo.
	 */
	private static <P extends Comparable<? super P>> int comparePriorities(P a, P b)
	{
		// Null ranks after any set priority, and two nulls tie.
		if (a == null)
			return b == null ? 0 : 1;
		if (b == null)
			return -1;
		return a.compareTo(b);
	}

	/**
	 * Schedules the task with the given priority. A task already waiting is moved to its new place;
	 * a task already running keeps running with the new priority.
	 */
	public synchronized void schedule(Runnable task, P priority)
	{
		Entry<P> running = _runningTasks.get(task);
		if (running != null)
		{
			// A new entry keeps the old sequence. put on an existing key keeps the task's place in
			// the LinkedHashMap.
			_runningTasks.put(task, new Entry<P>(task, priority, running.sequence));
			return;
		}

		// The queue removes by identity, since Entry keeps Object's equals. Only the stored entry
		// itself can be removed.
		Entry<P> queued = _queuedTasks.remove(task);
		if (queued != null)
		{
			_queue.remove(queued);
		}
		// A rescheduled task takes a fresh sequence, so it goes behind waiting tasks of the same
		// priority.
		Entry<P> entry = new Entry<P>(task, priority, _sequence++);
		_queuedTasks.put(task, entry);
		_queue.add(entry);

		runNextTasks();
	}

	/**
	 * Removes the task if it is waiting, or cancels and interrupts it if it is running.
	 */
	public synchronized void cancel(Runnable task)
	{
		Entry<P> queued = _queuedTasks.remove(task);
		if (queued != null)
		{
			_queue.remove(queued);
		}
		ListenableFutureTask<Void> future = _runningFutures.get(task);
		if (future != null)
		{
			// The completion listener frees the slot and starts the next task.
			future.cancel(true);
		}
	}

	/**
	 * Empties the queue and cancels every running task.
	 */
	public synchronized void cancelAll()
	{
		// Cleared first, so the completion listeners fired below find nothing to start.
		_queue.clear();
		_queuedTasks.clear();
		for (Iterator<Map.Entry<Runnable, ListenableFutureTask<Void>>> i = _runningFutures.entrySet().iterator(); i.hasNext();)
		{
			ListenableFutureTask<Void> future = i.next().getValue();
			// Removed before cancel(), whose listener re-enters onTaskComplete on this thread.
			i.remove();
			future.cancel(true);
		}
		_runningTasks.clear();
	}

	/**
	 * Keeps waiting tasks from starting; running ones go on.
	 */
	public synchronized void pause()
	{
		_isPaused = true;
	}

	public synchronized void resume()
	{
		if (_isPaused)
		{
			_isPaused = false;
			// Only an actual pause-to-resume starts tasks again.
			runNextTasks();
		}
	}

	public synchronized boolean isPaused()
	{
		return _isPaused;
	}

	/**
	 * Starts waiting tasks while there are free slots, then lets a waiting task take the slot of
	 * the lowest running one if preemption is allowed and it ranks strictly higher.
	 */
	private synchronized void runNextTasks()
	{
		// A pause stops preemption as well as starts.
		if (_isPaused)
			return;

		// Free slots are filled before any preemption is considered.
		while (_runningTasks.size() < _maxSimultaneousTasks)
		{
			Entry<P> next = _queue.poll();
			if (next == null)
				return;
			start(next);
		}

		if (_preemptionOptions == PreemptionOptions.ALLOWED)
		{
			Entry<P> best = _queue.peek();
			Entry<P> worst = null;
			// ">= 0" picks, among equal lowest priorities, the one last in map order.
			for (Entry<P> running : _runningTasks.values())
			{
				// A task that has just finished is not taken back: its listener is about to free
				// the slot.
				if (!_runningFutures.get(running.task).isDone()
						&& (worst == null || comparePriorities(running.priority, worst.priority) >= 0))
					worst = running;
			}
			// Strictly higher only. An equal priority never takes a slot, so equal tasks cannot
			// evict each other in turn.
			if (best != null && worst != null && comparePriorities(best.priority, worst.priority) < 0)
			{
				// Removed before cancel(). Its listener then finds no future for the task and
				// leaves the requeued entry alone.
				ListenableFutureTask<Void> future = _runningFutures.remove(worst.task);
				_runningTasks.remove(worst.task);
				// Queued again with a fresh sequence, so it runs after tasks of its priority that
				// were already waiting.
				Entry<P> requeued = new Entry<P>(worst.task, worst.priority, _sequence++);
				_queuedTasks.put(worst.task, requeued);
				_queue.add(requeued);
				future.cancel(true);
				// Fills the freed slot, and preempts again if a waiting task still outranks the
				// running ones.
				runNextTasks();
			}
		}
	}

	/**
	 * Called with the monitor held, from runNextTasks only.
	 */
	private void start(Entry<P> entry)
	{
		final Runnable task = entry.task;
		_queuedTasks.remove(task);
		// The future gives null as its result; it is there for cancellation and the completion
		// listener.
		final ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);
		future.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				onTaskComplete(task, future);
			}
		}, MoreExecutors.directExecutor());
		// Both maps are filled before execute(). A synchronous executor's completion then finds
		// the task registered.
		_runningTasks.put(task, entry);
		_runningFutures.put(task, future);
		_executor.execute(future);
	}

	/**
	 * Runs on the thread that finished or cancelled the future. A preempted task was already moved
	 * back to the queue, so only the slot of the future that really ran is freed.
	 */
	private synchronized void onTaskComplete(Runnable task, ListenableFutureTask<Void> future)
	{
		// Identity check: a preempted task's old future finds a different future, or none, here.
		if (_runningFutures.get(task) == future)
		{
			_runningFutures.remove(task);
			_runningTasks.remove(task);
		}
		runNextTasks();
	}
}
