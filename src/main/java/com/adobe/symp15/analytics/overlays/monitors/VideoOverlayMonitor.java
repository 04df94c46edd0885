package com.adobe.symp15.analytics.overlays.monitors;

import com.adobe.symp15.analytics.AnalyticsEventHelper;
import com.adobe.symp15.analytics.TrackEvent;
import com.adobe.symp15.analytics.TrackEventType;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {

	public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}

	/**
	 * Copies the stored start's engagement type onto a VIDEO event; other events are returned
	 * unchanged.
	 */
	public TrackEvent updateEventFromStart(TrackEvent event) {
		//Only if the overlay has been started, its type of engagement must have been stored in the monitor.
		if  ((event.overlayType == OverlayType.VIDEO) && (this._overlayStartEvents.containsKey(event.overlayName))){
			event.engagementType = this._overlayStartEvents.get(event.overlayName).engagementType;
		}
		return event;
	}

	/**
	 * Returns null when no start is stored for videoId.
	 */
	public TrackEvent getMilestoneVideoEvent(String videoId, TrackEventType milestoneEvent) {
		TrackEvent milestoneTrackEvent = null;

		if (!_overlayStartEvents.containsKey(videoId)) {
			//Without a stored start event the milestone can't be tracked
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", videoId);
		} else {
			//Get the track event where the video started.
			milestoneTrackEvent = _overlayStartEvents.get(videoId);
			//Replace any other event types with the milestone type
			milestoneTrackEvent.eventTypes.clear();
			milestoneTrackEvent.eventTypes.add(milestoneEvent);
			// The cached event is passed as both target and source, refreshing it against itself.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(milestoneTrackEvent, milestoneTrackEvent);
		}
		return milestoneTrackEvent;
	}
}
