/*
 * Shows a dialog asking the user to allow usage statistics and stores the answer as a boolean
 * preference through the injected PreferencesService.
 */
package com.adobe.symp15.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.symp15.R;
import com.adobe.symp15.utils.AlertUtils;
import com.adobe.symp15.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils
{
	protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
	protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";
	private PreferencesService _preferenceService;
	private AlertUtils _alertUtils;
	/**
	 * Kept so that a second call while the dialog is still showing does nothing, instead of
	 * stacking another prompt.
	 */
	private AlertDialog _usagePromptDialog;
	
	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService)
	{
		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
	}

	public void showEnableUsageTrackerPrompt(final Activity activity)
	{
		if (_usagePromptDialog == null || !_usagePromptDialog.isShowing())
		{
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			builder.setTitle(activity.getResources().getString(R.string.helpUsImprove));
			builder.setMessage(activity.getResources().getString(R.string.allowPublicationStatistics));
			builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both buttons write the same preference key, true here and false for the
					// negative button. Closing the dialog any other way, such as with the back
					// button, leaves the preference unchanged.
					_preferenceService.setBoolean(R.string.pref_usage_stats_setting_key, true);
				}
			});
			builder.setNegativeButton(R.string.dontAllow, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					_preferenceService.setBoolean(R.string.pref_usage_stats_setting_key, false);
				}
			});
			_usagePromptDialog = builder.show();
			// Set after show, so a tap outside the dialog cannot dismiss it without a choice.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
		}
	}
}
