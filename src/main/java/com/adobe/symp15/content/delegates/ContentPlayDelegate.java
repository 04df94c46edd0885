/*
 * Keeps an in-memory play state (RESET, PLAYING or PAUSED) and a volume for an IPlayableContent,
 * notifying one optional listener on each state change. play, pause and reset return true only
 * when they actually moved the state.
 */
package com.adobe.symp15.content.delegates;

import com.adobe.symp15.content.IPlayableContent;

/**
 * Reusable class implementing the IPlayable interface
 *
 */
public class ContentPlayDelegate implements IPlayable {

    private final IPlayableContent _playable;
    /**
     * Holds at most one listener; setOnPlayStateChangedListener replaces it and may set null, and
     * each notification checks for null.
     */
    private OnPlayStateChangedListener _listener;

    private PlayState _state = PlayState.RESET;
    private float _volume = 1f;

    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;

        if (_state != PlayState.PLAYING) {
            changed = true;
            _state = PlayState.PLAYING;
            if (_listener != null) { _listener.onPlayStateChange(_playable, PlayState.PLAYING); }
        }

        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;

        // Pause only applies to PLAYING; calling it in RESET or PAUSED returns false and notifies
        // nobody.
        if (_state == PlayState.PLAYING) {
            changed = true;
            _state = PlayState.PAUSED;
            if (_listener != null) { _listener.onPlayStateChange(_playable, PlayState.PAUSED); }
        }

        return changed;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
            // nothing to release yet
        }
    }

    @Override
    public boolean reset() {
        boolean changed = false;

        if (_state != PlayState.RESET) {
            changed = true;
            _state = PlayState.RESET;
            if (_listener != null) { _listener.onPlayStateChange(_playable, PlayState.RESET); }
        }

        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // The range check comes first, so 1.5 throws even if the stored volume would not change; 0
        // and 1 are accepted.
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean changed = false;

        // Exact float comparison: setting the current value again returns false.
        if (_volume != volume) {
            changed = true;
            _volume = volume;
            //TODO: adjust volume
        }

        return changed;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
