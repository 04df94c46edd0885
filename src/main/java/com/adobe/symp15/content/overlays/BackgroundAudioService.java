/*
 * Runs a foreground service whose ongoing notification controls the background audio playable held
 * by the MediaPlaybackManager. onCreate injects dependencies and builds the notification views,
 * then each start command re-reads the playable, rebuilds the notification and acts on the
 * intent's action string. The notification's buttons send explicit intents back to this same
 * service, so the toggle and stop actions arrive through onStartCommand. When no playable is
 * registered, or when playback is reset, the service stops itself.
 */
package com.adobe.symp15.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service
{
    /**
     * Used together with CLASS_NAME to address intents explicitly to this service; evaluated once
     * when the class loads.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    OverlayFactory _overlayFactory;

    /**
     * Re-read from the manager on every update, because the manager can replace or clear the
     * background playable.
     */
    private AudioPlayable _playable;
    private RemoteViews _remoteView;
    private NotificationCompat.Builder _builder;

    public BackgroundAudioService()
    {
        _playable = null;
        _remoteView = null;
        _builder = null;
    }

    @Override
    public void onCreate()
    {
        // Injection must come first, because _overlayFactory is used on the following lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.bg_audio_notification_timeline_progress, R.drawable.bg_audio_notification_timeline_progress_bar);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.ic_play_arrow_white_24dp);
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);

        updatePlayable();
    }

    private void updatePlayable()
    {
        // Make sure that we have the playable up to date
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

        // Without a playable there is nothing to show, so the service stops instead of calling
        // startForeground.
        if (_playable == null)
        {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        }
        else
        {
            // Set the title of the notification
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.bg_audio_notification_text_title, title);
            _remoteView.setTextViewText(R.id.bg_audio_notification_text_subtext, _playable.getDisplaySubtext());

            // Set up the click intents for the buttons on the notification
            Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; their different
            // actions make them distinct, so the stop button does not overwrite the toggle
            // button's intent.
            _remoteView.setOnClickPendingIntent(R.id.bg_audio_notification_btn_playpause, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.bg_audio_notification_btn_stop, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Start(restart) ourself as an on-going notification
            startForeground(11, _builder.build());
        }
    }

    private void updatePlayState()
    {
        switch (_playable.getPlayDelegate().getPlayState())
        {
            // A reset playable stops the service and returns before the notification is posted
            // again.
            case RESET:
                stopSelf();
                return;
            case PAUSED:
                _remoteView.setImageViewResource(R.id.bg_audio_notification_btn_playpause, R.drawable.ic_play_arrow_white_24dp);
                break;
            case PLAYING:
                _remoteView.setImageViewResource(R.id.bg_audio_notification_btn_playpause, R.drawable.ic_pause_white_24dp);
                break;
        }
        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A START_STICKY restart can pass a null intent, which then carries no action.
        String action = intent != null ? intent.getAction() : null;
        // Refreshed for every command, so a null or unrecognised action still updates the title,
        // subtext and button intents.
        updatePlayable();

        if (_playable != null)
        {
            IPlayable playable = _playable.getPlayDelegate();
            if ("TOGGLE_BACKGROUND_AUDIO".equals(action))
            {
                switch (playable.getPlayState())
                {
                    // The toggle does nothing to a reset playable and only stops the service.
                    case RESET:
                        stopSelf();
                        break;
                    case PLAYING:
                        playable.pause();
                        break;
                    case PAUSED:
                        playable.play();
                        break;
                }
            }
            else if ("PLAY_BACKGROUND_AUDIO".equals(action))
            {
                playable.play();
            }
            else if ("PAUSE_BACKGROUND_AUDIO".equals(action))
            {
                playable.pause();
            }
            else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action))
            {
                updatePlayState();
            }
            else if ("STOP_BACKGROUND_AUDIO".equals(action))
            {
                // Resets the playable and clears it from the manager before stopping, so later
                // commands find no playable.
                playable.reset();

                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // START_STICKY asks the system to restart the service after it is killed, which is why a
        // null intent has to be handled.
        return START_STICKY;
    }

    /**
     * Returning null means the service cannot be bound and is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
