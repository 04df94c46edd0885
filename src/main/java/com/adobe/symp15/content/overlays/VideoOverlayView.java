/*
 * Shows one article video overlay, either playing it inline through a CustomVideoView with its
 * controls or handing it to a fullscreen activity. The constructor fills the injected fields, then
 * builds a ContentPlayDelegate subclass and an OverlayLifecycleDelegate subclass. Play, pause,
 * release and reset requests go through the play delegate; when its base call succeeds (for play,
 * also whenever the video is not inline) it runs the matching private method on the UI thread. The
 * lifecycle delegate drives loading: near or in view subscribes to the view model's seek and
 * playing signals, and leaving far or losing focus closes the video and unsubscribes. The
 * VideoOverlayViewModel is shared with the fullscreen activity, so handlers ignore changes whose
 * sender is this view's own video view.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.analytics.overlays.VideoOverlayTracker;
import com.adobe.symp15.content.IPlayableContent;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.delegates.ContentPlayDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.content.overlays.CustomVideoView.OnErrorListener;
import com.adobe.symp15.content.overlays.CustomVideoView.OnFinishedListener;
import com.adobe.symp15.content.overlays.CustomVideoView.OnPlayStateChangeListener;
import com.adobe.symp15.content.overlays.CustomVideoView.OnReadyListener;
import com.adobe.symp15.content.overlays.binding.IOverlayActionTarget;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OverlayAction;
import com.adobe.symp15.foliomodel.PauseOverlayAction;
import com.adobe.symp15.foliomodel.StartOverlayAction;
import com.adobe.symp15.foliomodel.StopOverlayAction;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;
import com.adobe.symp15.folioview.gesture.HasOnDoubleTapListener;
import com.adobe.symp15.folioview.gesture.HasOnGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.folioview.model.ContentViewModel;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.model.VideoOverlayViewModel;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements 	ITrackableOverlay, IPlayableContent, OnErrorListener,
																OnFinishedListener, OnPlayStateChangeListener, OnReadyListener,
																IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

	/**
	 * Filled by the Dagger members injector during the constructor's inject call and null before
	 * it; the lifecycle delegate is built with _executor, so injection must come first.
	 */
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewModel _folioViewModel;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject ThreadUtils _threadUtils;

	/*
	 * MEMBER VARIABLES
	 */
	
	private CustomVideoView _videoView = null;
	/**
	 * The next three fields stay null if initView finds no bounds for the orientation, and
	 * _videoView also stays null when the video does not play inline.
	 */
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;

	/**
	 * Lets prepare add the two view model handlers at most once and lets unload remove them only
	 * if they were added.
	 */
	private boolean _listeningToViewModel = false;
	
	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	private final ContentPlayDelegate _playDelegate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	/**
	 * The bound start action waiting for playback to end; it is completed in onFinishedPlaying and
	 * cancelled by reset, errors or a newer play.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Marks the action whose own posted play is running, so that play does not cancel the action
	 * it belongs to.
	 */
	private IOverlayActionTarget.ExecutionDelegate _startingExecutionDelegate = null;
	private final VideoOverlayTracker _tracker;

	/**
	 * Set by play and cleared by reset; while false, onReady seeks to the view model's seek time
	 * and a tap starts playback instead of toggling it.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so a release during that window does not
	 * record a video stop.
	 */
	private boolean _launchingFullScreen = false;

	public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation, OverlayBindingActionService overlayBinder, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		super(context);

		_article = article;
		_videoViewModel = videoViewModel;
		_orientation = orientation;

		// Must run before _tracker, the delegates and any handler use the injected services.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();

		initView();

		if (_videoViewModel.model.contentDescriptionForAutomation != null) {
			this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		// Each override lets the base delegate decide whether the state change is allowed and only
		// then touches the view, always on the UI thread.
		_playDelegate = new ContentPlayDelegate(this) {
			public boolean play() {
				boolean success = false;

				// Non-inline videos count as played even if the base play refuses, so a request
				// always opens the fullscreen activity.
				if (super.play() || !_videoViewModel.model.playInContext) {
					success = true;

					_threadUtils.runOnUiThread(new Runnable() {
						public void run() {
							VideoOverlayView.this.play();
						}
					});
				}

				return success;
			}

			public boolean pause() {
				boolean success = false;

				if (super.pause()) {
					success = true;

					_threadUtils.runOnUiThread(new Runnable() {
						public void run() {
							VideoOverlayView.this.pause();
						}
					});
				}

				return success;
			}

			public void release() {
				super.release();

				_threadUtils.runOnUiThread(new Runnable() {
					public void run() {
						VideoOverlayView.this.release();
					}
				});
			}

			public boolean reset() {
				boolean success = false;

				if (super.reset()) {
					success = true;

					_threadUtils.runOnUiThread(new Runnable() {
						public void run() {
							VideoOverlayView.this.reset();
						}
					});
				}

				return success;
			}

			public boolean changeVolume(float newVolume) {
				return super.changeVolume(newVolume);
			}
		};

		// Auto-start settings come from the overlay model; the overrides below hook loading,
		// tracking and playback into the lifecycle callbacks.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, overlayBinder, _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _executor, activityLifecycleService, signalFactory) {
			@Override
			public void onNear(int distance, WindowLocation wl) {
				super.onNear(distance, wl);
				// Both near and in-view call prepare, which is harmless to repeat because of the
				// listening flag.
				prepare();
			}
			
			@Override
			public void onInView() {
				super.onInView();
				_tracker.trackView();
				prepare();
			}
			
			@Override
			public void onAutoStart() {
				_tracker.trackStart(true);
				// Auto start records the start as automatic and then goes through the play
				// delegate; the posted private play records a second, manual start only if the
				// overlay is IN_VIEW.
				getPlayDelegate().play();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Suspend activity while we are out of view.
				_playDelegate.reset();
				unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				// Always reports full readiness, whatever the video's own state.
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object blocker) {
				boolean success = false;

				// While the video is playing, blockers are refused and false is returned, so
				// playback cannot be hidden by a blocker.
				if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) {
					success = super.addVisibilityBlocker(blocker);
				}

				return success;
			}
		};

		// Restores playback already recorded in the shared view model; the posted private play
		// still does nothing unless the overlay is IN_VIEW when it runs.
		if (videoViewModel.isPlaying()) {
			_playDelegate.play();
		}
	}

	private void initView() {
		Rect bounds;

		// Any orientation other than PORTRAIT uses the landscape bounds.
		if (this._orientation == Orientation.PORTRAIT) {
			bounds = _videoViewModel.model.portraitBounds;
		} else {
			bounds = _videoViewModel.model.landscapeBounds;
		}
		
		if (bounds == null) {
			// With no bounds nothing is inflated and no controls or container are looked up.
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
		} else {

			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
			this.setLayoutParams(layout);

			inflate(this.getContext(), R.layout.video_overlay_view, this);

			_videoControls = (CustomVideoControls) findViewById(R.id.video_controls);

			// Only inline videos get a video view, its listeners and the control signals; the
			// playInContext checks elsewhere guard every use of _videoView that depends on this.
			if (_videoViewModel.model.playInContext) {
				_videoView = (CustomVideoView) findViewById(R.id.video_view_control);

				_videoView.setDataUri(_videoViewModel.model.uri);

				_videoView.addOnFinishedListener(this);
				_videoView.addOnReadyListener(this);
				_videoView.addOnErrorListener(this);
				_videoView.addOnPlayStateChangeListener(this);
				_videoView.setSize(new Dimension(bounds.width(), bounds.height()));
				_videoControls.setCustomVideoView(_videoView);
				_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
				_videoControls.getFullscreenClickedSignal().add(this._fullScreenClickedHandler);
				_videoView.getCreatingMediaPlayerSignal().add(this._creatingMediaPlayerHandler);
			}

			_videoContainer = this.findViewById(R.id.video_view_container);

			// initialize state to NOT VISIBLE.
			_videoContainer.setVisibility(View.INVISIBLE);
			_videoControls.setVisibility(View.INVISIBLE);
		}
	}

	private void prepare() {
		// Non-inline videos never subscribe, since they have no view to seek or play.
		if (_videoViewModel.model.playInContext && _listeningToViewModel == false) {
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}

	/**
	 * Called on leaving far range, on losing focus and after a playback error; closes the inline
	 * video and drops the view model subscriptions.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
			if (_videoView != null) {
				_videoView.close();
			}

			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Always declines to change the layer type.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		// Reports no memory use in every lifecycle state.
		return 0;
	}

	/**
	 * Ignored unless the overlay is IN_VIEW, so off-screen auto-start or bound actions do not
	 * start playback. A pending start action is cancelled because a newer play supersedes it,
	 * except for the play that the start action itself requested.
	 */
	private void play() {
		// The marker is read and cleared before the IN_VIEW check, so it never outlives one play
		// attempt. Example: start action A sets both fields to A and posts play; here
		// startingDelegate == A, so A is kept until onFinishedPlaying. A later tap finds
		// startingDelegate null and cancels A.
		IOverlayActionTarget.ExecutionDelegate startingDelegate = _startingExecutionDelegate;
		_startingExecutionDelegate = null;
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			_tracker.trackStart(false);

			if (_currentExecutionDelegate != null && _currentExecutionDelegate != startingDelegate) {
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}

			_hasPlayedSinceLastReset = true;

			_lifecycleDelegate.manuallyStart();

			if (_videoViewModel.model.playInContext) {
				playVideo();
			} else {
				launchFullScreenActivity();
			}
		}
	}

	private void launchFullScreenActivity() {

		// Starts from the view model's flag; for a prepared inline video the real state wins, e.g.
		// a PLAYING video gives true and is then paused here so fullscreen resumes it.
		boolean shouldPlay = _videoViewModel.isPlaying();

		if (_videoViewModel.model.playInContext) {
			// Pause if in context so the device audio resources get released,
			// but remember whether we were playing so playback can continue
			// in the fullscreen view.

			// We may get a request for full screen before we are ready to
			// view. So, keep the view model's playing flag in that case.
			if (_videoView.isPrepared()) {
				shouldPlay = _videoView.getState() == CustomVideoView.State.PLAYING;
			}

			_videoView.pause();
		} else {
			// Videos that don't play in context always play fullscreen.
			shouldPlay = true;
		}

		_launchingFullScreen = true;
		// Clears the media focus before handing off; the flag above keeps the release this may
		// lead to from counting as a video stop.
		_mediaManager.setFocusContent(null);
		_videoViewModel.setPlaying(shouldPlay, _videoView, ContentViewModel.DispatchChange.NO);
		// The seek bar position is stored so the fullscreen activity can continue from the same
		// point.
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

		// Publishes this overlay's view model as the one the fullscreen activity shows.
		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
		// This allows us to launch on top of the FolioViewActivity.
		Intent launch = new Intent(this.getContext(), FullscreenVideoActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.getContext().startActivity(launch);
		_launchingFullScreen = false;
	}

	private void playVideo() {
		_videoContainer.setVisibility(View.VISIBLE);

		// A start is only tracked once the player is prepared; for an unprepared video onReady
		// records it instead.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}
		_videoView.play();
	}

	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}

		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	private void release() {
		if (_videoViewModel.model.playInContext) {
			// Skips the stop record while handing off to fullscreen, because playback continues
			// there.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && _launchingFullScreen == false) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
			_videoView.unprepare();
		}
	}

	/**
	 * Returns the overlay to its initial state: pending action cancelled, video rewound to the
	 * start, controls and container hidden, and the view model reset.
	 */
	private void reset() {
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		_hasPlayedSinceLastReset = false;

		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}
		_videoViewModel.reset();
	}

	@Override
	public void onFinishedPlaying() {
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}
		// The end position is remembered so the seek and toggle handlers can tell a finished video
		// from one merely paused.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		// Videos that hide when finished go fully back to the reset state; others stay paused on
		// the last frame.
		if (_videoViewModel.model.hideWhenFinishedPlaying) {
			_playDelegate.reset();
		} else {
			_playDelegate.pause();
		}

		// Completes the start action that began this playback, letting its binding continue.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
	}

	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void onReady() {
		// Records the start deferred by playVideo when the player only became ready after play was
		// requested.
		if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}

		// If we are ready and we haven't controlled the playing video, seek it to
		// where it needs to be.
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}

	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
		// Pause and stop complete their delegate immediately, before the posted work runs; a start
		// keeps its delegate until playback ends. An inline video that is already playing leaves
		// the delegate neither stored nor completed.
		if (action instanceof StartOverlayAction) {
			// be lenient. If we are playing and we're supposed to be, do nothing.
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
				// Only one start action is tracked at a time; an older one is cancelled in favour
				// of this one.
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
				}
				_currentExecutionDelegate = delegate;
				_startingExecutionDelegate = delegate;

				this.post(new Runnable() {
					@Override
					public void run() {
						_playDelegate.play();
					}
				});
			}
		} else if (action instanceof PauseOverlayAction) {
			this.post(new Runnable() {
				@Override
				public void run() {
					_playDelegate.pause();
				}
			});
			delegate.done();
		} else if (action instanceof StopOverlayAction) {
			this.post(new Runnable() {
				@Override
				public void run() {
					_playDelegate.reset();
				}
			});
			delegate.done();
		}
	}

	/**
	 * HasOnGestureListener and HasOnDoubleTapListener implementations for video overlays.
	 */

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

		public boolean onDown(MotionEvent e) {
			// Holding a finger on the overlay keeps visible controls from auto-hiding until the
			// finger lifts.
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
			}
			return true;
		}

		public boolean onUp(MotionEvent e) {
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
			}
			// return false so we don't consume gesture
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean handled = false;

			// Disabling pause is only supported for inline auto-start videos, which ignore taps
			// entirely; any other combination logs a warning and handles the tap as usual.
			if (!_videoViewModel.model.allowPause) {
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
					// non-pausable auto-starting videos ignore taps
					return handled;
				}
				DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
			}

			// Don't try to pause if someone tried it before we first played.
			if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
				if (!_videoViewModel.model.allowPause) {
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
						return handled;
					}
					DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
				}

				// With controls shown by default, a tap only toggles the controls; otherwise it
				// toggles playback.
				if (_videoViewModel.model.showControlsByDefault) {
					_tracker.trackStart(false);
					// Visible becomes INVISIBLE and anything else becomes VISIBLE.
					int controlsVisible = _videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
					_videoControls.setVisibility(controlsVisible);
					// If we're starting the visibility of the controls, and we're
					// showing them by default, then we need to make sure we start
					// the hide timer.
					if (_videoControls.getVisibility() == View.VISIBLE) {
						_videoControls.setHideTimerEnabled(true);
					}
					handled = true;
				} else {
					// If we are playing, then pause and vice versa.
					if (_videoView.getState() == CustomVideoView.State.PLAYING) {
						_playDelegate.pause();
					} else {
						_playDelegate.play();
					}
					handled = true;
				}
			} else {
				// Before the first play since reset, or for a non-inline video, a tap starts
				// playback (for non-inline videos, the fullscreen activity).
				_playDelegate.play();
				handled = true;
			}

			return handled;
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

		@Override
		public void onDispatch(Object sender) {
			// disregard actions from self
			if (sender != _videoView) {
				// Non-inline videos always go the pause route here, so a playing flag set
				// elsewhere never opens fullscreen from this handler.
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}

	};

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView source) {
			// Let the media manager know that we are now the content in focus.
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}

	};

	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {

		/**
		 * We received a new seek time. Seek to it if we did not trigger the change, unless it is the
		 * finished position of a video that hides when finished, in which case the video is reset.
		 */
		@Override
		public void onDispatch(CustomVideoView sender) {
			if (sender != _videoView) {
				// Example: if a finished video stored end position 120 and another view sets the
				// seek time to 120, a hide-when-finished video is reset instead of showing its
				// last frame; any other seek time is applied to both the video and the seek bar.
				if (_videoViewModel.getSeekTime() != _videoViewModel.getFinishedSeekTime()) {
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				} else {
					// auto-reset videos will only have their end state exposed if specifically sought out
					if (_videoViewModel.model.hideWhenFinishedPlaying) {
						_playDelegate.reset();

					} else {
						int seekTime = _videoViewModel.getSeekTime();
						_videoView.seekTo(seekTime, true);
						_videoControls.setSeekBarProgress(seekTime);
					}
				}
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState sender) {
			if (sender == IPlayable.PlayState.PLAYING) {
				// Check for a restart.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
					_videoView.seekTo(0, true);
				}
				_playDelegate.play();
			} else if (sender == IPlayable.PlayState.PAUSED) {
				_playDelegate.pause();
			} else {
				// The controls are only expected to report PLAYING or PAUSED.
				throw new IllegalArgumentException("Unexpected play state: " + sender);
			}
		}
	};

	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void sender) {
			launchFullScreenActivity();
		}
	};

	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

		// A failed playback cannot finish, so any waiting start action is cancelled rather than
		// completed.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		// Only when the pause is accepted is the video closed and rewound, so a later play starts
		// clean.
		if (_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public void onPlayStateChange(Playing playState) {
		// Mirrors play and pause changes made by the video view itself into the play delegate and
		// the tracker, keeping the shared state in step.
		if (_videoViewModel.model.playInContext) {
			if (playState == Playing.NO) {
				_playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
			} else {
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	/**
	 * Works around the Android media compositor freezing the stream (audio and video) on API level 16:
	 * after the system UI switches to fullscreen while a video plays, the video is invalidated shortly
	 * afterwards so it keeps rendering.
	 */
	@Override
	public void onWindowSystemUiVisibilityChanged(int visible) {
		if (android.os.Build.VERSION.SDK_INT == 16 && _videoView != null) {
			if (_videoView.isPlaying() && (visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
				// The 400 ms delay lets the system UI change settle before the redraw is
				// requested.
				this.postDelayed(new Runnable() {
					@Override
					public void run() {
						DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
						_videoView.invalidate();
					}
				}, 400);
			}
		}
	}

}
