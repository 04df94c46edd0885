package com.adobe.symp15.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A video view that is backed by a {@link TextureView} and {@link MediaPlayer}. Wraps common {@link MediaPlayer}
 * members and listeners.
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

    /**
     * Lifecycle: UNPREPARED -> PREPARING via prepare(), PREPARING -> READY via onPrepared, READY
     * <-> PLAYING via play()/pause(). unprepare() and close() return to UNPREPARED from any state.
     */
    public enum State {
        UNPREPARED, PREPARING, READY, PLAYING
    }

    /**
     * Called when the view is ready to receive play commands.
     */
    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Called when the {@link MediaPlayer} has finished playing the video.
     */
    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    /**
     * Called at a regular interval. Pass a seek position in milliseconds.
     */
    public interface OnProgressListener {
        void onProgress(int position);
    }

    /**
     * Called when an error has occurred.
     */
    public interface OnErrorListener {
        void onError(MediaPlayer player, int what, int extra);
    }

    /**
     * Called whenever the play state changes.
     */
    public interface OnPlayStateChangeListener {
        enum Playing {
            YES, NO
        }

        /**
         * @param playing Indicates whether the video is currently playing.
         */
        void onPlayStateChange(Playing playing);
    }

    private MediaPlayer _mediaPlayer = null;
    private TextureView _textureView = null;
    private Uri _dataUri = null;
    private Dimension _size = null;
    private State _state = null;
    /**
     * Last known position in milliseconds. It answers getProgress() while no player is prepared
     * and is applied in onPrepared, so a seek or the position at unprepare() survives recreating
     * the player.
     */
    private int _seekProgress = 0;
    /**
     * Set when play() is called before the player is prepared. onPrepared consumes it to start
     * playback, and pause() clears it so a pause during preparation cancels the pending start.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    private Dimension _videoDimensions = null;
    /**
     * Last duration read from a prepared player. It stays 0 until the first prepare.
     */
    private int _videoDuration = 0;

    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    @Inject SignalFactory _signalFactory;
    @Inject MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    /**
     * Last frame grabbed in unprepare(). dispatchDraw paints it over the texture view until the
     * next player is prepared or playback starts.
     */
    private Bitmap _screenshot = null;
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    private Runnable _progressUpdate = new Runnable() {
        public void run() {
            sendProgressUpdate();
        }
    };

    /**
     * Keeps track of whether this view currently holds the device audio focus.
     */
    private boolean _hasDeviceAudioFocus = false;

    /**
     * Set during {@link #onPrepared(MediaPlayer)} when the video has an audio track, or when the track info cannot be
     * queried. Gates requesting and abandoning audio focus.
     */
    private boolean _shouldRequestAudioFocus;

    /**
     * Listens to audio focus state changes of the device.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // set the volume back to its normal value for the stream type.
                DpsLog.d(DpsLogCategory.AUDIO,
                        "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                if (_mediaPlayer != null) {
                    _mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO,
                        "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
                        _dataUri);
                if (_mediaPlayer != null) {
                    _mediaPlayer.setVolume(0.2f, 0.2f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                pause();
                break;
            default:
                // Any other focus change is only logged.
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange,
                        _dataUri);
                break;
            }
        }
    };

    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before the next two lines, which dereference the injected _signalFactory and
        // _mediaUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();
        // _state starts as null, so this always stores UNPREPARED. Play-state listeners are not
        // notified because neither state is PLAYING.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<CustomVideoView.OnReadyListener>();
        _finishedListeners = new ArrayList<CustomVideoView.OnFinishedListener>();
        _progressListeners = new ArrayList<CustomVideoView.OnProgressListener>();
        _errorListeners = new ArrayList<CustomVideoView.OnErrorListener>();
        _playStateChangeListeners = new ArrayList<CustomVideoView.OnPlayStateChangeListener>();

        setSoundEffectsEnabled(false);
    }

    /**
     * Prepare does nothing if the {@link CustomVideoView#_state} is not {@link State#UNPREPARED}. Creates a new
     * {@link TextureView}, sets its surface texture listener to {@code this}, and adds the {@link TextureView}
     * as a child view.
     */
    public void prepare() {
        // Prevent duplicate calls.
        if (_state == State.UNPREPARED) {
            setState(State.PREPARING);

            // The texture view survives unprepare() and is dropped only by close(). A later
            // prepare() reuses it instead of waiting for a new surface.
            if (_textureView == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(params);
                _textureView.setSurfaceTextureListener(this);

                // A scale just off 1 is applied to the texture view as a layout workaround.
                _textureView.setScaleX(1.00001f);

                addView(_textureView);
            } else {
                /**
                 * If we already have a cached {@link TextureView} then skip directly to creating the
                 * {@link MediaPlayer}.
                 */
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Releases the player but keeps the texture view and a screenshot of the last frame, so the
     * view still shows the video while no player exists.
     */
    public void unprepare() {
        // Releases the screen wake lock and the audio focus while the player is still prepared.
        if (_state == State.PLAYING) {
            pause();
        }
        // Must run before the release: while still prepared, getProgress() reads the live player
        // position into _seekProgress, and onPrepared seeks back to it.
        updateProgress();
        if (_mediaPlayer != null) {

            // Keep the last frame so it can be drawn while the player is released.
            if (Build.VERSION.SDK_INT > 17 && _textureView.isAvailable()) {
                try {
                    _screenshot = _textureView.getBitmap();
                } catch (Throwable e) {
                    DpsLog.e(DpsLogCategory.VIDEO, e,
                            "Failed to generate a video snapshot. This may result in a black screen.");
                }
            }

            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        setState(State.UNPREPARED);
    }

    public void close() {
        // Prevent NullPointerException on unprepared {@link #_mediaPlayer} and {@link #_screenshot}
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }

        if (_textureView != null) {
        	_textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }
        setState(State.UNPREPARED);
    }

    /**
     * Play ensures the _mediaPlayer is prepared before starting the playing. If the _mediaPlayer has already been
     * prepared then post the Progress update.
     */
    public void play() {
        // Ensure the _mediaPlayer is prepared before playing. Can't play an unprepared (null) _mediaPlayer.
        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);
            if (_state != State.UNPREPARED)
                return;
            else
                prepare();
        } else {
            // Ignore request to play if we are already playing.
            if (_state == State.PLAYING)
                return;

            // Drop the cached screenshot, then start the _mediaPlayer playing.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            /**
             * Audio focus is only requested if we don't already have it and the current video has audio tracks.
             */
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int res = _audioManager.requestAudioFocus(_onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }

                // Un-duck the volume just in case it was ducked when audio focus was lost.
                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO,
                        "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s",
                        _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }

        // Acquires a screen wake lock while the video is playing.
        _textureView.setKeepScreenOn(true);
        // Progress is reported every 300 ms. sendProgressUpdate reschedules itself only while
        // PLAYING.
        postDelayed(_progressUpdate, 300);
    }

    /**
     * Pauses the _mediaPlayer if it is playing and abandons audio focus.
     */
    public void pause() {
    	_needsPlayOnPrepared.set(false);

        // pause mediaplayer if it is playing
        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();

        	// Releases the screen wake lock, allowing the screen to shut off.
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        /**
         * Abandon our audio focus. The result is only inspected if we believe we hold it.
         */
        if (_shouldRequestAudioFocus) {
            int res = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            if (_hasDeviceAudioFocus) {
                switch (res) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                    _hasDeviceAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                    break;
                default:
                    DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", res,
                            _dataUri);
                    break;
                }
            }
        }
    }

    /**
     * The position is always stored first. If the player is not prepared, onPrepared applies it
     * later. prepareIfNeeded starts preparation only from UNPREPARED, not while already PREPARING.
     */
    public void seekTo(int position, boolean prepareIfNeeded) {
        _seekProgress = position;
        if (!isPrepared()) {
            if (_state == State.UNPREPARED && prepareIfNeeded)
                prepare();
        } else {
            _mediaPlayer.seekTo(position);
            post(_progressUpdate);
        }
    }

    public void addOnReadyListener(OnReadyListener r) {
        _readyListeners.add(r);
    }

    public void addOnFinishedListener(OnFinishedListener r) {
        _finishedListeners.add(r);
    }

    public void addOnProgressListener(OnProgressListener r) {
        _progressListeners.add(r);
    }

    public void addOnErrorListener(OnErrorListener r) {
        _errorListeners.add(r);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener r) {
        _playStateChangeListeners.add(r);
    }

    public void removeOnReadyListener(OnReadyListener r) {
        _readyListeners.remove(r);
    }

    public void removeOnProgressListener(OnProgressListener r) {
        _progressListeners.remove(r);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener r) {
        _playStateChangeListeners.remove(r);
    }

    /**
     * Gets the current play position of MediaPlayer in milliseconds.
     * @return Returns the current play position of the {@link MediaPlayer}
     */
    public int getProgress() {
        return (isPrepared() && _mediaPlayer != null) ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    /**
     * Returns the cached duration when unprepared, so the last known value is kept after
     * unprepare().
     */
    public int getDuration() {
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    public void setDataUri(Uri dataUri) {
        _dataUri = dataUri;
    }

    public void setSize(Dimension size) {
        _size = size;
    }

    /**
     *
     * @return {@code true} if the view is in the {@link State#READY}, {@link State#PLAYING} states, {@code false}
     *         otherwise
     */
    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    public boolean isPlaying() {
        // A pending play request counts as playing, so callers see the intended state during
        // preparation.
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

    /**
     * @return Returns the signal that's notified when a new {@link MediaPlayer} is being created.
     */
    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    /**
     * Posts a video progress update through onProgress listener. Only reschedules itself while the view is in the
     * {@link State#PLAYING} state
     */
    private void sendProgressUpdate() {
        updateProgress();
        if (_state == State.PLAYING)
            postDelayed(_progressUpdate, 300);
    }

    /**
     * Stores the position back into _seekProgress before notifying listeners, so the value
     * reported is also the one restored after a release.
     */
    private void updateProgress() {
        _seekProgress = getProgress();
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    /**
     * Callback from {@link MediaPlayer} we get that MediaPlayer is prepared for playback.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // cannot call seekTo if we're unprepared (null mediaPlayer).
        if (_state != State.UNPREPARED) {
            if (_mediaPlayer != mediaPlayer) {
                // The callback is handled with the current player either way.
            }

            // Remove the cached screenshot and remember whether one was shown.
            final boolean changedScreenshot;
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
                changedScreenshot = true;
            } else {
                changedScreenshot = false;
            }

            // seekTo 0 seconds or last known playback time. Start progress update handler.
            _mediaPlayer.seekTo(_seekProgress);
            post(_progressUpdate);

            // Below API 21, toggle the visibility to force the texture view to redraw after dropping the screenshot.
            if (changedScreenshot && Build.VERSION.SDK_INT < 21) {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }

            /**
             * Detect whether the media player has audio tracks. Where track info isn't available, audio focus is
             * requested anyway.
             */
            if (Build.VERSION.SDK_INT > 15) {
                MediaPlayer.TrackInfo[] trackInfos = _mediaPlayer.getTrackInfo();
                for (MediaPlayer.TrackInfo trackinfo : trackInfos) {
                    if (trackinfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        _shouldRequestAudioFocus = true;
                        break;
                    }
                }
            } else {
                _shouldRequestAudioFocus = true;
            }

            // Set the video state to ready for playback
            setState(State.READY);

            for (OnReadyListener listener : _readyListeners) {
                listener.onReady();
            }

            // jump right into playing if the view is set to get ready and play
            if (_needsPlayOnPrepared.getAndSet(false)) {
                play();
            } else {
            	// Start and pause right away so the texture view draws the first frame.
            	if (_state != State.PLAYING && Build.VERSION.SDK_INT >= 21) {
                    _mediaPlayer.start();
                    _mediaPlayer.pause();
                }
            }

            // Video dimensions are now readable, so measure and layout can switch from filling the
            // view to aspect-fitting.
            requestLayout();
        }
    }

    /**
     * Callback occurs when {@link MediaPlayer} encounters an error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mediaPlayer, what, extra);
        }

        // Return true so the MediaPlayer doesn't fire an onCompletion
        return true;
    }

    /**
     * Callback occurs when {@link MediaPlayer} finishes playing the video.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Set the video state to ready for playback
        if (isPrepared()) {
            setState(State.READY);
        }

        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    /**
     * Called when the texture is available.
     * 
     * @param surface
     *            The texture surface backing the {@link TextureView}.
     * @param width
     *            The width of the texture surface.
     * @param height
     *            The height of the texture surface.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (_mediaPlayer != null) {
            _mediaPlayer.setSurface(new Surface(surface));
        } else {
            createMediaPlayer(surface);
        }
    }

    /**
     * Creates a new MediaPlayer and calls its functions to prepare and set up the surface output target.
     */
    private void createMediaPlayer(SurfaceTexture surface) {
        try {
            // Returns early if unprepare() or close() ran before the surface became ready, or if
            // no surface exists yet. On an exception the state returns to UNPREPARED.
            if (_state == State.UNPREPARED || surface == null) {
                return;
            }

            // Dispatched before the new player is created, while _mediaPlayer still holds the
            // previous reference or null.
            _creatingMediaPlayerSignal.dispatch(this);

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setDataSource(getContext(), _dataUri);
            _mediaPlayer.setSurface(new Surface(surface));
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Asynchronous preparation completes in onPrepared or fails through onError.
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            final MediaPlayer failedPlayer = _mediaPlayer;
            _mediaPlayer = null;
            if (failedPlayer != null) {
                failedPlayer.release();
            }
            setState(State.UNPREPARED);
            onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Called when the size of the texture view is changed.
     * 
     * @param surface
     *            The texture surface backing the {@link TextureView}.
     * @param width
     *            The width of the texture surface.
     * @param height
     *            The height of the texture surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Below API 17, toggle the visibility of a visible texture view to force a redraw.
        if (_textureView != null && Build.VERSION.SDK_INT < 17 && _textureView.getVisibility() == View.VISIBLE) {
            _textureView.setVisibility(View.INVISIBLE);
            _textureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the texture is about to be destroyed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player stops drawing into the texture before the TextureView releases it.
        if (_mediaPlayer != null) {
            _mediaPlayer.setSurface(null);
        }
        return true;
    }

    /**
     * Called whenever the texture backing the view is updated.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Does nothing if the new state is already set; otherwise notifies play state listeners when entering or leaving
     * {@link State#PLAYING}.
     */
    private void setState(final State state) {
        // Play-state listeners hear only transitions into or out of PLAYING, once per change.
        if (_state == state)
            return;

        // Listeners run before _state is assigned, so getState() called from a listener still
        // returns the previous state.
        if (state == State.PLAYING) {
            notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
        } else if (_state == State.PLAYING) {
            notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
        _state = state;
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateChangeListeners)
            listener.onPlayStateChange(playing);
    }

    /**
     * Aspect-fits the video into the measured size, or returns null until the dimensions and a
     * non-zero measured size are known. Example: a 1280x720 video in a 1920x1200 view gives ratios
     * 1.5 and 1.667. The smaller ratio, 1.5, yields 1920x1080.
     */
    private Dimension getScaledVideoDimensions() {
        // Cache the video dimensions once the player is prepared.
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            final float measuredWidth = getMeasuredWidth();
            final float measuredHeight = getMeasuredHeight();

            if (measuredWidth > 0 && measuredHeight > 0) {
                final float ratio = Math.min(measuredWidth / _videoDimensions.width, measuredHeight
                        / _videoDimensions.height);
                final int scaledWidth = Math.round(_videoDimensions.width * ratio);
                final int scaledHeight = Math.round(_videoDimensions.height * ratio);
                return new Dimension(scaledWidth, scaledHeight);
            }
        }

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (_textureView != null) {
            Dimension size = getScaledVideoDimensions();

            if (size == null)
                _textureView.measure(width, height);
            else
                _textureView.measure(size.width, size.height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (_textureView != null) {
            Dimension size = getScaledVideoDimensions();

            /**
             * If the video dimensions are not known yet then fill the entire layout.
             */
            if (size == null) {
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
            /**
             * Otherwise center the video in the layout bounds.
             */
            else {
                // Centers the fitted video. In the example above, left = 0 and top = (1200 - 1080)
                // / 2 = 60. Integer division happens before rounding, so odd remainders are
                // truncated.
                final int left = Math.round((getMeasuredWidth() - size.width) / 2);
                final int top = Math.round((getMeasuredHeight() - size.height) / 2);
                _textureView.layout(left, top, size.width + left, size.height + top);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The screenshot is drawn after the children, so it covers the texture view.
        super.dispatchDraw(canvas);
        if (_screenshot != null) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            final Dimension size = getScaledVideoDimensions();

            /**
             * _screenshotCanvasRect is cached, so update it with the proper size before drawing the bitmap.
             */
            if (size == null) {
                _screenshotCanvasRect.set(0, 0, width, height);
            } else {
                final int left = Math.round((width - size.width) / 2);
                final int top = Math.round((height - size.height) / 2);
                _screenshotCanvasRect.set(left, top, size.width + left, size.height + top);
            }

            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

}
