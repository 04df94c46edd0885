/*
 * A mutable record of one analytics hit: the event types it reports, plus the app, device, folio,
 * content, purchase, media and launch context that goes with them. Fields are public and are
 * filled in directly by callers; the constructor only seeds one event type and two defaults.
 * getEventsString turns the event types into a comma-separated key list. The two static copy
 * methods build a new event of another type that reuses part or all of a source event's context.
 */
package com.adobe.symp15.analytics;

import android.app.Activity;

import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent {
    /**
     * Starts with the constructor's type at index 0, which getName reads. Callers may append more
     * types so that one hit reports several events.
     */
    public List<TrackEventType>         eventTypes;
    public String                       reportSuiteId;
    public String                       trackerServer;
    public String                       publicationId;
    public String                       visitorId;
    public String                       folioName;
    public String                       folioFulfillmentId;
    public String                       viewerVersion;
    public String                       applicationVersion;
    public String                       osVersion;
    public String 						charSet;
    public AnalyticsOrientation         orientation;
    public NetworkStatus                networkStatus;
    public AnalyticsMarketPlace         distributionChannel;
    public AnalyticsMarketPlace         marketplace;
    public ViewerType                   viewerType;
    public String                       currencyCode;
    public String                       stackId;
    public String                       screenId;
    public String                       contentTitle;
    public String                       contentType;
    public String                       adTitle;
    public String                       stackTitle;
    public String                       overlayName;
    public EngagementType               engagementType;
    public PurchaseType                 purchaseType;
    public String                       subscriberId;
    public String                       subscriberType;
    /**
     * The constructor sets this to 1, and neither copy method carries the source's value over, so
     * copies also start at 1.
     */
    public int                          units;
    public String                       price;
    public String                       productId;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;
    public String                       sharingMode;
    public double                       videoLength;
    public double                       videoOffset;
    /**
     * Starts at -1 rather than 0. Copies are not given the source's value, so they also start at
     * -1.
     */
    public double                       videoTimePlayed;
    public String                       videoName;
    public UrlDestination               urlDestination;
    public String                       url;
    public String                       broker;
    public LayoutType                   folioLayoutType;
    public SupportedOrientations        folioSupportedOrientations;

    // custom values
    public String                       custom1;
    public String                       custom2;
    public String                       custom3;
    public String                       custom4;
    public String                       custom5;
    public String                       custom6;
    public String                       custom7;
    public String                       custom8;
    public String                       custom9;
    public String                       custom10;
    
    public boolean isChangingConfigurations;
    public String downloadSource;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;
    public String pushNotificationType;

    // Launch parameters
    public String                       startupSource;
    public String                       pushNotificationId;
    public String                       segmentId;

    // Activity instance for the current activity
    public Activity activity;
    public String activityClassName;
    
    public OverlayType overlayType;
    public String eventContext;
    
    /**
     * Seeds the list with the given type. A LinkedList keeps types in the order they are added,
     * which is the order getEventsString writes them.
     */
    public TrackEvent(TrackEventType eventType) {
        this.videoTimePlayed = -1;
        this.units = 1;
        this.eventTypes = new LinkedList<TrackEventType>();
        this.eventTypes.add(eventType);
    }

    /**
     * Uses only the first type's display name, such as "App Startup" for APP_START, even when more
     * types were added later.
     */
    public String getName() {
        // return event name
        return this.eventTypes.get(0).toString();
    }

    /**
     * Each type contributes its key followed by a comma. If any type is a folio purchase start or
     * complete, the trailing comma is kept and "purchase" is appended; otherwise the last comma is
     * removed. For example, [APP_START, FOLIO_CONTENT_VIEW] gives "event1,event2" and
     * [FOLIO_PURCHASE_COMPLETE] gives "event7,purchase". A duplicate type is written as often as
     * it appears.
     */
    public String getEventsString() {
        StringBuffer moreEvents = new StringBuffer();
        boolean shouldAddConcatenatedPurchaseEvent = false;
        for (TrackEventType eventType : this.eventTypes) {
            moreEvents.append(eventType.getKey());
            moreEvents.append(",");
            if ((eventType == TrackEventType.FOLIO_PURCHASE_START) || (eventType == TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                shouldAddConcatenatedPurchaseEvent = true;
            }
        }
        // Removing the trailing comma relies on the list being non-empty; the constructor puts one
        // type in it.
        if (shouldAddConcatenatedPurchaseEvent == false) {
            moreEvents = moreEvents.deleteCharAt(moreEvents.length() - 1);
        } else {
            // "purchase" is added only once, however many purchase types appear.
            moreEvents.append("purchase");
        }
        return moreEvents.toString();
    }
    
    /**
     * Builds a new event of the given type that carries only the session-wide context:
     * publication, segment, visitor, versions, orientation, network, channel and marketplace,
     * viewer type, currency, charset, report suite and tracking server. Folio, content and
     * purchase fields stay null. The source's extra event types are not carried over.
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent source, TrackEventType eventType) {
        TrackEvent cloneEvent = new TrackEvent(eventType);
        cloneEvent.publicationId = source.publicationId;
        cloneEvent.segmentId = source.segmentId;
        cloneEvent.visitorId = source.visitorId;
        cloneEvent.viewerVersion = source.viewerVersion;
        cloneEvent.applicationVersion = source.applicationVersion;
        cloneEvent.osVersion = source.osVersion;
        cloneEvent.orientation = source.orientation;
        cloneEvent.networkStatus = source.networkStatus;
        cloneEvent.distributionChannel = source.distributionChannel;
        cloneEvent.marketplace = source.marketplace;
        cloneEvent.viewerType = source.viewerType;
        cloneEvent.currencyCode = source.currencyCode;  
        cloneEvent.charSet = source.charSet;  
        cloneEvent.reportSuiteId = source.reportSuiteId;
        cloneEvent.trackerServer = source.trackerServer;
        return cloneEvent;
    }

    /**
     * Starts from the basic copy and adds the folio, content, purchase, download, media, URL,
     * custom and launch fields. It does not copy units, videoTimePlayed, productId, the folio
     * layout and orientation fields, the activity fields, the configuration flag or the triggering
     * overlay fields, so those keep their constructor defaults or stay null.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent source, TrackEventType eventType) {
        TrackEvent cloneEvent = TrackEvent.duplicateEventWithBasicProperties(source, eventType);
        cloneEvent.folioFulfillmentId = source.folioFulfillmentId;
        cloneEvent.stackId = source.stackId;
        cloneEvent.screenId = source.screenId;
        cloneEvent.contentTitle = source.contentTitle;
        cloneEvent.overlayName = source.overlayName;
        cloneEvent.overlayType = source.overlayType;
        cloneEvent.eventContext = source.eventContext;
        
        cloneEvent.folioName = source.folioName;
        cloneEvent.adTitle = source.adTitle;
        cloneEvent.contentType = source.contentType;
        cloneEvent.stackTitle = source.stackTitle;
        cloneEvent.purchaseType = source.purchaseType;
        cloneEvent.subscriberId = source.subscriberId;
        cloneEvent.subscriberType = source.subscriberType;
        cloneEvent.errorType = source.errorType;
        cloneEvent.downloadState = source.downloadState;
        cloneEvent.sharingMode = source.sharingMode;
        cloneEvent.videoName = source.videoName;
        cloneEvent.url = source.url;
        cloneEvent.urlDestination = source.urlDestination;
        cloneEvent.videoLength = source.videoLength;
        cloneEvent.videoOffset = source.videoOffset;
        cloneEvent.broker = source.broker;
        cloneEvent.price = source.price;
        cloneEvent.custom1 = source.custom1;
        cloneEvent.custom2 = source.custom2;
        cloneEvent.custom3 = source.custom3;
        cloneEvent.custom4 = source.custom4;
        cloneEvent.custom5 = source.custom5;
        cloneEvent.custom6 = source.custom6;
        cloneEvent.custom7 = source.custom7;
        cloneEvent.custom8 = source.custom8;
        cloneEvent.custom9 = source.custom9;
        cloneEvent.custom10 = source.custom10;
        cloneEvent.startupSource = source.startupSource;
        cloneEvent.pushNotificationId = source.pushNotificationId;
        cloneEvent.engagementType = source.engagementType;
        cloneEvent.pushNotificationType = source.pushNotificationType;
        cloneEvent.downloadSource = source.downloadSource;
        return cloneEvent;
    }
}
