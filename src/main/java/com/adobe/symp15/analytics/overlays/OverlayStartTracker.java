/*
 * Wraps OverlayTracker start and stop reporting with a flag, so a start is reported only when none
 * is pending and a stop only after a reported start. For example, start, start, stop sends one
 * start and one stop. Callers can also read the flag or set it directly.
 */
package com.adobe.symp15.analytics.overlays;

import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.model.Article;

/**
 * OverlayTracker that guards track start from being called twice in a row.
 *
 */
public class OverlayStartTracker extends OverlayTracker {

	private boolean _isStartAlreadyTracked;

	public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType){
		super(overlay, article, overlayType);
	}
	
	@Override
	public void trackStart(boolean isAutoStart){
		if(!_isStartAlreadyTracked){
			_isStartAlreadyTracked = true;
			super.trackStart(isAutoStart);
		}
	}

	@Override
	public void trackStop(){
		if(_isStartAlreadyTracked){
			_isStartAlreadyTracked = false;
			super.trackStop();			
		}
	}

	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}

	public void setStartAlreadyTracked(boolean startAlreadyTracked) {
		this._isStartAlreadyTracked = startAlreadyTracked;
	}
}
