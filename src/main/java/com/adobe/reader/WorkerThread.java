package com.adobe.reader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * The thread ARViewer treats as the viewer's UI thread: Java runnables and native components
 * posted to it run in order on its Looper.
 */
class WorkerThread extends Thread
{
	private static final int MSG_JAVA_RUNNABLE = 0;
	private static final int MSG_NATIVE_COMPONENT = 1;

	private final Object _readyLock;
	private Handler _handler = null;
	private boolean _ready = false;

	/**
	 * Runs a component the native side posted; when isLifetimeOwner the queue owns the component
	 * and the native side frees it after the run.
	 */
	private native void executeNativeComponent(long componentPtr, boolean isLifetimeOwner);

	public WorkerThread(int viewportSize, Object readyLock)
	{
		_readyLock = readyLock;
	}

	public synchronized boolean isReady()
	{
		return _ready;
	}

	@Override
	public void run()
	{
		setName("ARWorkerThread");

		// Must come before the Handler: the no-argument constructor binds to this thread's Looper
		// and throws without one.
		Looper.prepare();

		synchronized (this) {
			_handler = new Handler() {
				@Override
				public void handleMessage(Message m) {
					switch (m.what) {
						case MSG_JAVA_RUNNABLE:
							((Runnable) m.obj).run();
							break;
						case MSG_NATIVE_COMPONENT:
							runNativeComponent((Long) m.obj, m.arg1 != 0);
							break;
					}
				}
			};
			// Set under the same lock that isReady and the post methods take, together with the
			// handler they check.
			_ready = true;
		}

		// The handler is up before the waiter in ARViewer is woken.
		synchronized (_readyLock) {
			// A waiter that starts waiting after this notify misses it, so it checks isReady()
			// before waiting and again after waking.
			_readyLock.notifyAll();
		}

		Looper.loop();
	}

	/**
	 * Ends the loop once the messages already due have run; later posts are dropped.
	 */
	public synchronized void stopThread()
	{
		if (_handler != null) {
			// quitSafely lets the messages already due run. With _handler null, every later post
			// is logged and dropped.
			_handler.getLooper().quitSafely();
			_handler = null;
		}
		_ready = false;
	}

	public synchronized void postToWorkerThreadFromJava(Runnable r, boolean atFrontOfQueue)
	{
		if (_handler == null) {
			DpsLog.e(DpsLogCategory.PDF, "WorkerThread._handler is null");
			return;
		}
		Message m = _handler.obtainMessage(MSG_JAVA_RUNNABLE, r);
		if (atFrontOfQueue) {
			// Runs r before every message already waiting, ahead of earlier posts.
			_handler.sendMessageAtFrontOfQueue(m);
		} else {
			_handler.sendMessage(m);
		}
	}

	public synchronized void postToWorkerThreadFromNative(long componentPtr, boolean isLifetimeOwner)
	{
		if (_handler == null) {
			DpsLog.e(DpsLogCategory.PDF, "WorkerThread._handler is null");
			return;
		}
		// A 64-bit pointer does not fit the int arguments, so it travels boxed in obj, and arg1
		// carries isLifetimeOwner as 1 or 0.
		_handler.sendMessage(_handler.obtainMessage(MSG_NATIVE_COMPONENT, isLifetimeOwner ? 1 : 0, 0, componentPtr));
	}

	/**
	 * A delayed component outlives the native caller's frame, so the queue owns it.
	 */
	public synchronized void postToWorkerThreadFromNativeDelayed(long componentPtr, int delayMS)
	{
		if (_handler == null) {
			DpsLog.e(DpsLogCategory.PDF, "WorkerThread._handler is null");
			return;
		}
		_handler.sendMessageDelayed(_handler.obtainMessage(MSG_NATIVE_COMPONENT, 1, 0, componentPtr), delayMS);
	}

	private void runNativeComponent(long componentPtr, boolean isLifetimeOwner)
	{
		try {
			executeNativeComponent(componentPtr, isLifetimeOwner);
		} catch (UnsatisfiedLinkError e) {
			// Without libAdobeReader.so there is nobody to run the component.
			DpsLog.e(DpsLogCategory.PDF, "WorkerThread: native component dropped, libAdobeReader.so is not loaded");
		}
	}
}
