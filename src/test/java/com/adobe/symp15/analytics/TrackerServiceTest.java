/*
 * Checks that a folio-download event reaches the "ANALYTICS" log only after the usage-statistics
 * preference is set to true, and that the tracker's enabled signal reports that change. The
 * tracker and the preferences both come from the one application object graph, so writing the
 * preference is what the tracker reads. Events are counted from Robolectric's captured log, not
 * from any tracker state.
 */
package com.adobe.symp15.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.PreferencesService;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest
{
	@Test
	public void folioDownloadIsReportedOnlyWhileTheUserHasOptedIn()
	{
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		TrackerService trackerService = graph.get(TrackerService.class);
		PreferencesService preferencesService = graph.get(PreferencesService.class);
		// Collects every value the enabled signal dispatches; only the last one is checked, so any
		// values dispatched earlier don't matter.
		final List<Boolean> enabledChanges = new ArrayList<Boolean>();
		Signal.Handler<Boolean> enabledHandler = new Signal.Handler<Boolean>()
		{
			@Override
			public void onDispatch(Boolean isEnabled)
			{
				enabledChanges.add(isEnabled);
			}
		};
		trackerService.getTrackerEnabledSignal().add(enabledHandler);

		// No choice made yet, then "Don't Allow": nothing is sent.
		trackerService.trackFolioDownloadStarted("folio1", "issue1", PurchaseType.FREE, null, null);
		preferencesService.setBoolean(R.string.pref_usage_stats_setting_key, false);
		trackerService.trackFolioDownloadStarted("folio1", "issue1", PurchaseType.FREE, null, null);
		// Neither call before opting in, with no choice made or with false stored, may leave a
		// matching log line, so the count over both is 0.
		assertEquals(0, reportedEvents("Issue Download Started | issue1"));

		// "Allow", as the opt-in prompt stores it.
		preferencesService.setBoolean(R.string.pref_usage_stats_setting_key, true);
		assertTrue(trackerService.getTrackerEnabled());
		trackerService.trackFolioDownloadStarted("folio1", "issue1", PurchaseType.FREE, null, null);
		assertEquals(1, reportedEvents("Issue Download Started | issue1"));
		assertEquals(Boolean.TRUE, enabledChanges.get(enabledChanges.size() - 1));
	}

	/**
	 * Counts INFO lines under the ANALYTICS tag whose message starts with "pageName=<name>;". The
	 * trailing semicolon keeps "issue1" from also matching a page such as "issue10".
	 */
	private static int reportedEvents(String pageName)
	{
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS"))
		{
			if (item.type == Log.INFO && item.msg.startsWith("pageName=" + pageName + ";"))
			{
				count++;
			}
		}
		return count;
	}
}
