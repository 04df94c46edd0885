package com.adobe.symp15.folioview.model;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.overlays.VideoOverlayTracker;
import com.adobe.symp15.content.overlays.CustomVideoView;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.signal.SignalFactory;

/** Data model of the current state of a video overlay. */
public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * -1 means no finished seek time has been recorded yet.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * These initializers run after the super constructor has injected _signalFactory; moving that
     * injection later would make them throw NullPointerException.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);

        // Injects this instance a second time after the superclass already did.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = new VideoOverlayTracker(overlay, article);
    }

    /**
     * Signal dispatched when the seek time changes.
     */
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * See {@link #getSeekTime()}.
     * @param value The updated value of the current video playback time.
     * @param sender Object at the source of this event
     * @param notify Whether to notify all signal listeners immediately
     */
    public void setSeekTime(int value, CustomVideoView sender, DispatchChange notify) {
        _writeLock.lock();
        try {
            _seekTime = value;
        } finally {
            _writeLock.unlock();
        }

        // Dispatch happens after the write lock is released, so listeners can call getSeekTime
        // without blocking.
        if (notify == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    /**
     * Most recently set value for the current video playback time.
     */
    public int getSeekTime() {
        _readLock.lock();
        int result;
        try {
            result = _seekTime;
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    /**
     * Signal dispatched when the playing state changes.
     */
    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * See {@link #isPlaying()}.
     * @param value The updated value.
     * @param sender Object at the source of this event
     * @param notify Whether to notify all signal listeners immediately
     */
    public void setPlaying(boolean value, Object sender, DispatchChange notify) {
        _writeLock.lock();
        try {
            _isPlaying = value;
        } finally {
            _writeLock.unlock();
        }

        if (notify == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    /**
     * Whether the video is currently playing or set to playing.
     */
    public boolean isPlaying() {
        _readLock.lock();
        boolean result;
        try {
            result = _isPlaying;
        } finally {
            _readLock.unlock();
        }
        return result;
    }

    /**
     * Written and read without the locks, unlike the seek time and playing state.
     */
    public void setFinishedSeekTime(int value) {
        _finishedPlayingSeekTime = value;
    }

    /**
     * The seek time recorded when the video finished playing.
     * <br/>
     * <b>Note:</b> This value is not changed by {@link #reset()}.
     * @return -1 if no value has been set
     */
    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Resets the playing state and the seek time.
     */
    public void reset() {
        // Sends no signal; listeners are not told about the reset.
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker(){
        return _tracker;
    }

}
