/*
 * Stand-in: the analytics vendor's collection server and library can't be reached here. Each event
 * is formatted as it would be reported (page name, events, products, context) with
 * AnalyticsEventHelper and written to the log under ANALYTICS; nothing goes over the network.
 */
package com.adobe.symp15.analytics;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OmnitureTracker
{
	@Inject
	public OmnitureTracker()
	{
	}

	public void track(TrackEvent trackEvent)
	{
		boolean isPersistedData = false;
		// Persisted when any one of the event's types is; "event12" gives 12. A key not of that
		// form makes parseInt throw, and nothing is logged.
		for (TrackEventType eventType : trackEvent.eventTypes)
		{
			// The key is "event" followed by the event's number.
			isPersistedData |= AnalyticsEventHelper.isPersistedData(Integer.parseInt(eventType.getKey().substring("event".length())));
		}

		// The formatted event is only written to the ANALYTICS log.
		DpsLog.i(DpsLogCategory.ANALYTICS, "pageName=%s; events=%s; products=%s; context=%s; persisted=%b; price=%s %s; "
				+ "overlay=%s (%s, %s); stack=%s; screen=%s; network=%s; orientation=%s; marketplace=%s; viewer=%s",
				AnalyticsEventHelper.getOmniturePageName(trackEvent),
				trackEvent.getEventsString(),
				AnalyticsEventHelper.getProductsString(trackEvent),
				AnalyticsEventHelper.getEventContext(trackEvent),
				isPersistedData,
				trackEvent.price,
				trackEvent.currencyCode,
				trackEvent.overlayName,
				trackEvent.overlayType,
				trackEvent.engagementType,
				trackEvent.stackId,
				trackEvent.screenId,
				trackEvent.networkStatus,
				trackEvent.orientation,
				trackEvent.marketplace,
				trackEvent.viewerType);
	}
}
