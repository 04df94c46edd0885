/*
 * Extends the overlay stop monitor so audio overlays also emit AUDIO_STARTED and AUDIO_STOPPED
 * events. Each is a full-property copy of the cached start event, dispatched through the same
 * handler right after the base handling.
 */
package com.adobe.symp15.analytics.overlays.monitors;

import com.adobe.symp15.analytics.TrackEvent;
import com.adobe.symp15.analytics.TrackEventType;
import com.adobe.symp15.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor {
	public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler){
		super(handler);
	}

	@Override
	public void monitorOverlayStarted(TrackEvent event) {
		// Checked before super, which adds the overlay to the map, so it is true only on the
		// overlay's first start.
		boolean isWrapperForOtherOverlay = !isOverlayMonitored(event.overlayName);
		super.monitorOverlayStarted(event);

		// Also dispatch an AUDIO_STARTED event the first time this overlay is monitored
		if(isWrapperForOtherOverlay){
			TrackEvent audioEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
			_handler.onDispatch(audioEvent);
		}
	}

	@Override
	public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event) {
		// Fetched before super removes the entry; the audio copy is then made from the event after
		// super has rewritten it as a stop.
		TrackEvent oldEvent = _overlayStartEvents.get(overlayName);
		super.dispatchOverlayStoppedEvent(overlayName, event);

		if(oldEvent != null){
			TrackEvent audioEvent = TrackEvent.duplicateEventWithAllProperties(oldEvent, TrackEventType.AUDIO_STOPPED);
			_handler.onDispatch(audioEvent);
		}
	}
}
