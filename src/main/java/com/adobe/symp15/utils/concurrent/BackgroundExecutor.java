/*
 * Executor that hands every submitted Runnable to a cached thread pool whose threads are named
 * through ThreadUtils, so idle threads are reused and new ones are started on demand.
 */
package com.adobe.symp15.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor
{
	private Executor _instance;

	@Inject
	public BackgroundExecutor()
	{
		_instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	}
	
	@Override
	public void execute(Runnable request)
	{
		_instance.execute(request);
	}
	
}
