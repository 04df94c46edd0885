/*
 * Fullscreen player for the folio's current video overlay. It takes the overlay view model from
 * FolioViewModel, wires a CustomVideoView to fullscreen controls, and keeps the model's play state
 * and seek time in step with the player. The lifecycle runs in order: onResume prepares the video,
 * onReady restores the position and may autoplay, onPause saves state and unprepares, and
 * onDestroy sends the final changes to listeners when finishing. The activity finishes on the
 * fullscreen button, at the end of playback, on a player error, or when the view model stops
 * playing from elsewhere. Each play, pause and stop is also reported to the overlay's analytics
 * tracker.
 */
package com.adobe.symp15.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.analytics.overlays.VideoOverlayTracker;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.folioview.model.ContentViewModel;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.model.VideoOverlayViewModel;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements
		CustomVideoView.OnErrorListener,
		CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener
{
	/*
		Plays the folio's fullscreen video overlay, keeping the play and seek state of the
		overlay's view model up to date.
	 */

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	DeviceUtils _deviceUtils;
	
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;

	private VideoOverlayViewModel _videoViewModel;

	private VideoOverlayTracker _tracker;

	private boolean _isFirstTimeBeingReady = true;
	private boolean _needsAnalyticsStartEvent = false;

	private final boolean _immersiveModeEnabled;

	/*
		If the fullscreen button in the video controls is clicked, we finish the activity. onPause is
		called which updates the view model with the current play/seek state, and onDestroy closes
		CustomVideoView.
	 */
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			finish();
		}
	};
	
	/*
		Plays or pauses the video when the play/pause button of the controls is clicked.
	 */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState data)
		{
			// _needsAnalyticsStartEvent is set on each resume and cleared only when onReady
			// autoplays. So the first manual play after a resume without autoplay logs the start
			// events before the resume event.
			if(data == IPlayable.PlayState.PLAYING)
			{
				if(_needsAnalyticsStartEvent)
				{
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			}
			else if(data == IPlayable.PlayState.PAUSED)
			{
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			}
			else
			{
				throw new IllegalArgumentException("Unexpected play state: " + data);
			}
		}
	};

	public FullscreenVideoActivity()
	{
		// Injection happens in the constructor, not in onCreate, because the final
		// _immersiveModeEnabled below reads _deviceUtils. That makes the order of these two lines
		// required.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The activity cannot run without an overlay, so a missing one fails fast.
		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		if (_videoViewModel == null)
		{
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();
		
		// This handler is removed again in onDestroy, whether or not the activity is finishing.
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
		
		VideoOverlay videoOverlay = _videoViewModel.model;

		setContentView(R.layout.fullscreen_video);
		
		_videoView = (CustomVideoView)findViewById(R.id.videoView);
		_videoView.setDataUri(videoOverlay.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the video shows or hides the controls only for overlays that allow
				// pausing.
				if(_videoViewModel.model.allowPause)
				{
					toggleControlVisibility();
				}
			}	 
		});
		
		_videoControls = (FullscreenCustomVideoControls)findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		// The controls start hidden and appear on the first allowed tap.
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// If we finished playing and are replaying, reset the view model
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
		{
			_videoViewModel.reset();
		}
	}
	
	@Override
	public void onReady()
	{
		// This runs here because the controls need a real height to position against, and the
		// video view reports ready only after layout has taken place.
		adjustVideoControlsPositionInImmersiveMode();
		
		// Restore seek position and controls
		int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Autoplay happens if the model says the video was playing, or on the first ready of an
		// overlay not played in context. Example: playInContext is false, so the first ready logs
		// a video start and plays. A later ready after a resume, with isPlaying false, leaves the
		// video paused.
		if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
		{
			_needsAnalyticsStartEvent = false;
			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}

		// This flag is cleared on every ready, so the "first time" branch above can fire at most
		// once per activity instance.
		_isFirstTimeBeingReady = false;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		adjustVideoControlsPositionInImmersiveMode();
	}
	
	@Override
	public void onFinishedPlaying()
	{
		_tracker.trackVideoStop(_videoView.getProgress());
		
		// The end position is stored as the finished seek time. onCreate compares against it to
		// reset the model when the video is replayed.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();

		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Progress is only meaningful once the player is prepared, so the model is left untouched
		// otherwise.
		if (_videoView.isPrepared())
		{
			// update view model with current position
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// if activity is going away, not just rotating
			if (!isChangingConfigurations() && !isFinishing())
			{
				// When leaving for another app, the model is marked not playing so that returning
				// does not autoplay. On rotation or finish the real state is kept, so a recreated
				// activity resumes playback. DispatchChange.NO keeps these updates silent until
				// onDestroy.
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
			else
			{
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING)
		{
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}
		
		// The player is released on every pause, and onResume prepares it again.
		_videoView.unprepare();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (isFinishing())
		{
			// If we're destroying the activity because it's finishing (rather than a configuration change),
			// send some final notifications.

			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

			if(!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}

		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

		_videoView.close();
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Zero resource ids turn off the exit transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new intent rebuilds the activity, so onCreate reads whichever overlay the view model
		// now holds.
		recreate();
	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() { 
		if (_immersiveModeEnabled) {
			Point pt = new Point();
			// getRealSize includes the system bars. Example: a 1920px-tall display with 120px
			// controls and a 144px navigation bar gives topMargin 1920 - 120 - 144 = 1656.
			getWindowManager().getDefaultDisplay().getRealSize(pt);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
			params.topMargin = pt.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight(); 
			_videoControls.setLayoutParams(params);
		}
	} 

	@Override
	public void onError(MediaPlayer mp, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
		// A playback error is handled like reaching the end: stop is tracked, the position is
		// stored, and the activity finishes.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean result = super.dispatchTouchEvent(ev);

		// While the controls are shown, the auto-hide timer is paused for the length of a touch
		// and restarted when the finger lifts. This stops the controls vanishing mid-gesture. The
		// event is still dispatched first, so child views receive it unchanged.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				_videoControls.setHideTimerEnabled(false);
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return result;
	}

	/*
		Closes the video and finishes the activity when the view model stops playing.
	*/
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object data)
		{
			// Dispatches whose data is this handler itself are ignored.
			if (data != this)
			{
				// if not playing anymore
				if (!_videoViewModel.isPlaying())
				{
					// The video is closed here and again in onDestroy after finish.
					_videoView.close();
					finish();
				}
			}
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();

		// send stop event to analytics, so we know we're leaving the video
		if (!isChangingConfigurations() && !isFinishing())
		{
			// This covers leaving for the background. A finishing activity reports its stop in
			// onDestroy instead, and only for overlays not played in context.
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}

	/*
		Shows or hides the video controls.
	*/
	private void toggleControlVisibility()
	{
		// Every tap, whether it shows or hides the controls, is reported as a start with false.
		_tracker.trackStart(false);
		
		if(_videoControls.getVisibility() == View.VISIBLE)
		{
			// The timer is turned off before hiding and on only after showing, so it never runs
			// while the controls are invisible.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else
		{
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}
}
