package com.adobe.symp15.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.adobe.symp15.MainApplication;

import java.util.Locale;

/**
 * Wrapper class over all of the various logging methods in {@link Log}. Used to reduce typing within individual classes.
 */

public final class DpsLog
{
	/**
	 * Logs DEBUG information. Stripped from release.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void d(DpsLogCategory category, Throwable throwable, String message, Object... params)
	{
		// Debug and verbose calls only check the category and write nothing, so their message and
		// params are never formatted.
		if (category.isEnabled())
		{
		}
	}

	/**
	 * Logs DEBUG information. Stripped from release.
	 * @param category - category of event being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void d(DpsLogCategory category, String message, Object... params)
	{
		if (category.isEnabled())
		{
		}
	}

	/**
	 * Logs ERROR information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void e(DpsLogCategory category, Throwable throwable, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(), createFormattedString(message, params), throwable);
		}
	}

	/**
	 * Logs ERROR information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void e(DpsLogCategory category, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(), createFormattedString(message, params));
		}
	}

	/**
	 * Logs ERROR information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param throwable - exception
	 */
	public static void e(DpsLogCategory category, Throwable throwable)
	{
		if (category.isEnabled())
		{
			// An empty message is passed so the throwable's stack trace is still logged under this
			// tag.
			Log.e(category.getTag(), "", throwable);
		}
	}

	/**
	 * Logs INFO information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void i(DpsLogCategory category, Throwable throwable, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.i(category.getTag(), createFormattedString(message, params), throwable);
		}
	}

	/**
	 * Logs INFO information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void i(DpsLogCategory category, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.i(category.getTag(), createFormattedString(message, params));
		}
	}

	/**
	 * Logs VERBOSE information. Stripped from release.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void v(DpsLogCategory category, Throwable throwable, String message, Object... params)
	{
		if (category.isEnabled())
		{
		}
	}

	/**
	 * Logs VERBOSE information. Stripped from release.
	 * @param category - category of event being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void v(DpsLogCategory category, String message, Object... params)
	{
		if (category.isEnabled())
		{
		}
	}

	/**
	 * Logs WARNING information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void w(DpsLogCategory category, Throwable throwable, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(), createFormattedString(message, params), throwable);
		}
	}

	/**
	 * Logs WARNING information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void w(DpsLogCategory category, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(), createFormattedString(message, params));
		}
	}

	/**
	 * Logs WARNING information. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 */
	public static void w(DpsLogCategory category, Throwable throwable)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(), throwable);
		}
	}

	/**
	 * Logs WTF information, an exceptional condition that should never happen. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param throwable - exception (if any)
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void wtf(DpsLogCategory category, Throwable throwable, String message, Object... params)
	{
		if (category.isEnabled())
		{
			// Depending on system settings Log.wtf can end the process, so these are for
			// conditions that must not occur.
			Log.wtf(category.getTag(), createFormattedString(message, params), throwable);
		}
	}

	/**
	 * Logs WTF information, an exceptional condition that should never happen. Displayed in the log for both debug and release builds.
	 * @param category - category of event being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void wtf(DpsLogCategory category, String message, Object... params)
	{
		if (category.isEnabled())
		{
			Log.wtf(category.getTag(), createFormattedString(message, params));
		}
	}

	/**
	 * Logs the message as a warning and shows it to the user as a {@link android.widget.Toast}.
	 * @param category - category of toast being logged
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	public static void toast(DpsLogCategory category, String message, Object... params)
	{
		// Only toast tolerates a null category; the other methods call isEnabled on it directly.
		if (category == null || !category.isEnabled())
		{
			return;
		}

		String formattedString = null;

		// A null message produces neither a log entry nor a toast.
		if (message != null)
		{
			formattedString = createFormattedString(message, params);
		}

		//always write the log
		if (formattedString != null)
		{
			Log.w(category.getTag(), formattedString);
		}

		// createFormattedString never returns null, so this only guards against a null message.
		if (formattedString != null)
		{
			// The application context lets this run without an activity, but Toast still needs a
			// Looper on the calling thread, normally the main thread.
			Toast.makeText(MainApplication.getAppContext(), formattedString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared method to create the final log string used in various method calls.
	 * @param message - message to log. Can be a format string.
	 * @param params - arguments for the format string, if any.
	 */
	private static String createFormattedString(String message, Object... params)
	{
		String result;
		try
		{
			// Locale.US keeps number formatting fixed regardless of device locale, e.g. "%.1f"
			// with 2.5 gives "2.5", never "2,5". A null message or a bad pattern such as a lone
			// '%' throws, and the exception text is then logged in place of the message.
			result = String.format(Locale.US, message, params);
		}
		catch (Exception e)
		{
			//do not allow formatting exceptions to crash the app.
			result = e.toString();
		}

		return result;
	}

	/**
	 * The class holds only static methods and is never instantiated.
	 */
	private DpsLog()
	{
	}
}
