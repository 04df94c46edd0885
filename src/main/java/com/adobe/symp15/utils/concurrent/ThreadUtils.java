/*
 * Helpers for moving work onto the Android main thread through one static Handler bound to the
 * main Looper, plus a factory that names pool threads. runOnUiThread runs the task inline when the
 * caller is already on the main thread; postOnUiThread always queues, with an optional delay and
 * an optional removal of earlier posts of the same task.
 */
package com.adobe.symp15.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils
{
	private static final Handler _uiHandler;
	static
	{
		_uiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @return ThreadFactory that produces threads named name-Thread-N where N is a monotonically increasing number.
	 */
	public static ThreadFactory getNamedThreadFactory(final String name)
	{
		return new ThreadFactory()
		{
			private int count = 0;

			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = Executors.defaultThreadFactory().newThread(r);
				// Numbering starts at 0 for each factory, so with name "BackgroundExecutor" the
				// first thread is BackgroundExecutor-Thread-0, the next
				// BackgroundExecutor-Thread-1.
				t.setName(name + "-Thread-" + count++);
				return t;
			}
		};
	}

	@Inject
	public ThreadUtils()
	{
	}

	public boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(Runnable task)
	{
		// On the main thread the task finishes before this method returns; from any other thread
		// it only runs later, once the main Looper reaches it.
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			task.run();
		}
		else
		{
			_uiHandler.post(task);
		}
	}

	public void postOnUiThread(Runnable task, long delay, boolean removePending)
	{
		if (removePending)
		{
			// Removing first means that posting the same Runnable again replaces the pending run
			// instead of adding a second one.
			_uiHandler.removeCallbacks(task);
		}
		// A delay of zero or less is posted without a delay.
		if (delay > 0)
		{
			_uiHandler.postDelayed(task, delay);
		}
		else
		{
			_uiHandler.post(task);
		}
	}

	public void post(View view, Runnable task)
	{
		view.post(task);
	}
	
	public void removeUiThreadRunnable(Runnable task)
	{
		_uiHandler.removeCallbacks(task);
	}

}
