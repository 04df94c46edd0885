/*
 * Turns activity start and stop notifications into app start, install and close events by keeping
 * a list of started activity class names. Nothing happens until initWithHandler sets the handler.
 * After that, the first start sends APP_START, plus APP_INSTALL while the stored preference flag
 * is unset. The stop that empties the list sends APP_CLOSE and re-arms the start event.
 */
package com.adobe.symp15.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dispatches app start/close events to a signal handler, based on activities
 * moving between the started and stopped states.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor
{
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	private Signal.Handler<TrackEvent> _handler = null;
	private List<String> _startedActivities;
	private boolean _shouldDispatchStartupEvent;

	@Inject
	public AnalyticsAppStartCloseMonitor()
	{
	}

	/**
	 * Only the first non-null handler is kept; later calls leave the handler, the list and the
	 * flag untouched.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler)
	{
		if (_handler == null)
		{
			_handler = handler;
			_startedActivities = new LinkedList<String>();
			_shouldDispatchStartupEvent = true;
		}
	}

	public void monitorActivityStarted(TrackEvent trackEvent)
	{
		if (_handler != null)
		{
			// Duplicates are kept, so two instances of one activity need two stops before the list
			// empties.
			_startedActivities.add(trackEvent.activityClassName);

			if (_shouldDispatchStartupEvent)
			{
				trackEvent.activity.getCacheDir();
				TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
				_handler.onDispatch(appStartEvent);

				if (isFreshInstall()) // need to dispatch app install after app start
				{
					TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
					_handler.onDispatch(appInstallEvent);
					// Storing the flag after dispatch makes isFreshInstall return false on later
					// starts, so the install event fires only once per stored preferences.
					persistInstalledFlag();
				}

				_shouldDispatchStartupEvent = false;
			}
		}
	}

	public List<String> getStartedActivitiesList()
	{
		return _startedActivities;
	}

	private boolean isFreshInstall()
	{
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		return !sharedPreferences.getBoolean("appInstalled", false);
	}

	private void persistInstalledFlag()
	{
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("appInstalled", true);
		editor.apply();
	}

	public void monitorActivityStopped(TrackEvent trackEvent)
	{
		if (_handler != null)
		{
			// Removes the first activity in the list with the name matching trackEvent.activityClassName
			if (_startedActivities.remove(trackEvent.activityClassName))
			{
				// For example, with A and B started, stopping A leaves [B] and sends nothing; a
				// stop during a configuration change never closes the app.
				if (!trackEvent.isChangingConfigurations && _startedActivities.size() == 0)
				{
					TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
					_handler.onDispatch(appCloseEvent);
					_shouldDispatchStartupEvent = true;
				}
			}
		}
	}
}
