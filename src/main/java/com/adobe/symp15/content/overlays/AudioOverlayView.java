/*
 * Draws a progress image for an audio overlay and hands playback to an AudioPlayable, reusing the
 * playback manager's background or focused playable when its article id and overlay id match.
 * Progress callbacks map the playback fraction onto the pause or play asset list and queue a
 * decode on the background executor. The decode result is stored as the next options, and an
 * invalidate is posted; onDraw then promotes next to current and current to swap. The asset and
 * options fields are shared between the listener, the decode thread and onDraw under _swapLock.
 * Lifecycle callbacks turn progress updates on near or in view and off otherwise, releasing the
 * bitmaps, while taps toggle play and pause.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.IPlayableContent;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.content.overlays.binding.IOverlayActionTarget;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Asset;
import com.adobe.symp15.foliomodel.AudioOverlay;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.OverlayAction;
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
import com.adobe.symp15.utils.MediaUtils;
import com.adobe.symp15.utils.UiUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * A very dumb {@link View} implementation of {@link AudioOverlay}. This class
 * delegates a lot of its work to {@link AudioPlayable}.
 */
public class AudioOverlayView 
extends View 
implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener
{	
	
	/**
	 * The options that were used to decode the current asset
	 */
	private	BitmapFactory.Options	_currentOptions	= null;
	/**
	 * Asset whose bitmap is in _currentOptions; onProgress compares against it to skip a decode of
	 * the image already shown.
	 */
	private Asset _currentAsset = null;
	
	/**
	 * The options that were used to decode the next asset
	 */
	private BitmapFactory.Options _nextOptions = null;
	/**
	 * Asset chosen for decoding, or decoded but not yet drawn; while it or _nextOptions is
	 * non-null, onProgress defers updates instead of queuing another decode.
	 */
	private Asset _nextAsset = null;
	
	/**
	 * BitmapFactory.Options that can be re-used.
	 */
	private BitmapFactory.Options _swapOptions = null;
	
	/**
	 * Locks access to the decode Bitmap and its properties
	 */
	private final Object _swapLock = new Object();
	
	/**
	 * Used for onDraw
	 */
	private final Rect _canvasRect = new Rect();
	
	/**
	 * Stores a progress update, if any, that needs to be handled
	 * before drawing the next bitmap
	 */
	private PendingProgressUpdate _pendingProgressUpdate = null;

	/**
	 * The {@link AudioPlayable} we'll delegate a lot of our work to
	 */
	private AudioPlayable _audioPlayable = null;
	
	/**
	 * Indicates whether we enabled progress updates from below
	 */
	private boolean _progressUpdatesEnabled = false;
	
	/**
	 * This ProgressListener is set on the {@link AudioPlayable}
	 */
	private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener()
	{
		
		@Override
		public void onProgress(boolean isPlaying, int progress, int buffer) 
		{
			synchronized (_swapLock)
			{
				// A swap is still in flight, so only the latest arguments are kept and onDraw
				// replays them after promoting the decoded bitmap.
				if (_nextAsset != null || _nextOptions != null)
				{
					if (_pendingProgressUpdate == null)
						_pendingProgressUpdate = new PendingProgressUpdate();
						
					_pendingProgressUpdate.isPlaying		= isPlaying;
					_pendingProgressUpdate.currentProgress 	= progress;
					_pendingProgressUpdate.maxProgress 		= buffer;					
				}
				else
				{
					// This update is being handled now, so any deferred one is superseded.
					_pendingProgressUpdate = null;
					
					// See which asset list we should extract from...
					List<Asset> list = isPlaying && progress != 0 ? _pauseAssets : _playAssets;
					if (list == null || list.isEmpty())
					{
						// That list is either null or empty :-(
						return;
					}
					
					// A buffer of zero or less gives 0, which avoids dividing by zero. Example:
					// progress 30, buffer 120, 8 assets gives 0.25 and position 2; progress equal
					// to buffer gives 8, which is clamped to 7.
					float progressPct = buffer <= 0 ? 0.0f : (float)progress / buffer;
					int position = Math.min((int)(progressPct * list.size()), list.size() - 1);
					position = Math.max(0, position);
					
					Asset asset = list.get(position);
					// The same asset as the pending or shown one needs no new decode.
					if (asset == null || asset == _nextAsset || asset == _currentAsset)
					{
						return;
					}
					
					_nextAsset = asset;
					// Decoding runs off the calling thread; the runnable reads _nextAsset itself,
					// so repeated submissions decode whatever is newest.
					_executor.execute(_decodeRunnable);
					DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, progress, buffer, _nextAsset.uri); //$NON-NLS-1$
				}
			}			
		}
		
	};
	
	/**
	 * The {@link Runnable} that decodes the next bitmap
	 */
	private final Runnable _decodeRunnable = new Runnable()
	{

		// Synchronized on the runnable so that only one decode runs at a time. _swapLock is held
		// only around the reads and the hand-off, not during the decode, so onProgress and onDraw
		// are not blocked by it.
		@Override
		public synchronized void run() 
		{
			final Asset asset;
			final BitmapFactory.Options options;
			synchronized (_swapLock)
			{
				asset = _nextAsset;
				if (asset == null)
				{
					// Nothing to do? abort.
					return;
				}
				// Taking the swap options and nulling the field hands ownership to this decode, so
				// onDraw cannot also hold them as current.
				options = _swapOptions;
				_swapOptions = null;
			}
			
			/*
			 * Don't attempt to get BitmapFactory.Options from the pool,
			 * we are maintaining our own BitmapFactory.Options.
			 */
			final BitmapFactory.Options resultOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article
					, _overlay
					, _lifecycle.getLifecycleState()
					, asset
					, options);
			
			synchronized (_swapLock)
			{
				// Updates may have been disabled during the decode; onDraw reads the decoded
				// bitmap from inBitmap of these options.
				if (_progressUpdatesEnabled)
				{
					_nextOptions = resultOptions;
					UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
				}
				else
				{
					// If we're not actually updating our progress, we need to recycle the bitmap
					if (resultOptions.inBitmap != null)
						resultOptions.inBitmap.recycle();
				}
			}
		}
	};

	/**
	 * @see {@link IOverlayView#getLifecycleDelegate()}
	 */
	private final OverlayLifecycleDelegate _lifecycle;
	/**
	 * Play and pause lists are chosen by orientation in the constructor and may be null or empty;
	 * _memoryEstimate is fixed at construction.
	 */
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;
	private final AudioOverlay _overlay;
	private final Article _article;
	private final ThreadUtils _threadUtils;
	private final com.adobe.symp15.image.BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;
	private final int _memoryEstimate;
	
	public AudioOverlayView(Context context
			, final Article article
			, final AudioOverlay overlay
			, final Orientation orientation
			, OverlayBindingActionService bindingActionService
			, final BackgroundExecutor executor
			, final ActivityLifecycleService lifecycleService
			, final ThreadUtils threadUtils
			, final MediaUtils mediaUtils
			, final MediaPlaybackManager playbackManager
			, final com.adobe.symp15.image.BitmapFactory bitmapFactory
			, final BitmapUtils bitmapUtils
			, final SignalFactory signalFactory)
	{
		// The context is passed to View; the remaining collaborators come from the caller.
		super(context);
		
		_article = article;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;			
		
		setContentDescription(_overlay.contentDescriptionForAutomation);
		
		// Only PORTRAIT and LANDSCAPE are accepted; any other orientation throws before a playable
		// or lifecycle is created.
		switch (orientation)
		{
			case PORTRAIT:
				_playAssets = _overlay.portraitPlayAssets;
				_pauseAssets = _overlay.portraitPauseAssets;
				break;
			case LANDSCAPE:
				_playAssets = _overlay.landscapePlayAssets;
				_pauseAssets = _overlay.landscapePauseAssets;
				break;
			default:
				throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id); //$NON-NLS-1$ //$NON-NLS-2$
		}
	
		// Use the dimensions of the first "pause asset" to calculate how much memory we'll need to decode them
		if (_pauseAssets == null || _pauseAssets.isEmpty())
		{
			// Zero when there are no pause assets or the first one has no size.
			_memoryEstimate = 0;
		}
		else
		{
			final Dimension dimension = _pauseAssets.get(0).size;
			if (dimension == null)
			{
				_memoryEstimate = 0;
			}
			else
			{
				// We only need 2 assets at a time
				final int count = Math.min(_pauseAssets.size(), 2);
				// Example: five pause assets give a count of 2, so the estimate is twice the
				// estimated byte size for the first asset's width and height.
				_memoryEstimate = count * bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height);
			}
		}
		
		// Background playback reuses the manager's background playable; otherwise the focused
		// content is reused if it is an AudioPlayable for this same article and overlay.
		if (_overlay.continuePlayingInBackground)
		{
			final AudioPlayable backgroundAudioPlayable = playbackManager.getBackgroundAudioPlayable();
			
			if (backgroundAudioPlayable != null
					&& backgroundAudioPlayable.getArticle().getId().equals(_article.getId())
					&& backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id))
			{
				_audioPlayable = backgroundAudioPlayable;
			}
		}
		else
		{
			final IPlayableContent focusContent = playbackManager.getFocusContent();
			
			if (focusContent instanceof AudioPlayable 
					&& ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId())
					&& ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id))	
			{
				_audioPlayable = (AudioPlayable) focusContent;
			}
		}
		
		if (_audioPlayable == null)
		{
			final OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
			
			// A new playable with a fresh tracker is created when nothing was reused; it receives
			// the pause-asset count, which is 0 for a null list.
			_audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), tracker, threadUtils, mediaUtils, playbackManager);
		}
		
		// Proximity callbacks drive enableProgressUpdates: in view or near enables it, while far,
		// outside and exit-far disable it.
		_lifecycle = new OverlayLifecycleDelegate(this, bindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, lifecycleService, signalFactory){
			
			@Override
			public void onInView() 
			{
				super.onInView();
				enableProgressUpdates(true);
			}
			
			@Override
			public void onNear(int position, WindowLocation location) 
			{
				super.onNear(position, location);
				enableProgressUpdates(true);
			}
			
			@Override
			public void onFar(int position, WindowLocation location) 
			{
				super.onFar(position, location);
				enableProgressUpdates(false);
			}
			
			@Override
			public void onOutside() 
			{
				super.onOutside();
				enableProgressUpdates(false);
			}
			
			@Override
			public void onExitFar() 
			{
				super.onExitFar();
				enableProgressUpdates(false);
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();

				// Without background playback, losing focus stops and releases the player.
				if (!_overlay.continuePlayingInBackground)
				{
					_audioPlayable.getPlayDelegate().reset();
					_audioPlayable.getPlayDelegate().release();
				}
			}

			@Override
			public void onAutoStart()
			{
				super.onAutoStart();

				// Auto-start only applies when playback has not progressed yet; tracking and play
				// run on the UI thread, posted there when called from another thread.
				if (_audioPlayable.getProgress() <= 0)
				{
					if (!_threadUtils.isMainThread())
					{
						_threadUtils.postOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								
									_audioPlayable.getTracker().trackStart(true);
									_audioPlayable.getPlayDelegate().play();
							}
							
						}, 0, false);
					}
					else
					{
						_audioPlayable.getTracker().trackStart(true);
						_audioPlayable.getPlayDelegate().play();
					}
				}
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() 
			{
				return IContentLifecycle.ReadyState.FULL;
			}

			// While playing, the view refuses any visibility blocker and returns false without
			// calling super.
			@Override
			public boolean addVisibilityBlocker(Object obj)
			{
				if	(
					_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING
					)
				{
					return false;
				}
				
				return super.addVisibilityBlocker(obj);
			}
			
		};
		
		_gestureListener = new OnGestureListener.SimpleOnGestureListener(){

			@Override
			public boolean onDown(MotionEvent event) 
			{
				// Touches are claimed only while the overlay is in view.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) 
			{
				if	(_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
					return false;
				
				// If they manually tap the overlay and it doesn't auto-start, we count this as a manual start
				_lifecycle.manuallyStart();
				
				final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
				
				// PAUSED and RESET start playback, PLAYING pauses, and any other state throws.
				switch (playDelegate.getPlayState())
				{
					case PAUSED:
					case RESET:
						DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id); //$NON-NLS-1$
						playDelegate.play();
						return true;
						
					case PLAYING:
						DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id); //$NON-NLS-1$
						playDelegate.pause();
						return true;
						
					default:
						throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState()); //$NON-NLS-1$
				}
			}
			
		};
	}
	
	/**
	 * Guarded by _progressUpdatesEnabled, so repeated calls with the same value do nothing.
	 */
	private void enableProgressUpdates(boolean enable)
	{
		if	(enable)
    	{
			if	(!_progressUpdatesEnabled)
			{
				_progressUpdatesEnabled = true;
				
				// Being near or in view removes this view's own visibility blocker, which
				// disabling adds back.
				_lifecycle.removeVisibilityBlocker(this);
				
				// The listener is attached only when either list has assets, so an overlay without
				// images never starts decodes.
				if	(
					(_playAssets != null && _playAssets.size() > 0)
					|| (_pauseAssets != null && _pauseAssets.size() > 0)
					)
				{
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
    		
    	}
		else
		{
			if	(_progressUpdatesEnabled)
			{
				_progressUpdatesEnabled = false;
				
				// Detaching the listener stops new decodes. Recycling and clearing every asset and
				// options reference under the lock leaves no image, so the next enable starts from
				// a blank view.
				_lifecycle.addVisibilityBlocker(this);
				
				_audioPlayable.setProgressListener(null);
				
				synchronized (_swapLock)
				{
					_nextAsset = null;
					
					if	(_nextOptions != null && _nextOptions.inBitmap != null)
					{
						_nextOptions.inBitmap.recycle();
						_nextOptions = null;
					}
					_nextOptions = null;
					
					_currentAsset = null;
					
					if	(_currentOptions != null && _currentOptions.inBitmap != null)
					{
						_currentOptions.inBitmap.recycle();
						_currentOptions = null;
					}
					_currentOptions = null;
					
					if	(_swapOptions != null && _swapOptions.inBitmap != null)
					{
						_swapOptions.inBitmap.recycle();
						_swapOptions = null;
					}
				}
			}
		}
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() 
	{
		return _lifecycle;
	}

	@Override
	public IPlayable getPlayDelegate() 
	{
		return _audioPlayable.getPlayDelegate();
	}

	@Override
	public OverlayTracker getTracker() 
	{
		return _audioPlayable.getTracker();
	}
	
	@Override
	public View getView()
	{
		return this;
	}

	/**
	 * Returns false and leaves the layer type unchanged.
	 */
	@Override
	public boolean setLayerType(int layerType) 
	{
		return false;
	}

	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) 
	{
		// Memory is counted only for NEAR and IN_VIEW, the states in which progress updates are
		// enabled.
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
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() 
	{
		return _gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	/**
	 * The action runs on the UI thread, and delegate.done() is called only after the playable has
	 * executed it.
	 */
	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) 
	{
		// Audio overlays/overlay assets are controlled from the UI thread
		_threadUtils.postOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
			    AudioOverlayView.this._audioPlayable.executeAction(action, delegate, triggeringEvent);
			    delegate.done();
			}
		}, 0, false);
		
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{	
		final Bitmap bitmap;
		
		synchronized (_swapLock)
		{
			// A finished decode is promoted here: the old current options become the swap options
			// handed to the next decode, and the next slot is cleared.
			if (_nextOptions != null)
			{
				bitmap = _nextOptions.inBitmap;
				
				_swapOptions = _currentOptions;
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;
				
				_nextOptions = null;
				_nextAsset = null;
				
				// Handle any pending progress update
				if (_pendingProgressUpdate != null)
				{
					// Because next is already null, this replay takes onProgress's direct branch,
					// which clears the pending update and may queue the following decode.
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying
							, _pendingProgressUpdate.currentProgress
							, _pendingProgressUpdate.maxProgress);
				}						
			}
			else if (_currentOptions != null && _currentOptions.inBitmap != null)
			{
				bitmap = _currentOptions.inBitmap;
			}
			else
			{
				bitmap = null;
			}
			
			// Nothing is drawn while updates are disabled, even if a bitmap is still held.
			if (bitmap != null && _progressUpdatesEnabled)
			{				
				// Aspect-fit and centre. Example: a 400x300 view and a 200x200 bitmap give scale
				// 1.5, a 300x300 rectangle, left 50 and top 0.
				final float scale = Math.min((float)getMeasuredWidth() / bitmap.getWidth(), (float)getMeasuredHeight() / bitmap.getHeight());
				final int calculatedWidth = Math.round(scale * bitmap.getWidth());
				final int calculatedHeight = Math.round(scale * bitmap.getHeight());				
				final int left = Math.round((getMeasuredWidth() - calculatedWidth) / 2);
				final int top = Math.round((getMeasuredHeight() - calculatedHeight) / 2);
				
				_canvasRect.set(left, top, left + calculatedWidth, top + calculatedHeight);
				
				canvas.drawBitmap(bitmap, null, _canvasRect, null);
			}
		}
	}
	
	/**
	 * Latest deferred onProgress arguments; maxProgress holds the buffer value passed to
	 * onProgress.
	 */
	private class PendingProgressUpdate
	{
		public boolean isPlaying;
		public int currentProgress;
		public int maxProgress;
	}
	
}
