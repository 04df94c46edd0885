/*
 * Tests PrioritizedTaskScheduler with an executor that only queues what it is handed, so the test
 * decides when handed-over tasks run and reads their order from _ran.
 */
package com.adobe.symp15.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest
{
	/** Holds what the scheduler hands over until the test runs it. */
	private final Queue<Runnable> _handedOver = new ArrayDeque<Runnable>();
	/**
	 * Queues instead of running, so each schedule call returns before any task has run.
	 */
	private final Executor _executor = new Executor()
	{
		@Override
		public void execute(Runnable command)
		{
			_handedOver.add(command);
		}
	};
	private final List<String> _ran = new ArrayList<String>();

	private Runnable task(final String name)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				_ran.add(name);
			}
		};
	}

	private void runHandedOver()
	{
		Runnable next;
		// Polls until the queue is empty, so tasks handed over while an earlier one runs also run
		// here.
		while ((next = _handedOver.poll()) != null)
		{
			next.run();
		}
	}

	@Test
	public void waitingTasksRunByPriorityWithNullLastAndRescheduleMovesATask()
	{
		// The expected order: a comes first, then c (now 0), d and e (both 1, in scheduling
		// order), and b (null) last; c runs only once.
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
		Runnable c = task("c");
		scheduler.schedule(task("a"), 5);
		scheduler.schedule(task("b"), null);
		scheduler.schedule(c, 3);
		scheduler.schedule(task("d"), 1);
		scheduler.schedule(task("e"), 1);
		scheduler.schedule(c, 0);

		runHandedOver();

		assertEquals(Arrays.asList("a", "c", "d", "e", "b"), _ran);
	}

	@Test
	public void aHigherTaskTakesTheSlotOfALowerOneOnlyWhenPreemptionIsAllowed()
	{
		PrioritizedTaskScheduler<Integer> preempting = new PrioritizedTaskScheduler<Integer>(_executor, 1,
				PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		// Here high (1) is expected before low (5); without preemption low keeps the single slot
		// and runs first.
		preempting.schedule(task("low"), 5);
		preempting.schedule(task("high"), 1);
		runHandedOver();
		assertEquals(Arrays.asList("high", "low"), _ran);

		_ran.clear();
		PrioritizedTaskScheduler<Integer> waiting = new PrioritizedTaskScheduler<Integer>(_executor, 1);
		waiting.schedule(task("low"), 5);
		waiting.schedule(task("high"), 1);
		runHandedOver();
		assertEquals(Arrays.asList("low", "high"), _ran);
	}
}
