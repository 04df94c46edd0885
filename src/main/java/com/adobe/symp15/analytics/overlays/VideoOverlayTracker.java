/*
 * Adds video lifecycle reporting to OverlayTracker for VIDEO overlays. Each event carries the
 * overlay's own stack and screen indices plus position values supplied by the caller. A flag, set
 * on construction and again by trackVideoStop, lets trackVideoStart report only once per play:
 * start, start, stop, start sends two starts. Pause and resume are not gated.
 */
package com.adobe.symp15.analytics.overlays;

import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.model.Article;

public class VideoOverlayTracker extends OverlayTracker {

	private boolean _shouldSendVideoStart;

	public VideoOverlayTracker(Overlay overlay, Article article){
		super(overlay, article, OverlayType.VIDEO);

		_shouldSendVideoStart = true;
	}

	public void trackVideoStart(int stackIndex, int screenIndex){
		//Only send the video start once until the video is stopped again
		if(_shouldSendVideoStart){
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, stackIndex, screenIndex);
		}
	}

	public void trackVideoStop(int stackIndex){
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, stackIndex);
	}

	public void trackVideoPause(int stackIndex) {
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, stackIndex);
	}

	public void trackVideoResume(int stackIndex) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, stackIndex);
	}
}
