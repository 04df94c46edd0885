package com.adobe.symp15.analytics;

import com.adobe.symp15.analytics.overlays.monitors.AudioOverlayMonitor;
import com.adobe.symp15.analytics.overlays.monitors.OverlayStopMonitor;
import com.adobe.symp15.analytics.overlays.monitors.VideoOverlayMonitor;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the start event of every running overlay, one monitor per kind (audio, video, the rest),
 * and dispatches the matching stop events to the handler.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor
{
	private OverlayStopMonitor _overlayStopMonitor = null;
	private AudioOverlayMonitor _audioOverlayMonitor = null;
	private VideoOverlayMonitor _videoOverlayMonitor = null;

	@Inject
	public AnalyticsOverlayTrackingMonitor()
	{
	}

	/**
	 * Only the first call takes effect, as AnalyticsAppStartCloseMonitor.initWithHandler.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler)
	{
		// All three monitors are created together, so checking one guards them all. Until this
		// runs they are null, and every other method throws NullPointerException.
		if (_overlayStopMonitor == null)
		{
			_overlayStopMonitor = new OverlayStopMonitor(handler);
			_audioOverlayMonitor = new AudioOverlayMonitor(handler);
			_videoOverlayMonitor = new VideoOverlayMonitor(handler);
		}
	}

	public void monitorOverlayStarted(TrackEvent trackEvent)
	{
		// The monitor is chosen by overlayType. A stop must carry the same type as its start, or
		// it reaches a monitor that never saw the start.
		getMonitor(trackEvent.overlayType).monitorOverlayStarted(trackEvent);
	}

	public void monitorOverlayStopped(TrackEvent trackEvent)
	{
		getMonitor(trackEvent.overlayType).monitorOverlayStopped(trackEvent);
	}

	/**
	 * Stops every running overlay, e.g. when the activity showing them stops.
	 */
	public void dispatchOverlayStoppedEvents(TrackEvent trackEvent)
	{
		// Every monitor is told, because one activity can be showing overlays of each kind at
		// once.
		_overlayStopMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_audioOverlayMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_videoOverlayMonitor.dispatchOverlayStoppedEvents(trackEvent);
	}

	/**
	 * The stored start event of the video overlay videoId, retyped to milestoneEvent; null when the
	 * video overlay was not started.
	 */
	public TrackEvent getMilestoneVideoEvent(String videoId, TrackEventType milestoneEvent)
	{
		return _videoOverlayMonitor.getMilestoneVideoEvent(videoId, milestoneEvent);
	}

	private OverlayStopMonitor getMonitor(OverlayType overlayType)
	{
		// AUDIO and VIDEO get their own monitors. Every other type, null included, goes to the
		// general one.
		if (overlayType == OverlayType.AUDIO)
		{
			return _audioOverlayMonitor;
		}
		else if (overlayType == OverlayType.VIDEO)
		{
			return _videoOverlayMonitor;
		}
		return _overlayStopMonitor;
	}
}
