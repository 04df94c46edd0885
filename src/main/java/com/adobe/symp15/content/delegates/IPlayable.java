package com.adobe.symp15.content.delegates;

import com.adobe.symp15.content.IPlayableContent;

/**
 * Defines the API contract for dealing with the playing
 * of content that can have a play time or can be in the
 * play/pause/reset state.
 *
 */
public interface IPlayable {

    /**
     * The play states for a movie to be in
     */
    public enum PlayState {
        /**
         * RESET is the starting state; PAUSED is reachable only from PLAYING.
         */
        RESET,
        PLAYING,
        PAUSED
    }

    /**
     * Called only when the state actually changes, never on a repeated call to the same state.
     */
    public interface OnPlayStateChangedListener {
        public void onPlayStateChange(IPlayableContent playable, PlayState state);
    }

    /**
     * Play the movie
     * @return true if the movie starts playing
     */
    public boolean play();

    /**
     * Pause the movie
     * @return true if the movie pauses playing
     */
    public boolean pause();

    /**
     * End playing the movie.
     */
    public void release();

    /**
     * Reset the movie play head to start
     * @return true if the movie is reset
     */
    public boolean reset();

    /**
     * Get the play state of the movie
     * @return the play state of the movie
     */
    public PlayState getPlayState();

    /**
     * @param listener for when the play state changes
     */
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * Change the volume
     * @param volume expects a value 0.0 to 1.0
     * @throws IllegalArgumentException if the volume falls outside the 0 to 1.0 range
     * @return true if the video changed a volume
     */
    public boolean changeVolume(float volume);

    /**
     * Get the volume value
     * @return expects a value 0.0 to 1.0
     */
    public float getVolume();
}
