package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.ContentReadyHandler;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.IScalableContent;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.overlays.binding.IBindableOverlayView;
import com.adobe.symp15.content.overlays.binding.IOverlayActionTarget;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.ChangeStateOverlayAction;
import com.adobe.symp15.foliomodel.IOverlayBinding;
import com.adobe.symp15.foliomodel.MatchOverlayBinding;
import com.adobe.symp15.foliomodel.MultiStateOverlay;
import com.adobe.symp15.foliomodel.NextStateOverlayAction;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OverlayAction;
import com.adobe.symp15.foliomodel.PauseOverlayAction;
import com.adobe.symp15.foliomodel.PlaySlideshowOverlayAction;
import com.adobe.symp15.foliomodel.ResetOverlayAction;
import com.adobe.symp15.foliomodel.StartOverlayAction;
import com.adobe.symp15.foliomodel.StopOverlayAction;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.gesture.HasOnGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View for a multi-state overlay (a container with states, or a slideshow): one StateView per
 * state, of which at most one shows. States change through overlay actions, swipes and the timed
 * slideshow, cross-fading with a SlideshowAnimator; this view is the visibility blocker that hides
 * every other state. The current state is kept in the ancestor data store, so a rebuilt view
 * resumes it, and every change is dispatched as the "state" property for match bindings.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, ITrackableOverlay, IScalableContent, HasOnGestureListener
{
	/**
	 * Name of the property the current state id is dispatched under; the match bindings of a
	 * slideshow's buttons match on it.
	 */
	static final String STATE_PROPERTY = "state";

	/**
	 * Builds the timed tasks that advance a slideshow, one per PlaySlideshowOverlayAction.
	 */
	public static class PlaySlideshowTaskFactory
	{
		public PlaySlideshowTaskFactory()
		{
		}

		PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate)
		{
			return view.new PlaySlideshowTask(action, delegate);
		}
	}

	/**
	 * Moves the slideshow one state on after each delay, on the UI thread. A pass ends on the last
	 * state in the play direction; a negative loop count plays passes forever, otherwise at least
	 * one and at most loopCount are played. After the last pass the slideshow stops on the last
	 * state if stopAtEnd is set, else on the first; its delegate is then done.
	 */
	class PlaySlideshowTask implements Runnable
	{
		private final PlaySlideshowOverlayAction _action;
		private final IOverlayActionTarget.ExecutionDelegate _delegate;
		private int _loopsDone = 0;

		PlaySlideshowTask(PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate)
		{
			_action = action;
			_delegate = delegate;
		}

		void schedule()
		{
			_threadUtils.postOnUiThread(this, _action.delayInMs, true);
		}

		@Override
		public void run()
		{
			// A task that was stopped, paused or replaced no longer steps.
			if (_slideshow != this)
			{
				return;
			}

			final boolean forward = !_action.reverseDirection;
			final StateView next = adjacentState(forward, true);
			// Checked before moving: a pass ends when the current state is the last in the play
			// direction. next wraps, so from there it leads back to the start.
			if (_currentState == _states.get(forward ? _states.size() - 1 : 0))
			{
				_loopsDone++;
				// E.g. loopCount 2 over three states from the first: the run on the last state
				// counts 1 and wraps; the next time there counts 2 and ends.
				final boolean lastPass = _action.loopCount >= 0 && _loopsDone >= Math.max(1, _action.loopCount);
				// With stopAtEnd the slideshow ends on the last state without moving.
				if (_action.stopAtEnd && lastPass)
				{
					finish();
					return;
				}
				if (next != null)
				{
					transitionTo(next, _action.stateTransitionDurationInMs, null);
				}
				// Without stopAtEnd it first wraps back to the starting state, then ends.
				if (lastPass)
				{
					finish();
					return;
				}
			}
			else if (next != null)
			{
				transitionTo(next, _action.stateTransitionDurationInMs, null);
			}
			schedule();
		}

		private void finish()
		{
			// Cleared first, so a later stopSlideshow doesn't cancel a delegate already done.
			_slideshow = null;
			_tracker.trackStop();
			_delegate.done();
		}
	}

	private final Article _article;
	private final MultiStateOverlay _overlay;
	private final IOverlayDataStore _dataStore;
	private final PlaySlideshowTaskFactory _slideshowTaskFactory;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	/**
	 * The states in the overlay's order; _stateContents holds the same views for the ready
	 * handler.
	 */
	private final List<StateView> _states = new ArrayList<StateView>();
	private final List<IContent> _stateContents = new ArrayList<IContent>();
	private final ContentReadyHandler _readyHandler;

	/**
	 * True when a tap on this overlay raises one of its own CLICK bindings, so the tap is
	 * consumed.
	 */
	private final boolean _hasClickBinding;

	/**
	 * The state shown, null while every state is hidden (hiddenUntilTriggered). The fields below
	 * are only touched on the UI thread.
	 */
	private StateView _currentState = null;
	private SlideshowAnimator _animator = null;
	private StateView _fadingOutState = null;
	private IOverlayActionTarget.ExecutionDelegate _transitionDelegate = null;
	private final Object _animatorLock = new Object();

	private PlaySlideshowTask _slideshow = null;
	private PlaySlideshowTask _pausedSlideshow = null;

	/**
	 * Direction of the swipe under way: 1 to the next state, -1 to the previous, 0 when the state
	 * has already changed in this gesture.
	 */
	private int _swipeDirection = 0;

	private final Runnable _dispatchStateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			dispatchStateChange();
		}
	};

	MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore ancestorDataStore, Context context, Orientation orientation, OverlayFactory overlayFactory,
			ActivityLifecycleService activityLifecycleService, PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
			OverlayBindingActionService bindingService)
	{
		super(context);

		_article = article;
		_overlay = overlay;
		_dataStore = ancestorDataStore;
		_slideshowTaskFactory = slideshowTaskFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_tracker = new OverlayTracker(overlay, article, OverlayType.SLIDESHOW);
		_propertyChangeSignal = signalFactory.createSignal();
		_eventSignal = signalFactory.createSignal();

		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		boolean hasClickBinding = false;
		for (IOverlayBinding binding : overlay.bindings)
		{
			// Only a CLICK binding without a target counts as this overlay's own.
			if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).target == null
					&& ((OnEventOverlayBinding) binding).type == OnEventOverlayBinding.Type.CLICK)
			{
				hasClickBinding = true;
			}
		}
		_hasClickBinding = hasClickBinding;

		// Every state starts hidden behind this view's blocker; only the current one is let through.
		for (MultiStateOverlay.State state : overlay.states.values())
		{
			StateView stateView = overlayFactory.createStateView(context, article, state, ancestorDataStore, orientation, _tracker);
			stateView.getLifecycleDelegate().addVisibilityBlocker(this);
			_states.add(stateView);
			_stateContents.add(stateView);
			addView(stateView);
		}

		// A stored state (or a stored "none") wins over the default one.
		Object stored = ancestorDataStore.retrieveDataForOverlay(overlay);
		// A stored name that no state has leaves every state hidden. Anything not a String, null
		// included, falls back to initialState.
		_currentState = stored instanceof String ? findState((String) stored) : initialState();
		if (_currentState != null)
		{
			_currentState.getLifecycleDelegate().removeVisibilityBlocker(this);
		}

		// The states are moved through the lifecycle before this view registers with the binding
		// service, so the children they build on their first event are registered with it too.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, false, 0, null, activityLifecycleService, signalFactory)
		{
			@Override
			public void onInView()
			{
				// The states get the event before this view's own handling and registration.
				for (StateView state : _states)
				{
					state.getLifecycleDelegate().onInView();
				}
				super.onInView();
				_tracker.trackView();
				dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
				// Posted, so overlays that enter the view in the same pass are registered and
				// their match bindings learn the current state.
				_threadUtils.postOnUiThread(_dispatchStateRunnable, 0, true);
			}

			@Override
			public void onNear(int position, WindowLocation location)
			{
				// The slideshow stops before the states leave the view.
				stopSlideshow();
				for (StateView state : _states)
				{
					state.getLifecycleDelegate().onNear(position, location);
				}
				super.onNear(position, location);
			}

			@Override
			public void onFar(int position, WindowLocation location)
			{
				stopSlideshow();
				for (StateView state : _states)
				{
					state.getLifecycleDelegate().onFar(position, location);
				}
				super.onFar(position, location);
			}

			@Override
			public void onOutside()
			{
				stopSlideshow();
				for (StateView state : _states)
				{
					state.getLifecycleDelegate().onOutside();
				}
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				// Everything that could still touch the states is stopped before they exit. The
				// posted state dispatch is dropped too.
				stopSlideshow();
				cancelTransition();
				_threadUtils.removeUiThreadRunnable(_dispatchStateRunnable);
				super.onExitFar();
				for (StateView state : _states)
				{
					state.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				if (_currentState != null)
				{
					// Only the current state becomes active; hidden ones stay inactive.
					_currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				if (_currentState != null)
				{
					_currentState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
				}
				_tracker.trackStop();
			}
		};

		// This view is ready once every state is, hidden ones included, so a change shows a loaded
		// state at once.
		_readyHandler = new ContentReadyHandler(this, _stateContents, new ContentReadyHandler.ContentReadyListener()
		{
			@Override
			public void onShowContent(Object key)
			{
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}

			@Override
			public void onHideContent(Object key)
			{
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
			}
		}, IContentLifecycle.ReadyState.FULL, threadUtils);

		_gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				dispatchEvent(OnEventOverlayBinding.Type.CLICK);
				// ENTERVIEW dispatch aside, CLICK is always dispatched. The tap is consumed only
				// when this overlay has its own CLICK binding.
				return _hasClickBinding;
			}

			/**
			 * A drag along the swipe axis is taken when there is a state to move to that way;
			 * otherwise it is left to the article and folio.
			 */
			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
			{
				_swipeDirection = swipeDirection(delta);
				// A swipe wraps only when the overlay is circular.
				if (_swipeDirection == 0 || adjacentState(_swipeDirection > 0, _overlay.circularViewEnabled) == null)
				{
					// Reset, so doScroll in this gesture changes nothing.
					_swipeDirection = 0;
					return null;
				}
				return new OnGestureListener.ScrollDescriptor();
			}

			/**
			 * One swipe moves one state; the movement along the swipe axis is consumed for the
			 * whole gesture.
			 */
			@Override
			public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D fullDelta, OnGestureListener.ScrollDescriptor descriptor)
			{
				// Only the first doScroll of a gesture changes state; the direction was fixed in
				// canScroll.
				if (_swipeDirection != 0)
				{
					StateView state = adjacentState(_swipeDirection > 0, _overlay.circularViewEnabled);
					// Cleared before the change, so the rest of the gesture only consumes
					// movement.
					_swipeDirection = 0;
					if (state != null)
					{
						_tracker.trackStart(false);
						restartSlideshowDelay();
						transitionTo(state, _overlay.stateTransitionDuration, null);
					}
				}
				// Only the swipe axis is consumed; the other is left for the article and folio.
				return isHorizontalSwipe() ? new OnGestureListener.Vector2D(delta.x, 0) : new OnGestureListener.Vector2D(0, delta.y);
			}
		};
	}

	private boolean isHorizontalSwipe()
	{
		return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
	}

	/**
	 * 1 for a swipe to the next state, -1 for the previous one, 0 when the drag is not along the
	 * swipe axis. Dragging the content left (or up) goes on; the REVERSE behaviours flip that.
	 */
	private int swipeDirection(OnGestureListener.Vector2D delta)
	{
		final int along;
		switch (_overlay.swipeBehavior)
		{
		case HORIZONTAL:
		case HORIZONTAL_REVERSE:
			// Needs a strictly larger component: e.g. (30, -5) gives 1, (10, 10) gives 0.
			along = Math.abs(delta.x) > Math.abs(delta.y) ? Integer.signum(delta.x) : 0;
			break;
		case VERTICAL:
		case VERTICAL_REVERSE:
			along = Math.abs(delta.y) > Math.abs(delta.x) ? Integer.signum(delta.y) : 0;
			break;
		default:
			// Any other behaviour never swipes.
			return 0;
		}
		final boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
				|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
		return reverse ? -along : along;
	}

	private StateView findState(String id)
	{
		for (StateView state : _states)
		{
			if (state.getName().equals(id))
			{
				return state;
			}
		}
		return null;
	}

	/**
	 * The state shown before anything triggers the overlay: none if it is hidden until triggered,
	 * else the default state.
	 */
	private StateView initialState()
	{
		return _overlay.hiddenUntilTriggered || _overlay.defaultState == null ? null : findState(_overlay.defaultState.id);
	}

	/**
	 * The state after (or before) the current one; from no state, the first (or last). Past an end
	 * it wraps only when asked to; null when there is nowhere to go.
	 */
	private StateView adjacentState(boolean forward, boolean wrap)
	{
		if (_states.isEmpty())
		{
			return null;
		}
		// No state shown gives -1, since _currentState is null.
		final int index = _states.indexOf(_currentState);
		if (index == -1)
		{
			return _states.get(forward ? 0 : _states.size() - 1);
		}
		int next = index + (forward ? 1 : -1);
		if (next < 0 || next >= _states.size())
		{
			if (!wrap)
			{
				return null;
			}
			// E.g. four states: -1 wraps to 3 and 4 wraps to 0.
			next = (next + _states.size()) % _states.size();
		}
		final StateView state = _states.get(next);
		// With one state, wrapping leads back to itself; that counts as nowhere to go.
		return state == _currentState ? null : state;
	}

	/**
	 * Shows the given state (null hides them all), cross-fading over the given time; on the UI
	 * thread. A change under way is cut short first and its delegate cancelled. The delegate, if
	 * any, is done once the fade ends.
	 */
	private void transitionTo(final StateView newState, int duration, IOverlayActionTarget.ExecutionDelegate delegate)
	{
		// Cut short even when the state doesn't change: the old fade ends and its delegate is
		// cancelled.
		cancelTransition();

		final StateView oldState = _currentState;
		if (newState == oldState)
		{
			if (delegate != null)
			{
				delegate.done();
			}
			return;
		}

		DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s: state %s -> %s", _overlay.id, oldState == null ? null : oldState.getName(), newState == null ? null : newState.getName());

		_currentState = newState;
		// Stored before anyone is told, so a view rebuilt meanwhile resumes the new state. Null
		// stores "none".
		_dataStore.storeDataForOverlay(_overlay, newState == null ? null : newState.getName());

		if (oldState != null)
		{
			oldState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
		}
		// Only a focused overlay activates the state it shows.
		if (newState != null && _lifecycleDelegate.isFocused())
		{
			newState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
		}
		// Dispatched when the fade starts, not when it ends.
		dispatchStateChange();

		_fadingOutState = oldState;
		_transitionDelegate = delegate;
		// A negative duration is treated as 0.
		_animator = new SlideshowAnimator(this, newState, oldState, Math.max(0, duration), _signalFactory, _animatorLock);
		_animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
		{
			@Override
			public void onDispatch(StateView fadedIn)
			{
				// Cleared first, so a later cancelTransition doesn't touch a finished animator.
				_animator = null;
				endTransition();
				if (_transitionDelegate != null)
				{
					_transitionDelegate.done();
					_transitionDelegate = null;
				}
			}
		});
		_animator.start();
	}

	private void cancelTransition()
	{
		if (_animator != null)
		{
			_animator.cancel();
			_animator = null;
			endTransition();
			if (_transitionDelegate != null)
			{
				// A change cut short ends its delegate with cancel, not done.
				_transitionDelegate.cancel();
				_transitionDelegate = null;
			}
		}
	}

	/**
	 * The state faded out, now hidden, loses its focus and is made opaque again for its next turn.
	 */
	private void endTransition()
	{
		if (_fadingOutState != null)
		{
			_fadingOutState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
			_fadingOutState.resetToInitialState();
			_fadingOutState = null;
		}
	}

	private void dispatchStateChange()
	{
		PropertyChange change = new PropertyChange();
		change.view = this;
		change.name = STATE_PROPERTY;
		change.value = _currentState == null ? null : _currentState.getName();
		_propertyChangeSignal.dispatch(change);
	}

	private void dispatchEvent(OnEventOverlayBinding.Type type)
	{
		Event event = new Event();
		event.view = this;
		event.type = type;
		_eventSignal.dispatch(event);
	}

	// ---------------------------------------------------------------- slideshow

	private void startSlideshow(PlaySlideshowTask task, OnEventOverlayBinding.Type type)
	{
		stopSlideshow();
		_slideshow = task;
		_tracker.trackStart(type == OnEventOverlayBinding.Type.ENTERVIEW);
		task.schedule();
	}

	/**
	 * Stops the slideshow, paused or playing, and cancels the action that started it.
	 */
	private void stopSlideshow()
	{
		// Only one of the two is ever set: starting stops the other, pausing moves it over.
		PlaySlideshowTask task = _slideshow != null ? _slideshow : _pausedSlideshow;
		_slideshow = null;
		_pausedSlideshow = null;
		if (task != null)
		{
			// Drops the pending step, so the stopped task doesn't run again.
			_threadUtils.removeUiThreadRunnable(task);
			_tracker.trackStop();
			task._delegate.cancel();
		}
	}

	private void pauseSlideshow()
	{
		if (_slideshow != null)
		{
			_threadUtils.removeUiThreadRunnable(_slideshow);
			_pausedSlideshow = _slideshow;
			_slideshow = null;
		}
	}

	/**
	 * A state chosen while the slideshow plays stays up for a whole delay.
	 */
	private void restartSlideshowDelay()
	{
		if (_slideshow != null)
		{
			_slideshow.schedule();
		}
	}

	// ---------------------------------------------------------------- IOverlayActionTarget

	/**
	 * Actions are carried out on the UI thread; each ends its delegate with done, or cancel when it
	 * can't be carried out or is cut short.
	 */
	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type type)
	{
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				handleAction(action, delegate, type);
			}
		});
	}

	private void handleAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type type)
	{
		final boolean isAutoStart = type == OnEventOverlayBinding.Type.ENTERVIEW;

		if (action instanceof ChangeStateOverlayAction)
		{
			StateView state = findState(((ChangeStateOverlayAction) action).state);
			if (state == null)
			{
				DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
				delegate.cancel();
				return;
			}
			_tracker.trackStart(isAutoStart);
			restartSlideshowDelay();
			transitionTo(state, _overlay.stateTransitionDuration, delegate);
		}
		else if (action instanceof NextStateOverlayAction)
		{
			NextStateOverlayAction next = (NextStateOverlayAction) action;
			// stopAtEnd turns off wrapping for this action.
			StateView state = adjacentState(next.isForwardDirection, _overlay.circularViewEnabled && !next.stopAtEnd);
			if (state == null)
			{
				// Already at the end: done, not cancelled.
				delegate.done();
				return;
			}
			_tracker.trackStart(isAutoStart);
			restartSlideshowDelay();
			transitionTo(state, _overlay.stateTransitionDuration, delegate);
		}
		else if (action instanceof PlaySlideshowOverlayAction)
		{
			PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
			// A toggle stops a slideshow that is playing or paused.
			if (play.toggle && (_slideshow != null || _pausedSlideshow != null))
			{
				stopSlideshow();
				delegate.done();
			}
			else
			{
				startSlideshow(_slideshowTaskFactory.createTask(this, play, delegate), type);
			}
		}
		else if (action instanceof StartOverlayAction)
		{
			if (_pausedSlideshow != null)
			{
				// The paused task resumes after a full delay, keeping its own delegate. The
				// start's delegate is done at once.
				_slideshow = _pausedSlideshow;
				_pausedSlideshow = null;
				_slideshow.schedule();
				delegate.done();
			}
			else
			{
				// With nothing paused, a start plays the slideshow at the default pace.
				PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
				play.stopAtEnd = ((StartOverlayAction) action).stopAtEnd;
				play.loopCount = action.loopCount;
				play.stateTransitionDurationInMs = _overlay.stateTransitionDuration;
				startSlideshow(_slideshowTaskFactory.createTask(this, play, delegate), type);
			}
		}
		else if (action instanceof PauseOverlayAction)
		{
			pauseSlideshow();
			delegate.done();
		}
		else if (action instanceof StopOverlayAction)
		{
			stopSlideshow();
			delegate.done();
		}
		else if (action instanceof ResetOverlayAction)
		{
			stopSlideshow();
			// Back to the initial state with no fade; that may hide every state.
			transitionTo(initialState(), 0, delegate);
		}
		else
		{
			DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s ignores %s", _overlay.id, action.getClass().getSimpleName());
			delegate.done();
		}
	}

	// ---------------------------------------------------------------- IBindableOverlayView

	@Override
	public Signal<Event> getEventSignal()
	{
		return _eventSignal;
	}

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	/**
	 * Only "state" can be set: the state named by the binding's value for the result is shown.
	 */
	@Override
	public void handleMatch(final MatchOverlayBinding binding, final boolean didMatch)
	{
		final String stateId = didMatch ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
		// A binding for any other property, or with no value for the result, is ignored.
		if (STATE_PROPERTY.equals(binding.attributeToSet) && stateId != null)
		{
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					StateView state = findState(stateId);
					// An unknown state id is ignored.
					if (state != null)
					{
						transitionTo(state, _overlay.stateTransitionDuration, null);
					}
				}
			});
		}
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService actionService)
	{
		for (StateView state : _states)
		{
			state.registerChildrenForBinding(actionService);
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService actionService)
	{
		for (StateView state : _states)
		{
			state.unregisterChildrenForBinding(actionService);
		}
	}

	// ---------------------------------------------------------------- IOverlayView

	@Override
	public MultiStateOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		boolean isChanged = false;
		for (StateView state : _states)
		{
			// Not short-circuited, so every state gets the call.
			isChanged |= state.setLayerType(layerType);
		}
		return isChanged;
	}

	/**
	 * Every state is loaded, hidden ones included.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
	{
		int memory = 0;
		for (StateView stateView : _states)
		{
			// Hidden states are loaded as well, so all of them count.
			memory += stateView.getMemoryEstimate(state);
		}
		return memory;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	// ---------------------------------------------------------------- IScalableContent

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean force)
	{
		for (StateView state : _states)
		{
			state.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, force);
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean force)
	{
		for (StateView state : _states)
		{
			state.setViewportWhenScaled(viewport, force);
		}
	}
}
