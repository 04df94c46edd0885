package com.adobe.symp15.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.adobe.symp15.utils.DeviceUtils;

import javax.inject.Inject;

/**
 * A {@link CustomVideoControls} that contains additional logic for handling fullscreen mode through video controls.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {
	@Inject DeviceUtils _deviceUtils;
	/**
	 * Evaluated once during construction, so it needs _deviceUtils to be injected by then. Later
	 * changes to the setting are not picked up.
	 */
	private final boolean _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();

	public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    /**
     * Hides or shows the controls.
     * 
     * When immersive mode is enabled, the system bars are shown while the controls are visible and hidden otherwise.
     *
     * @param visibility
     *            Either {@link View#VISIBLE} or {@link View#INVISIBLE} or {@link View#GONE}.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        /**
         * Only the layout flags are kept while the controls are {@link View#VISIBLE}; otherwise the system bars are
         * hidden in immersive mode.
         */
        if (_immersiveModeEnabled && _videoView != null) {
			if (visibility == View.VISIBLE) {
				_videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		    } else {
				// Hiding the controls also hides the navigation and status bars. IMMERSIVE keeps
				// the bars hidden while the user interacts with the view.
				_videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
								| View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
}
