/*
 * Plays one audio overlay through an Android MediaPlayer and exposes its controls through an
 * IPlayable delegate, which overlay actions, audio focus changes and the background notification
 * service all call. The first play registers this object with the MediaPlaybackManager, builds a
 * player and prepares it asynchronously; onPrepared then seeks, sets volume and starts playback
 * only if the delegate is still in the PLAYING state. The delegate's play, pause, release and
 * reset must run on the main thread. A self-reposting Runnable reports position to an optional
 * ProgressListener while audio plays.
 */
package com.adobe.symp15.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.IPlayableContent;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.delegates.ContentPlayDelegate;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.content.overlays.binding.IOverlayActionTarget;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.AudioOverlay;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OverlayAction;
import com.adobe.symp15.foliomodel.PauseOverlayAction;
import com.adobe.symp15.foliomodel.StartOverlayAction;
import com.adobe.symp15.foliomodel.StopOverlayAction;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.utils.MediaUtils;
import com.adobe.symp15.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget
{
    /**
     * Single entry point for playback control; the ContentPlayDelegate base decides whether each
     * transition is accepted and holds the play state and volume, and the overrides below apply
     * the result to the MediaPlayer.
     */
    private final IPlayable _playDelegate;

    /**
     * Posts the progress runnable at once so a new listener gets the current state immediately;
     * passing null stops reports because the runnable checks the listener on every run.
     */
    public void setProgressListener(ProgressListener progressListener)
    {
        _progressListener = progressListener;
        if (_progressListener != null)
        {
            _threadUtils.postOnUiThread(_progressRunnable, 0L, true);
        }
    }

    public interface ProgressListener
    {
        public void onProgress(boolean isPlaying, int progress, int duration);
    }

    /**
     * Used only in onPrepared to shorten the progress update interval.
     */
    private final int _pauseAssetCount;
    private final Article _article;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioOverlay _audioOverlay;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;

    private MediaPlayer _mediaPlayer = null;
    /**
     * Position to resume from: release stores the player's current position here, reset sets it to
     * 0, and onPrepared seeks to it.
     */
    private int _seekProgress = 0;
    /**
     * Stays 0 until the first onPrepared reads the player's duration.
     */
    private int _duration = 0;
    private boolean _hasDeviceAudioFocus = false;
    /**
     * prepareAsync returns before the player is ready, so calls that need a prepared player
     * (start, setVolume, position reads in the runnable) are guarded by this flag.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay between progress reports; onPrepared may lower it but never raises it above this
     * starting value.
     */
    private int _progressUpdateInterval= 314;

    /**
     * Runs on the UI thread and keeps itself scheduled only while the player is playing;
     * gainFocusAndStartPlaying and setProgressListener post it again to restart the loop.
     */
    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_progressListener != null)
            {
                if(_mediaPlayer != null && _isMediaPlayerPrepared)
                {
                    boolean isPlaying = false;
                    // These calls throw IllegalStateException when the player is in a state that
                    // does not allow them; the last stored position is reported instead.
                    try
                    {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    }
                    catch (final IllegalStateException e) {}
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                    if (isPlaying)
                    {
                        _threadUtils.postOnUiThread(this, _progressUpdateInterval, true);
                    }
                }
                else
                {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            // Reports a stop to the tracker on every run in which nothing is playing, including
            // runs after the loop ends.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying())
            {
                _tracker.trackStop();
            }
        }
    };

    public AudioOverlay getAudioOverlay()
    {
        return _audioOverlay;
    }

    /**
     * Returns the article associated with this playable
     */
    public Article getArticle()
    {
        return _article;
    }

    /**
     * Requires a non-null, prepared player, which both callers check first. If the system refuses
     * focus, the delegate is paused so its state matches the silent player.
     */
    private void gainFocusAndStartPlaying()
    {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            // Can only start having progress updates after playback has started
            if (_progressListener != null)
            {
                _threadUtils.postOnUiThread(_progressRunnable, 0L, true);
            }
        }
        else
        {
            _playDelegate.pause();
        }
    }

    /**
     * The flag makes sure focus is abandoned at most once for each granted request.
     */
    private void abandonFocus()
    {
        if (_hasDeviceAudioFocus)
        {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    /**
     * No MediaPlayer is created here; it is built lazily on the first accepted play().
     */
    public AudioPlayable(Article article, AudioOverlay overlay, int pauseAssetCount, OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager)
    {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _audioOverlay = overlay;

        _playDelegate = new ContentPlayDelegate(this)
        {
            @Override
            public boolean play()
            {
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                if(super.play())
                {
                    _tracker.trackStart(false);

                    // No player exists on the first play or after reset or release, so one is
                    // built; onPrepared will start it because the state is now PLAYING.
                    if(_mediaPlayer == null)
                    {
                        try
                        {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

                            // Continue Playing in the Background if the media player is flagged to do so
                            if (_audioOverlay.continuePlayingInBackground)
                            {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            }
                            else
                            {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Returns immediately; setup continues in onPrepared, or in onError
                            // and onCompletion if preparation fails.
                            _mediaPlayer.prepareAsync();
                        }
                        catch (final Exception e)
                        {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // Reset releases and nulls the half-built player and zeroes the
                            // position, so a later play builds a fresh player from the start.
                            reset();
                            release();
                        }
                    }
                    else if(_isMediaPlayerPrepared && !_mediaPlayer.isPlaying())
                    {
                        gainFocusAndStartPlaying();
                    }

                    return true;
                }
                return false;
            }

            @Override
            public boolean pause()
            {
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                if(super.pause())
                {
                    // If the player is still preparing, only the state changes to paused, and
                    // onPrepared will then leave it silent.
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying())
                    {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    _tracker.trackStop();
                    return true;
                }
                return false;
            }

            @Override
            public void release()
            {
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();

                if (_mediaPlayer != null)
                {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
                    if (_progressListener != null)
                    {
                        // The listener receives the previously stored position before the current
                        // one is read below.
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    // Saved so that the next play, which builds a new player, seeks back to this
                    // point in onPrepared.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset()
            {
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // Zeroed before super.reset, so the position is cleared even when the base rejects
                // the reset.
                _seekProgress = 0;
                if (_progressListener != null)
                {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if(super.reset())
                {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    if (_mediaPlayer != null)
                    {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean changeVolume(float volume)
            {
                // When the player is not yet prepared, the accepted volume is applied later in
                // onPrepared from getVolume().
                if(super.changeVolume(volume))
                {
                    if (_mediaPlayer != null && _isMediaPlayerPrepared)
                    {
                        _mediaPlayer.setVolume(volume, volume);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Falls back to the overlay id when the article title is null or blank; the result is trimmed.
     */
    public String getDisplayTitle()
    {
        String displayTitle = _article.getTitle();
        if(displayTitle == null || displayTitle.trim().isEmpty())
        {
            displayTitle = _audioOverlay.id;
        }

        return displayTitle.trim();
    }

    /**
     * Prefers the folio number, falls back to the magazine title, and returns an empty string when
     * there is no folio or neither value is set.
     */
    public String getDisplaySubtext()
    {
        String displaySubtext = null;

        Folio folio = _article.getFolio();
        if (folio != null)
        {
            displaySubtext = folio.getFolioNumber();

            if(displaySubtext == null || displaySubtext.trim().isEmpty())
            {
                displaySubtext = folio.getMagazineTitle();
            }
        }

        if(displaySubtext == null)
        {
            displaySubtext = "";
        }

        return displaySubtext.trim();
    }

    public int getDuration()
    {
        return _duration;
    }

    public int getProgress()
    {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate()
    {
        return _playDelegate;
    }

    /**
     * Only start, pause and stop actions are handled; any other action is ignored. For stop, reset
     * already releases the player and zeroes the position, so the following release only runs the
     * base release.
     */
    @Override
    public void executeAction(OverlayAction overlayAction, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type eventOverlayBindingType)
    {
        if (overlayAction instanceof StartOverlayAction)
        {
            _playDelegate.play();
        }
        else if(overlayAction instanceof PauseOverlayAction)
        {
            _playDelegate.pause();
        }
        else if(overlayAction instanceof StopOverlayAction)
        {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        // Callbacks from a player that has since been released and replaced are ignored.
        if (mp != null && _mediaPlayer == mp)
        {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();
            if (_duration > 0 && _pauseAssetCount > 0)
            {
                // Half the time per pause asset, capped at 314: a 60000 duration with 100 assets
                // gives 60000 / 100 / 2 = 300; a 10000 duration with 4 assets gives 1250, so 314
                // is kept.
                _progressUpdateInterval = Math.min(314, (_duration / _pauseAssetCount) / 2);
            }
            // Resumes from the position saved by release, or from 0 after a reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            switch(_playDelegate.getPlayState())
            {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                case PAUSED:
                case RESET:
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Reset before release, so the stored position is 0 and the next play starts from the
        // beginning.
        if (mp != null && _mediaPlayer == mp)
        {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
                what, extra, _audioOverlay.id);
        // return false so that onCompletion gets called
        return false;
    }

    @Override
    public void onAudioFocusChange(final int focusChange)
    {
        // A full loss pauses and then releases the player, keeping the position for a later play;
        // a transient loss only pauses; a duckable loss lowers the volume to 0.2 and regaining
        // focus restores it to 1.0.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                _playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
