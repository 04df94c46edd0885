package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.IPlayableContent;
import com.adobe.symp15.content.delegates.ContentPlayDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.content.overlays.binding.IOverlayActionTarget;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.ImageSequenceOverlay;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.OverlayAction;
import com.adobe.symp15.foliomodel.PauseOverlayAction;
import com.adobe.symp15.foliomodel.ResetOverlayAction;
import com.adobe.symp15.foliomodel.StartOverlayAction;
import com.adobe.symp15.foliomodel.StopOverlayAction;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.gesture.HasOnDoubleTapListener;
import com.adobe.symp15.folioview.gesture.HasOnGestureListener;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.UiUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * View for an image sequence (a "360" object): the overlay's frames for the orientation, played at
 * its frame rate, started automatically or by a tap, scrubbed by a horizontal swipe. Frames are
 * decoded one at a time on the background executor into reused bitmaps, as AudioOverlayView
 * decodes its progress frames, and dropped when the view leaves the near window.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, IOverlayActionTarget, IPlayableContent, HasOnGestureListener, HasOnDoubleTapListener
{
	@Inject BackgroundExecutor _executor;
	@Inject com.adobe.symp15.image.BitmapFactory _bitmapFactory;
	@Inject OverlayBindingActionService _bindingService;
	@Inject SignalFactory _signalFactory;
	@Inject ThreadUtils _threadUtils;

	private final Article _article;
	private final ImageSequenceOverlay _overlay;
	/**
	 * The frames in play order (reversed when the overlay says so).
	 */
	private final List<Asset> _frames;
	private final int _frameDuration;
	/**
	 * Bytes for two decoded frames, reported for NEAR and IN_VIEW only.
	 */
	private final int _memoryEstimate;
	private final OverlayTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycle;
	private final ContentPlayDelegate _playDelegate;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	/**
	 * The frame shown, or to be shown once decoded, and the passes played since the last start;
	 * both only touched on the UI thread.
	 */
	private int _frame = 0;
	private int _loopsDone = 0;
	/**
	 * Swipe movement not yet turned into frames.
	 */
	private int _scrubDistance = 0;

	/**
	 * Decoding state, guarded by _swapLock: the frame drawn, the frame decoded and waiting for the
	 * next draw, and a spare whose bitmap the next decode reuses. While a decode is under way or
	 * its frame is not drawn yet, no other decode starts; onDraw asks for the latest frame then.
	 */
	private final Object _swapLock = new Object();
	private BitmapFactory.Options _currentOptions = null;
	private Asset _currentAsset = null;
	private BitmapFactory.Options _nextOptions = null;
	private Asset _nextAsset = null;
	private BitmapFactory.Options _swapOptions = null;
	private boolean _framesEnabled = false;
	private final Rect _canvasRect = new Rect();

	/**
	 * Steps playback one frame after each frame duration, on the UI thread. At the end of the last
	 * pass (see ImageSequenceOverlay.loopCount: negative plays forever, otherwise at least one and
	 * at most loopCount passes) playback pauses on the last frame if autoPlayStopAtLast is set, else
	 * on the first.
	 */
	private final Runnable _playRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING)
			{
				return;
			}
			if (_frame == _frames.size() - 1)
			{
				_loopsDone++;
				// E.g. loopCount 0 or 1 pauses after one pass, 3 after three. The last frame stays
				// up one frame duration before the pause.
				if (_overlay.loopCount >= 0 && _loopsDone >= Math.max(1, _overlay.loopCount))
				{
					if (!_overlay.autoPlayStopAtLast)
					{
						// Rewound before pausing, so the first frame is what stays shown.
						showFrame(0);
					}
					_playDelegate.pause();
					return;
				}
			}
			// From the last frame this wraps to frame 0 and the next pass begins.
			showFrame((_frame + 1) % _frames.size());
			_threadUtils.postOnUiThread(this, _frameDuration, true);
		}
	};

	private final Runnable _decodeRunnable = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			final Asset asset;
			final BitmapFactory.Options options;
			synchronized (_swapLock)
			{
				asset = _nextAsset;
				// Null when the frames were disabled or the request was already taken.
				if (asset == null)
				{
					return;
				}
				// The spare is taken out under the lock, so enableFrames(false) can't recycle a
				// bitmap that is being decoded into. It is null for the first two decodes.
				options = _swapOptions;
				_swapOptions = null;
			}

			// Decoded outside the lock, so onDraw isn't held up. _nextAsset stays set, which
			// blocks further requests until onDraw swaps.
			final BitmapFactory.Options resultOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, options);

			synchronized (_swapLock)
			{
				if (_framesEnabled)
				{
					_nextOptions = resultOptions;
					UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
				}
				else
				{
					// The frames were dropped while this one decoded.
					if (resultOptions.inBitmap != null)
					{
						resultOptions.inBitmap.recycle();
					}
					return;
				}
			}
			_lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
		}
	};

	public ImageSequenceOverlayView(final Article article, final ImageSequenceOverlay overlay, Context context, Orientation orientation, BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService)
	{
		super(context);

		// The collaborators the constructor doesn't get come from the graph, before anything uses
		// them.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;
		_tracker = new OverlayTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);
		setContentDescription(overlay.contentDescriptionForAutomation);

		List<Asset> frames = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
		// Copied, so reversing doesn't change the overlay's list. A missing list gives an empty
		// sequence.
		_frames = frames == null ? new ArrayList<Asset>() : new ArrayList<Asset>(frames);
		if (overlay.reverseImageOrder)
		{
			Collections.reverse(_frames);
		}
		// E.g. 25 frames per second gives 40 ms per frame.
		_frameDuration = Math.round(1000 / overlay.framesPerSecond);

		final Dimension size = _frames.isEmpty() ? null : _frames.get(0).size;
		// In steady state one bitmap is drawn and one is decoding or waiting, since decodes reuse
		// the spare. A single-frame sequence needs only one.
		_memoryEstimate = size == null ? 0 : Math.min(_frames.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);

		_playDelegate = new ContentPlayDelegate(this)
		{
			@Override
			public boolean play()
			{
				// An empty sequence never plays.
				if (_frames.isEmpty() || !super.play())
				{
					return false;
				}
				// Starting on the last frame, the first step back to the first frame is no pass.
				_loopsDone = _frame == _frames.size() - 1 ? -1 : 0;
				// The first step comes one frame duration after the start.
				_threadUtils.postOnUiThread(_playRunnable, _frameDuration, true);
				return true;
			}

			@Override
			public boolean pause()
			{
				// Removed before super.pause, so a pending step is dropped even when the delegate
				// says it wasn't playing.
				_threadUtils.removeUiThreadRunnable(_playRunnable);
				if (!super.pause())
				{
					return false;
				}
				_tracker.trackStop();
				return true;
			}

			@Override
			public boolean reset()
			{
				// Paused first, so no queued step moves the frame after the rewind.
				pause();
				if (!_frames.isEmpty())
				{
					showFrame(0);
				}
				return super.reset();
			}
		};

		_lifecycle = new OverlayLifecycleDelegate(this, _bindingService, overlay.autoStart, overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				_tracker.trackView();
				enableFrames(true);
			}

			@Override
			public void onNear(int position, WindowLocation location)
			{
				super.onNear(position, location);
				// Playback runs only in view, but the frames stay decoded while NEAR.
				_playDelegate.pause();
				enableFrames(true);
			}

			@Override
			public void onFar(int position, WindowLocation location)
			{
				super.onFar(position, location);
				_playDelegate.pause();
				enableFrames(false);
			}

			@Override
			public void onOutside()
			{
				super.onOutside();
				_playDelegate.pause();
				enableFrames(false);
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				_playDelegate.pause();
				enableFrames(false);
			}

			/**
			 * Leaving the page rewinds, so coming back starts over (and may auto-start again).
			 */
			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				// Run on the UI thread, where the frame and playback state are touched.
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_playDelegate.reset();
					}
				});
			}

			@Override
			public void onAutoStart()
			{
				super.onAutoStart();
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A running playback is left alone; play would set _loopsDone again.
						if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING)
						{
							_tracker.trackStart(true);
							_playDelegate.play();
						}
					}
				});
			}
		};

		// With no frames there is nothing to decode, so it is ready at once. enableFrames(false)
		// never sets NONE then.
		if (_frames.isEmpty())
		{
			_lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
		}

		_gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent event)
			{
				_scrubDistance = 0;
				// Only a view in view claims the gesture.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				if (!_overlay.tapEnabled || _frames.isEmpty() || _lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
				{
					return false;
				}
				_lifecycle.manuallyStart();
				if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING)
				{
					_playDelegate.pause();
				}
				else
				{
					_tracker.trackStart(false);
					_playDelegate.play();
				}
				return true;
			}

			/**
			 * A horizontal drag scrubs the frames and stops playback; other drags go to the
			 * article.
			 */
			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
			{
				// Needs two frames. Only a drag mostly along x scrubs; equal x and y go to the
				// article.
				if (!_overlay.swipeEnabled || _frames.size() < 2 || Math.abs(delta.x) <= Math.abs(delta.y))
				{
					return null;
				}
				_lifecycle.manuallyStart();
				_playDelegate.pause();
				_tracker.trackStart(false);
				return new OnGestureListener.ScrollDescriptor();
			}

			/**
			 * The view's width spans the whole sequence once: dragging the content left by
			 * width / frames steps one frame on, dragging it right one frame back.
			 */
			@Override
			public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D fullDelta, OnGestureListener.ScrollDescriptor descriptor)
			{
				_scrubDistance += delta.x;
				// E.g. width 720 with 36 frames gives 20 px a frame. +50 px steps 2 frames and
				// keeps 10. Division truncates, so -50 steps -2 and keeps -10. The step is at
				// least 1 when the view is narrower than the frame count.
				final int step = Math.max(1, getWidth() / _frames.size());
				final int frames = _scrubDistance / step;
				if (frames != 0)
				{
					_scrubDistance -= frames * step;
					showFrame(scrubbedFrame(frames));
				}
				// The horizontal movement is consumed; none of the vertical.
				return new OnGestureListener.Vector2D(delta.x, 0);
			}
		};
	}

	/**
	 * The frame the given number of frames from the current one: wrapping round when the view is
	 * circular, else held at the first or last.
	 */
	private int scrubbedFrame(int frames)
	{
		final int count = _frames.size();
		final int frame = _frame + frames;
		if (_overlay.circularViewEnabled)
		{
			// Modulo twice for negative sums: e.g. count 36 and frame -3 give 33.
			return ((frame % count) + count) % count;
		}
		// Without wrapping, the frame stops at the first or last.
		return Math.max(0, Math.min(count - 1, frame));
	}

	/**
	 * Makes the given frame current and has it decoded; on the UI thread.
	 */
	private void showFrame(int frame)
	{
		_frame = frame;
		requestDecode();
	}

	private void requestDecode()
	{
		synchronized (_swapLock)
		{
			// With a decode in flight or its result undrawn, nothing starts. onDraw asks again
			// after the swap with the latest _frame.
			if (!_framesEnabled || _frames.isEmpty() || _nextAsset != null || _nextOptions != null)
			{
				return;
			}
			final Asset asset = _frames.get(_frame);
			// Identity comparison: the frame already shown is not decoded again.
			if (asset == _currentAsset)
			{
				return;
			}
			_nextAsset = asset;
		}
		_executor.execute(_decodeRunnable);
	}

	/**
	 * Idempotent. Enabling decodes the current frame; disabling drops every decoded bitmap, so the
	 * estimate of 0 for FAR and beyond holds. A decode under way recycles its own result.
	 */
	private void enableFrames(boolean enable)
	{
		synchronized (_swapLock)
		{
			if (_framesEnabled == enable)
			{
				return;
			}
			_framesEnabled = enable;
			if (!enable)
			{
				// A queued decode finds no asset and returns; one under way sees _framesEnabled
				// false.
				_nextAsset = null;
				_currentAsset = null;
				for (BitmapFactory.Options options : new BitmapFactory.Options[] { _nextOptions, _currentOptions, _swapOptions })
				{
					if (options != null && options.inBitmap != null)
					{
						options.inBitmap.recycle();
					}
				}
				_nextOptions = null;
				_currentOptions = null;
				_swapOptions = null;
			}
		}
		if (enable)
		{
			requestDecode();
		}
		else if (!_frames.isEmpty())
		{
			// An empty sequence stays FULL.
			_lifecycle.setReadyState(IContentLifecycle.ReadyState.NONE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		boolean swapped = false;
		synchronized (_swapLock)
		{
			// The decoded frame becomes current; the one it replaces is the spare for the next
			// decode.
			if (_nextOptions != null)
			{
				_swapOptions = _currentOptions;
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;
				_nextOptions = null;
				_nextAsset = null;
				swapped = true;
			}

			final Bitmap bitmap = _currentOptions == null ? null : _currentOptions.inBitmap;
			if (bitmap != null && _framesEnabled)
			{
				// Aspect-fit and centre, as AudioOverlayView draws.
				final float scale = Math.min((float) getMeasuredWidth() / bitmap.getWidth(), (float) getMeasuredHeight() / bitmap.getHeight());
				final int width = Math.round(scale * bitmap.getWidth());
				final int height = Math.round(scale * bitmap.getHeight());
				final int left = (getMeasuredWidth() - width) / 2;
				final int top = (getMeasuredHeight() - height) / 2;
				_canvasRect.set(left, top, left + width, top + height);
				canvas.drawBitmap(bitmap, null, _canvasRect, null);
			}
		}

		// A frame asked for while this one was decoding is decoded now.
		if (swapped)
		{
			requestDecode();
		}
	}

	/**
	 * Carried out on the UI thread; the delegate is done once the action is applied.
	 */
	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type type)
	{
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (action instanceof StartOverlayAction)
				{
					if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING)
					{
						// Counted as automatic only when the binding fires on ENTERVIEW.
						_tracker.trackStart(type == OnEventOverlayBinding.Type.ENTERVIEW);
						_playDelegate.play();
					}
				}
				else if (action instanceof PauseOverlayAction)
				{
					_playDelegate.pause();
				}
				else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction)
				{
					_playDelegate.reset();
				}
				else
				{
					DpsLog.d(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s ignores %s", _overlay.id, action.getClass().getSimpleName());
				}
				// Done even for actions this view ignores.
				delegate.done();
			}
		});
	}

	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycle;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		switch (lifecycleState)
		{
			case NEAR:
			case IN_VIEW:
				return _memoryEstimate;
			default:
				return 0;
		}
	}

	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}
}
