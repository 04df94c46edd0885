/*
 * Lists each analytics event the app can report, each with a display name, a short name and a
 * numeric index from which its report key is built. Entries named as helpers mostly carry index 0,
 * and several of them have no short name. A fixed set marks which types concern folio content, and
 * isFolioRelatedEvent tests membership in it.
 */
package com.adobe.symp15.analytics;

import java.util.EnumSet;

public enum TrackEventType {
    ANALYTICS_ENABLED("Helper Event", null, 0),
    APP_INSTALL("App Installation", "AppInstall", 3),
    APP_START("App Startup", "AppStartup", 1),
    /**
     * Several short names are stored with trailing spaces up to ten characters, and
     * getShortEventName returns them unchanged. Any code that compares them must include the
     * padding.
     */
    APP_CLOSE("App Close", "AppClose  ", 5),
    /**
     * APP_URL_CLICK and FOLIO_URL_CLICK share index 31, the two audio start entries share 13, and
     * the two audio stop entries share 14, so each pair produces the same key.
     */
    APP_URL_CLICK("URL Clicks", "URLClicks ", 31),
    FOLIO_PURCHASE_START("Issue Purchase Started", "PurStart  ", 6),
    FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", "PurComplet", 7),
    FOLIO_DOWNLOAD_START("Issue Download Started", "DldStart  ", 8),
    FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", "DldComplet", 9),
    FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error", "DldTermErr", 10),
    AUDIO_STARTED("Audio Started", "AudioStart", 13),
    AUDIO_STOPPED("Audio Stopped", "AudioStop ", 14),
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", "DldRecErr ", 28),

    FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", "DldCancel ", 26),
    FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29),

    // Helper Events
    FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0),
    /**
     * The download pause and resume helpers both use index 0, so getKey gives "event0" for them.
     */
    FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0),
    FOLIO_LOADED("Helper Event", null, 0),

    FOLIO_CONTENT_VIEW("Content View", "ContView  ", 2),
    FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4),
    FOLIO_AD_VIEW("Ad View", "AdView    ", 24),
    FOLIO_EDIT_VIEW("Edit View", "EditView  ", 35),
    
    FOLIO_VIDEO_START("Video Started", "VideoStart", 11),
    FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0),
    FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),
    FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0),
    FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12),
    FOLIO_AUDIO_START("Audio Started", "AudioStart", 13),
    FOLIO_AUDIO_STOP("Audio Stopped", "AudioStop ", 14),
    FOLIO_OVERLAY_START("Overlay Started", "OverStart", 15),
    FOLIO_OVERLAY_STOP("Overlay Stopped", "OverStop", 16),
    FOLIO_SOCIAL_SHARE("Article Social Share", "SocialShar", 27),
    FOLIO_ARTICLE_END_REACHED("End of article reached", "EndArticle", 30),
    FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31),

    // Custom Events
    CUSTOM("Helper Event", null, 0),
    CUSTOM_EVENT1("Custom Event 1", "CustEvent1", 46),
    CUSTOM_EVENT2("Custom Event 2", "CustEvent2", 47),
    CUSTOM_EVENT3("Custom Event 3", "CustEvent3", 48),
    CUSTOM_EVENT4("Custom Event 4", "CustEvent4", 49),
    CUSTOM_EVENT5("Custom Event 5", "CustEvent5", 50),
    
    /**
     * The custom indices jump from 50 to 96 for the sixth through tenth events, giving keys
     * "event96" to "event100".
     */
    CUSTOM_EVENT6("Custom Event 6", "CustEvent6", 96),
    CUSTOM_EVENT7("Custom Event 7", "CustEvent7", 97),
    CUSTOM_EVENT8("Custom Event 8", "CustEvent8", 98),
    CUSTOM_EVENT9("Custom Event 9", "CustEvent9", 99),
    CUSTOM_EVENT10("Custom Event 10", "CustEvent10", 100),

    // Activity events
    ACTIVITY_START("Helper Start Activity", null, 0),
    ACTIVITY_PAUSE("Helper Pause Activity", null, 0),
    ACTIVITY_RESUME("Helper Resume Activity", null, 0),
    ACTIVITY_STOP("Helper Stop Activity", null, 0),
    ACTIVITY_DESTROYED("Helper Event", null, 0);

    private final String _name;
    private final String _shortName;

    private final int    _index;

    TrackEventType(String name, String shortName, int number) {
        _name = name;
        _shortName = shortName;
        _index = number;
    }

    /**
	 * @return the event key, "event" followed by the event index
	 */
	public String getKey() {
		// For example, APP_START gives "event1" and CUSTOM_EVENT10 gives "event100".
		return "event" + _index;
	}
	
	/**
	 * @return the display name of the event
	 */
    @Override
    public String toString() {
        return _name;
    }

    /**
     * @return the short name of the event
     */
    public String getShortEventName() {
        return _shortName;
    }
    
    public static boolean isFolioRelatedEvent(TrackEventType event) {
        // This is an EnumSet membership check; a null argument returns false rather than throwing.
        return folioRelatedEvents.contains(event);
    }

    /**
     * Declared after the constants, which Java initialises first, so each referenced constant
     * exists when the set is built. Video segment, download and app events are not in it.
     */
    private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW, 
    																	FOLIO_AUDIO_START, 
    																	FOLIO_AUDIO_STOP, 
    																	FOLIO_CONTENT_BROWSE, 
    																	FOLIO_CONTENT_VIEW,
    																	FOLIO_EDIT_VIEW,
    																	FOLIO_OVERLAY_START,
    																	FOLIO_OVERLAY_STOP,
    																	FOLIO_SOCIAL_SHARE,
    																	FOLIO_URL_CLICK,
    																	FOLIO_VIDEO_PAUSE,
    																	FOLIO_VIDEO_START,
    																	FOLIO_VIDEO_STOP,
    																	FOLIO_VIDEO_RESUME,
    																	FOLIO_ARTICLE_END_REACHED);
}
