/*
 * Shows alert dialogs on the current activity, mainly a confirmation before downloading over a
 * metered connection. createAlertBuilder ties a dialog builder to MainApplication's current
 * activity. The download check combines a stored preference, the network state and the UI thread
 * runner to decide whether to ask the user or to go ahead. The three collaborators are injected as
 * fields, so injection must run before either method is used.
 */
package com.adobe.symp15.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PreferencesService _preferencesService;

    @Inject
    public AlertUtils()
    {
    }

    /**
     * Returns null when no activity is current, so every caller must check the result before
     * building a dialog.
     */
    public AlertDialog.Builder createAlertBuilder()
    {
        if (MainApplication.getCurrentActivity() != null)
        {
            return new AlertDialog.Builder(MainApplication.getCurrentActivity());
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");

            return null;
        }
    }

    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable)
    {
        // Defaults to false, so the warning appears until the user picks the don't-warn option.
        boolean dontWarnMeOnDataOveragePreference = _preferencesService.getBoolean(R.string.preference_dont_warn_me_on_data_overage, false);
        if (!dontWarnMeOnDataOveragePreference && _networkUtils.isNetworkMetered())
        {
            // The dialog is built on the UI thread, so the runnables run there when a button is
            // chosen. When no warning is needed, positiveRunnable runs on the calling thread
            // instead.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // createAlertBuilder can return null here if no activity is current; the
                    // download is then treated as cancelled.
                    AlertDialog.Builder builder = createAlertBuilder();
                    if (builder == null)
                    {
                        if (negativeRunnable != null)
                        {
                            negativeRunnable.run();
                        }
                        return;
                    }
                    builder.setTitle(R.string.data_overage_alert_title);
                    builder.setMessage(R.string.data_overage_alert_message);
                    // Not cancelable, so the dialog closes only through one of the three buttons,
                    // and exactly one outcome runs.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.yes_and_dont_warn_me, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The preference is saved before going ahead, so later calls skip the
                            // dialog and run positiveRunnable directly.
                            _preferencesService.setBoolean(R.string.preference_dont_warn_me_on_data_overage, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // negativeRunnable is optional. positiveRunnable is called without a
                            // null check, so callers must supply it.
                            if (negativeRunnable != null)
                            {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
        else
        {
            positiveRunnable.run();
        }
    }
}
