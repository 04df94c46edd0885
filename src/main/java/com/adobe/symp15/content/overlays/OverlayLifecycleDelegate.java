/*
 * Adds overlay auto-start and binding-service registration on top of the base content lifecycle.
 * Auto-start calls the onAutoStart hook once the overlay is in view and focused with no visibility
 * blockers, optionally after a delay on the executor. A DelayedStarter tracks the pending start,
 * and leaving view, a manual start, losing focus or a FolioActivity pause can cancel it. The
 * overlay registers with the binding service on in-view, near and far transitions and unregisters
 * on exit-far, which also detaches the pause handler. The content must be an IOverlayView, since
 * registration casts it.
 */
package com.adobe.symp15.content.overlays;

import android.app.Activity;

import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
	private boolean _autoStart;
	private int _autoStartDelay;
	private Executor _executor;
	/**
	 * Non-null from the moment an auto-start is scheduled until it is reset, or cancelled before
	 * it has fired. While set, autoStart schedules nothing new, which prevents a second start.
	 */
	private DelayedStarter _starter;
	private final ActivityLifecycleService _activityLifecycleService;
	private final Signal.Handler<Activity> _activityPausedHandler;
    private OverlayBindingActionService _bindingService;
	
	
	/**
	 * run waits on its own monitor for up to the delay, then re-checks the outer state before
	 * firing. Because wait releases the monitor, cancel can enter during the delay, and its
	 * notifyAll ends the wait early. An interrupt also ends the wait and falls through to the same
	 * check.
	 */
	private class DelayedStarter implements Runnable
	{
		public DelayedStarter(int delay)
		{
			_delay = delay;
		}

		@Override
		public synchronized void run()
		{
			if (_delay > 0)
			{
				try
				{
					wait(_delay);
				}
				catch (InterruptedException e)
				{
				}
				
			}
			// Reads the outer _state and _isFocused, possibly from the executor thread. Unlike
			// canAutoStart, this check does not look at visibility blockers.
			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
			{
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		/**
		 * Returns true when onAutoStart has not run yet. Callers use this to decide whether the
		 * starter can be dropped.
		 */
		public synchronized boolean cancel()
		{
			_canceled = true;
			notifyAll();
			
			return !_hasStarted;
		}
		
		
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
	}
	
	
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		
		// The pause handler is only registered when a lifecycle service is given. Pausing a
		// FolioActivity then cancels any pending auto-start, and pauses of other activities are
		// ignored.
		if (activityLifecycleService != null)
		{
			_activityLifecycleService = activityLifecycleService;
			_activityPausedHandler = new Signal.Handler<Activity>()
			{
				@Override
				public void onDispatch(Activity activity)
				{
					if (activity instanceof FolioActivity)
					{
						cancelAutoStart();
					}
				}
			};
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
		else
		{
			_activityLifecycleService = null;
			_activityPausedHandler = null;
		}
	}
	
	public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}
	
	
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
	{
		// This constructor never auto-starts: the flag is false, and there is no executor and no
		// lifecycle service.
		this(content, bindingService, false, 0, null, null, signalFactory);
	}
	
	
	@Override
	public void onInView()
	{
	    // Registration happens before the base transition, and autoStart after it, so canAutoStart
	    // is checked once the base class has handled entering view.
	    registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	
	/**
	 * Empty hook for subclasses. It may run on the executor thread, or synchronously on the
	 * caller's thread when the delay is zero and there is no executor.
	 */
	public void onAutoStart()
	{
	}
	
	
	/**
	 * Outside IN_VIEW this only logs an error. In view it cancels any pending auto-start so the
	 * delayed start cannot fire after a manual one.
	 */
	public void manuallyStart()
	{
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
		}
		else
		{
			cancelAutoStart();
		}
	}
	
	
	@Override
	public void onNear(int margin, WindowLocation position)
	{
	    registerWithBindingService();
		super.onNear(margin, position);
		cancelAutoStart();
	}
	
	
	@Override
	public void onFar(int margin, WindowLocation position)
	{
	    registerWithBindingService();
		super.onFar(margin, position);
		cancelAutoStart();
	}
	
	
	@Override
	public void onExitFar()
	{
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		if (_activityLifecycleService != null)
		{
			_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
		}
	}
	
	
	@Override
	public void onFocus()
	{
		super.onFocus();
		autoStart();
	}
	
	
	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		resetAutoStart();
	}
	
	
	@Override
	public boolean removeVisibilityBlocker(Object blocker)
	{
		boolean result = super.removeVisibilityBlocker(blocker);
		autoStart();
		
		return result;
	}


	/**
	 * Protected so subclasses can add conditions. It is consulted only when scheduling, not again
	 * when the delayed starter fires.
	 */
	protected boolean canAutoStart()
	{
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}


	private void autoStart()
	{
		// With a delay of 0 or less and no executor, onAutoStart runs synchronously inside this
		// call. With a delay such as 500, an executor is required, because execute is called on
		// _executor without a null check.
		if (_autoStart && _starter == null && canAutoStart())
		{
			if (_autoStartDelay <= 0)
			{
				_starter = new DelayedStarter(0);
				if (_executor != null)
				{
					_executor.execute(_starter);
				}
				else
				{
					_starter.run();
				}
			}
			else
			{
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}


	/**
	 * Always clears _starter, even when the start has already fired, so losing and regaining focus
	 * allows auto-start to run again.
	 */
	protected void resetAutoStart()
	{
		if (_starter != null)
		{
			_starter.cancel();
			_starter = null;
		}
	}


	/**
	 * Keeps _starter when the start has already fired, so later in-view or focus events do not
	 * repeat the auto-start until resetAutoStart clears it.
	 */
	private void cancelAutoStart()
	{
		if (_starter != null)
		{
			if (_starter.cancel())
			{
				_starter = null;
			}
		}
	}
	
	private void registerWithBindingService()
	{
	    if (_bindingService != null)
        {
	        // Both binding calls cast _content to IOverlayView, so the content passed to the
	        // constructor must implement it.
	        Article article = ((IOverlayView)_content).getArticle();
	        Overlay overlay = ((IOverlayView)_content).getData();
	        _bindingService.registerOverlay(article, overlay, _content.getView());
        }
	}
	
	private void unregisterWithBindingService()
	{
	    if (_bindingService != null)
        {
	        Article article = ((IOverlayView)_content).getArticle();
	        Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
	}
}
