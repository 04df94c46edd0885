package com.adobe.symp15.content;

import com.adobe.symp15.content.delegates.IPlayable;

/**
 * Content that exposes a playback delegate.
 */
public interface IPlayableContent {

    /**
     *
     * @return The delegate that handles playback
     */
    IPlayable getPlayDelegate();
}
