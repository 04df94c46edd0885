/*
 * Runs Runnables on a thread pool owned by a bound Android Service in the same process. Commands
 * arriving before the service is bound are queued, and the first of them triggers bindService. The
 * connection callback stores the service and passes each queued command back through execute, so
 * they are dispatched in order. The executor's monitor guards the service reference, the
 * connecting flag and both collections, and the callback takes the same lock.
 */
package com.adobe.symp15.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An executor service running on an Android Service object
 */
public final class AndroidServiceExecutor implements Executor {

	private Context _context;
	private AndroidService _service;
	private Set<Runnable> _runningTasks = new HashSet<Runnable>();
	private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * True between a successful bindService call and onServiceConnected, so commands queued in
	 * that window cause only one bind request.
	 */
	private boolean _connecting;

	/**
	 * Once bound, the service runs the commands queued while connecting, in order.
	 */
	private ServiceConnection _serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (AndroidServiceExecutor.this) {
				// The cast works because onBind returns the nested Binder from the same process.
				_service = ((AndroidService.Binder) binder).getService();
				_connecting = false;
				Runnable command;
				// _service is set before draining, so each execute call here hands the command
				// straight to the service instead of re-queueing it.
				while ((command = _queue.poll()) != null) {
					execute(command);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service runs in this process, so it is not lost while the executor lives.
		}
	};

	public AndroidServiceExecutor(Context context) {
		_context = context;
	}

	@Override
	public synchronized void execute(Runnable command) {
		if (_service != null) {
			_runningTasks.add(command);
			_service.execute(command);
		} else {
			_queue.add(command);
			if (!_connecting) {
				connectToAndroidService();
			}
		}
	}

	private synchronized void connectToAndroidService() {
		if (_service == null) {
			// BIND_AUTO_CREATE starts the service if needed. If binding fails,
			// IllegalStateException propagates out of execute, and the command stays in the queue.
			boolean ok = _context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
			if (ok) {
				_connecting = true;
			} else {
				throw new IllegalStateException("Unable to bind to background service!");
			}
		}
	}

	/**
	 * The executor's service.
	 */
	public static final class AndroidService extends Service {
		/**
		 * A cached pool creates threads on demand and reuses idle ones, so the number of threads
		 * is not bounded.
		 */
		private Executor _executor = Executors.newCachedThreadPool();
		private Binder _binder = new Binder();

		@Override
		public IBinder onBind(Intent intent) {
			return _binder;
		}

		public void execute(Runnable runnable) {
			_executor.execute(runnable);
		}

		public class Binder extends android.os.Binder {
			AndroidService getService() {
				return AndroidService.this;
			}
		}
	}
}
