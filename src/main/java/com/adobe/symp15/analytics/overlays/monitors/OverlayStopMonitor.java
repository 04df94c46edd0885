package com.adobe.symp15.analytics.overlays.monitors;

import com.adobe.symp15.analytics.AnalyticsEventHelper;
import com.adobe.symp15.analytics.EngagementType;
import com.adobe.symp15.analytics.TrackEvent;
import com.adobe.symp15.analytics.TrackEventType;
import com.adobe.symp15.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the first start event per overlay name and later reuses it to dispatch the matching
 * stop.
 */
public class OverlayStopMonitor {

	protected Map<String, TrackEvent> _overlayStartEvents;
	protected Signal.Handler<TrackEvent> _handler;
	private String _currentOverlayBeingStopped;

	public OverlayStopMonitor(Signal.Handler<TrackEvent> handler){
		_handler = handler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}

	public boolean isOverlayMonitored(String overlayName){
		return _overlayStartEvents.containsKey(overlayName);
	}

	/**
	 * True only while that overlay's stop is being dispatched, so handlers can recognise the
	 * monitor's own stop.
	 */
	public boolean shouldSendOverlayStop(String overlayName) {
		return _currentOverlayBeingStopped!=null && _currentOverlayBeingStopped.equals(overlayName);
	}

	public void dispatchOverlayStoppedEvents(TrackEvent event){
		//Stop every monitored overlay
		String[] overlayNames =_overlayStartEvents.keySet().toArray(new String[0]);

		for(String overlayName : overlayNames){
			dispatchOverlayStoppedEvent(overlayName, event);
		}
	}
	
	public void monitorOverlayStarted(TrackEvent event) {
		// Only the first start is kept; later starts for the same name are ignored until a stop.
		if(!isOverlayMonitored(event.overlayName)){
			_overlayStartEvents.put(event.overlayName, event);
		}			
	}
	
	public void monitorOverlayStopped(TrackEvent event) {
		if(isOverlayMonitored(event.overlayName)){
			dispatchOverlayStoppedEvent(event.overlayName, event);
		}
	}

	protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event) {
		TrackEvent oldEvent = _overlayStartEvents.get(overlayName);
		if (oldEvent != null){

			//Clear any other event types and create a stop event instead
			oldEvent.eventTypes.clear();
			oldEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

			//Update this event so that the orientation of the stop is correctly captured
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(oldEvent, event);
			
			// Removed before dispatch so a handler that starts the same overlay again is stored
			// afresh.
			_overlayStartEvents.remove(overlayName);
			_currentOverlayBeingStopped = overlayName;
			_handler.onDispatch(oldEvent);
			// Reset only if onDispatch returns normally; an exception leaves the name set.
			_currentOverlayBeingStopped = null;
		}
	}

	/**
	 * @param overlayName of the overlay we want to know the engagement type
	 * @return An EngagementType (User Initiated, Auto Started) or null if the overlay is not being monitored.
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
		TrackEvent oldEvent = _overlayStartEvents.get(overlayName);
		return oldEvent != null ? oldEvent.engagementType: null;
	}
}
