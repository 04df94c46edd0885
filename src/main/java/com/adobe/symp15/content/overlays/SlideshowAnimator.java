/*
 * Cross-fades two state views of a multi-state overlay by animating one view's alpha from 0 to 1
 * and the other's from 1 to 0 over the same duration, played together in one AnimatorSet. start()
 * lifts the overlay view's visibility block on the incoming view and runs the set. When the set
 * ends, onAnimationEnd calls terminate(true), which blocks the outgoing view and passes the
 * incoming view to the completion handler. cancel() calls terminate(false) instead. Both paths
 * take the shared synchronizer lock and set the flags that make later start() calls do nothing.
 */
package com.adobe.symp15.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * An animator object used to animate Slideshow overlays from state to state.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
	@Inject
	AnimatorSetFactory _animatorSetFactory;
	
	private final MultiStateOverlayView _msoView;
	private final boolean _needsSoftwareRendering;
	private final AnimatorSet _animatorSet;
	private final StateView _fadeInView;
	private final StateView _fadeOutView;
	private final Object _synchronizer;
	private Signal.Handler<StateView> _handler;
	private boolean _isCanceled = false;
	private boolean _isTerminated = false;
	
	public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, SignalFactory signalFactory, Object synchronizer)
	{
		// Injection must happen before _animatorSetFactory is used a few lines below, or that call
		// would throw a NullPointerException.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Either view may be null on its own, which gives a fade-in-only or fade-out-only
		// animation.
		if (fadeInView == null && fadeOutView == null)
		{
			throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
		}
		
		this._msoView = msoView;
		this._fadeInView = fadeInView;
		this._fadeOutView = fadeOutView;
		this._synchronizer = synchronizer;
		
		this._animatorSet = _animatorSetFactory.createAnimatorSet();
		
		Collection<Animator> animatorCollection = new ArrayList<Animator>();
		
		if (fadeInView != null)
		{
			Animator animator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0,1);
			animator.setDuration(duration);
			animatorCollection.add(animator);
		}
		
		if (fadeOutView != null)
		{
			Animator animator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1,0);
			animator.setDuration(duration);
			animatorCollection.add(animator);
		}
		
		// Registering this object as listener is what routes the set's end callback into
		// terminate(true).
		this._animatorSet.addListener(this);
		this._animatorSet.playTogether(animatorCollection);
		
		//	On API level 15 the views are switched to software layers while fading.
		this._needsSoftwareRendering = Build.VERSION.SDK_INT == 15;
	}

	public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
	{
		_handler = handler;
	}
	
	public void start()
	{
		synchronized (_synchronizer)
		{
			// After cancel or completion this is a no-op, so a terminated animator cannot be run
			// again.
			if (!_isTerminated)
			{
				if (_fadeInView != null)
				{
					if (_needsSoftwareRendering)
					{
						_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					}
					
					// The incoming view must be unblocked before its fade starts, otherwise it
					// would stay hidden while its alpha rises.
					_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
				}
				
				if (_fadeOutView != null)
				{
					if (_needsSoftwareRendering)
					{
						_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					}
				}
				
				this._animatorSet.start();
			}
		}
	}
	
	public void cancel()
	{
		terminate(false);
	}
	
	public boolean isCanceled()
	{
		return _isCanceled;
	}
	
	private void terminate(boolean completed)
	{
		synchronized (_synchronizer)
		{
			// Once canceled, every later terminate call does nothing, whether it comes from cancel
			// or from the end callback.
			if (!_isCanceled)
			{
				_isTerminated = true;
				
				if (!completed)
				{
					_isCanceled = true;
					
					// end() jumps the fades to their final alpha and fires onAnimationEnd on this
					// thread, so terminate(true) re-enters under the same reentrant lock. Because
					// _isCanceled is already true, that nested call returns without dispatching
					// the handler.
					if (this._animatorSet.isRunning())
					{
						this._animatorSet.end();
					}
					
					if (_fadeInView != null)
					{
						if (_needsSoftwareRendering)
						{
							_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
						}
					}
					
					if (_fadeOutView != null)
					{
						if (_needsSoftwareRendering)
						{
							_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
						}
					}
				}
						
				// The outgoing view is blocked on both the completed and the canceled path.
				if (_fadeOutView != null)
				{
					_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
				}
				
				// The handler runs only on completion and receives the fade-in view, which may be
				// null.
				if (completed && _handler != null)
				{
					_handler.onDispatch(_fadeInView);
				}
			}
		}
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
		// Not handled
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		terminate(true);
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
		// Not handled
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
		// Not handled
	}
}
