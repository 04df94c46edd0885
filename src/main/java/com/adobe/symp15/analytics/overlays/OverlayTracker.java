/*
 * Reports an overlay's view, start and stop events to TrackerService, tagged with its name, its
 * type, the article's index and the screen the overlay sits on. The constructor fixes those values
 * once. Trackers can be chained through setParent: a user-initiated start climbs the chain so each
 * ancestor records its own start naming the innermost overlay, while auto starts stay local.
 * setOwnTrackingEnabled silences a tracker's own events without breaking that propagation.
 */
package com.adobe.symp15.analytics.overlays;

import android.graphics.Rect;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.EngagementType;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.model.Article;

import javax.inject.Inject;

public class OverlayTracker {

	@Inject
	protected TrackerService _trackerService;
	@Inject
	FolioViewUtils _folioViewUtils;

	protected String _overlayName;
	protected OverlayType _overlayType;
	protected int _screenIndex;
	protected int _stackIndex;

	protected boolean _ownTrackingEnabled;
	protected OverlayTracker _parent;

	public OverlayTracker(Overlay overlay, Article article,OverlayType overlayType){
		_overlayName = overlay.id;
		_overlayType = overlayType;
		_ownTrackingEnabled = true;
		_stackIndex = article.getIndex();

		// Must come before computeScreenIndex, which reads the injected _folioViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_screenIndex = computeScreenIndex(overlay, article);
	}

	protected int computeScreenIndex(Overlay overlay, Article article){
		
		final int unknownPageIndex = -1;
		final int defaultPageIndex = 0;

		// Smooth-scrolling articles skip the calculation and report screen 0.
		int screenIndex = defaultPageIndex;

		//Make sure this isn't a scrolling article
		if(!_folioViewUtils.isCurrentArticleSmoothscrolling(article)){

			//Check if this layout is vertical or horizontal
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
			Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

			if(overlayBounds == null){
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				screenIndex = unknownPageIndex;
			}else{
				if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.VERTICAL){
					// Integer division picks the screen that holds the overlay's centre: a centre
					// at y=2500 on 1024-high pages gives 2500/1024 = 2, the third screen.
					screenIndex = overlayBounds.centerY()/folioDimensions.height;
				}else{
					screenIndex = overlayBounds.centerX()/folioDimensions.width;
				}
			}
		}

		return screenIndex;
	}

	public void trackView(){
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}
	
	/**
	 * Records this tracker's start as user-initiated with the inner overlay's details, then
	 * recurses, so the same innermost name and type reach every ancestor.
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String innerOverlayName, OverlayType innerOverlayType){
		doOwnTrackStart(false, innerOverlayName, innerOverlayType);

		if(_parent != null){
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(innerOverlayName, innerOverlayType);			
		}
	}

	public void trackStart(boolean isAutoStart){
		
		doOwnTrackStart(isAutoStart, null, null);
		
		// Only user-initiated starts propagate; an auto start is reported by this tracker alone.
		if(_parent != null && !isAutoStart){
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);			
		}
	}
	
	protected void doOwnTrackStart(boolean isAutoStart, String innerOverlayName, OverlayType innerOverlayType) {
		if(_ownTrackingEnabled){
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, isAutoStart ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, innerOverlayName, innerOverlayType);
		}
	}
	
	public void trackStop(){
		if(_ownTrackingEnabled){
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}

	public void setParent(OverlayTracker parent) {
		_parent = parent;
	}

	public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
		_ownTrackingEnabled = ownTrackingEnabled;
	}
}
