/*
 * Opens URIs in other apps by building VIEW intents and starting them from MainApplication's
 * current activity. handleUriWithAnalytics records HTTP link clicks with the tracker and then
 * hands off to handleUri. handleUri chooses the intent or intents and passes each to handleIntent,
 * which checks that some activity resolves the intent before starting it. canHandleUri runs the
 * same package-manager query but starts nothing. Every public method returns false when there is
 * no current activity.
 */
package com.adobe.symp15.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.analytics.UrlDestination;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler
{
	@Inject
	TrackerService _trackerService;
	
	public ExternalIntentHandler()
	{
		// Injecting itself from the application graph sets _trackerService even when the object is
		// made with new rather than through the adapter.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	public boolean handleUriWithAnalytics(Uri uri, String name,OverlayType overlayType)
	{
		if (UriUtils.isHttpUri(uri))
		{
			// Without a current activity the click is not tracked, but handleUri below still runs,
			// and it then returns false because handleIntent finds no activity.
			if (MainApplication.getCurrentActivity() != null)
				_trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, name, overlayType);
		}
		else
		{
			DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
		}
		return handleUri(uri);
	}

	public boolean handleUri(Uri uri)
	{
		boolean handled = false;
		String mimeType = UriUtils.getMimeType(uri);
		// Local HTML files get explicit component targets. Chrome is tried first, and the stock
		// browser is tried only if Chrome has no matching activity, because the || in the handled
		// assignment short-circuits.
		if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
		{
			Intent intent1 = new Intent("android.intent.action.VIEW");
			intent1.setDataAndType(uri, mimeType);
			final String chromePackageName = "com.android.chrome";
			final String chromeClassName = "com.android.chrome.Main";
			intent1.setClassName(chromePackageName, chromeClassName);

			Intent intent2 = new Intent("android.intent.action.VIEW");
			intent2.setDataAndType(uri, mimeType);
			final String browserPackageName = "com.android.browser";
			final String browserClassName = "com.android.browser.BrowserActivity";
			intent2.setClassName(browserPackageName, browserClassName);

			handled = (handleIntent(intent1) || handleIntent(intent2));
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(uri, mimeType);
			handled = handleIntent(intent);
		}

		if (!handled)
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
		}
		return handled;
	}


	public boolean canHandleUri(Uri uri)
	{
		boolean canHandleUri = false;
		if (uri != null)
		{
			Context context = MainApplication.getCurrentActivity();
			if (context != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
				if (activities != null && !activities.isEmpty())
				{
					canHandleUri = true;
				}
			}
		}
		return canHandleUri;
	}

	public boolean handleIntent(Intent intent)
	{
		Activity context = MainApplication.getCurrentActivity();
		if (context == null)
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
			return false;
		}
		return handleIntent(intent, context);
	}

	private boolean handleIntent(Intent intent, Context context)
	{
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		if (activities == null || activities.isEmpty())
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
			return false;
		}

		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
		}

		// True means a matching activity was found. If startActivity throws
		// ActivityNotFoundException, the error is only logged and the method still returns true.
		return true;
	}
}
