package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import javax.inject.Inject;

/**
 * A compound control with basic video controls for a CustomVideoView.
 */
public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
		CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener  {
	/**
	 * The CustomVideoView that this set of controls controls.
	 */
	protected CustomVideoView _videoView;
	
	@Inject
	SignalFactory _signalFactory;
	
	/**
	 * Boolean that indicates if the video was playing when the user grabbed
	 * the timeline thumb, so we can start playback again once it's released.
	 */
	private boolean _wasPlaying;
	
	/**
	 * The progress to use as the initial seeker position when the view is ready, in milliseconds.
	 */
	private int _seekToWhenReady = 0;

	/**
	 * Dispatched when the user toggles the play/pause button. Will notify registered listeners
	 * what the new state should be. (Actual video state will not change until library has done
	 * processing and notifies via onPlayStateChange.)
	 */
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	/**
	 * Runnable invoked after 4 seconds to hide the controls.
	 */
	private Runnable _hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			CustomVideoControls.this.setVisibility(INVISIBLE);
		}
	};
	
	public enum FullscreenState { YES, NO }

	/**
	 * Play/pause button for this video.
	 */
	private final ImageButton _togglePlayButton;

	/**
	 * Seek bar for seeking to different frames.
	 */
	private final SeekBar _seekBar;
	
	/**
	 * Button for toggling fullscreen mode.
	 */
	private final ImageButton _fullscreenButton;

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		// The injected factory is only set by the inject call above, so both signals must be
		// created after it and before any click can dispatch.
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		
		// Inflating with this as root must come before the findViewById calls below, which would
		// otherwise return null.
		inflate(getContext(), R.layout.custom_video_controls, this);

		_togglePlayButton = (ImageButton) findViewById(R.id.play_pause_toggle);
		_togglePlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (CustomVideoControls.this._videoView != null) {
					// Request the opposite of the current play state.
					if (_videoView.isPlaying()) {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}

					// Restart the countdown that hides the controls.
					setHideTimerEnabled(true);
				}
			}
		});
		_fullscreenButton = (ImageButton) findViewById(R.id.fullscreen_toggle);
		_fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});
		_seekBar = (SeekBar) findViewById(R.id.seeker);
		_seekBar.setOnSeekBarChangeListener(this);
	}


	/**
	 * Sets the CustomVideoView instance that this control will control.
	 */
	public void setCustomVideoView(CustomVideoView videoView) {
		// Set listeners for events when the video's state changes.
		// Un-register this as listener from the old view, if it exists.
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		
		_videoView = videoView;
		
		// No null check on the new view; passing null throws here after the old view was already
		// unregistered.
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress(int progress) {
		// Stored as well as applied because onReady resets the bar's max to the video duration and
		// then reapplies this value; set before ready, the bar may clamp it to its old max.
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	/**
	 * If enabled, start a 4 second countdown that hides this view.
	 * If disabled, remove the countdown to hide this view, if any.
	 */
	public void setHideTimerEnabled(boolean enabled) {
		// If visible, re-start the timer until the view hides.
		if (this.getVisibility() == VISIBLE) {
			if (enabled) {
				// Removing first means repeated calls restart the 4000 ms countdown instead of
				// queuing several hides.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000L);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}
	
	void setFullscreenState(final FullscreenState state) {
		if (state == null) {
			throw new IllegalArgumentException("State must be non-null!");
		}
		if (state == FullscreenState.YES) {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_zoom_in));
		} else {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_zoom_out));
		}
	}
	
	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	@Override
	public void onReady() {
		if (_videoView != null) {
			// Progress is in milliseconds, so the bar's max is the duration in the same unit: a 90
			// s video gives a range of 0 to 90000.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int currentTimeMillis) {
		// Updates from playback come in while the user drags too; onProgressChanged ignores them
		// because byUser is false, so no seek loop starts.
		_seekBar.setProgress(currentTimeMillis);
	}

	/**
	 * Updates the play/pause button icon to match the video's play state.
	 */
	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
		Resources res = getResources();
		if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
			_togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_pause));
		} else {
			_togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_play));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
		// If updated by user, prompt video to seek to that position.
		if (_videoView != null && byUser) {
			// Reads the bar rather than the progress argument; both hold the same value here
			// because the bar has already been updated when this fires.
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// When start tracking touch, pause first. If we were playing,
		// playback resumes when tracking stops.
		if (_videoView != null) {
			// Only sets the flag, never clears it; onStopTrackingTouch is the one place it is
			// reset, so a drag without a stop leaves it true.
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}
			// Pausing happens even when not playing, so this holds a video that is still loading
			// or paused still during the drag.
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// If was playing before tracking prompted pause, resume playing.
		if (_videoView != null) {
			if (_wasPlaying) {
				_videoView.play();
			}
			// Cleared after each drag so a later drag that starts while paused does not resume
			// playback.
			_wasPlaying = false;
		}
	}
}
