/*
 * Tracks one foreground playable and one background audio playable, and makes sure they do not
 * play over each other. Setting either one stops the other when needed. For background audio, it
 * also keeps a RemoteControlClient filled with metadata and play state. It turns headphone-unplug
 * and media-button broadcasts into pauses or into action strings sent through
 * `_mediaUtils.startBackgroundAudioService`. An activity-paused signal handler pauses and releases
 * the foreground playable whenever a FolioActivity pauses.
 */
package com.adobe.symp15.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.content.overlays.AudioPlayable;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.AudioOverlay;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
	private IPlayableContent _foregroundPlayable = null;
	/**
	 * Static, so every instance of this class sees the same background audio playable.
	 */
	private static AudioPlayable _backgroundAudioPlayable = null;
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;

	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject MediaUtils _mediaUtils;

	@Inject
	public MediaPlaybackManager()
	{
        // Injection has to finish before the next line reads `_activityLifecycleService`. The
        // paused handler is already non-null at this point, because field initializers run before
        // the constructor body.
        if (MainApplication.getApplication() != null)
            MainApplication.getApplication().getApplicationGraph().inject(this);
        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null)
		    _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
	}

	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
	{
		@Override
		public void onPlayStateChange(IPlayableContent playableBeingChanged, IPlayable.PlayState playStateSetOnPlayable)
		{

			// Reacts only to changes on the current background playable, so a playable that has
			// since been replaced cannot change the notification or the remote control state.
			if (_backgroundAudioPlayable == playableBeingChanged)
			{
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

				if (_backgroundAudioRemoteControlClient != null)
				{
					// PLAYING maps to PLAYSTATE_PLAYING, and every other play state is reported as
					// paused.
					_backgroundAudioRemoteControlClient.setPlaybackState(playStateSetOnPlayable == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}

	};

	public void setFocusContent(IPlayableContent playable)
	{
		// Passing the current playable again does nothing. A new non-null focus stops background
		// audio as well. Null only stops the current foreground and leaves background audio
		// running.
		if(_foregroundPlayable != playable)
		{
			stopPlayables(playable != null, true);
			_foregroundPlayable = playable;
		}
	}

	public void setBackgroundAudioPlayable(AudioPlayable playable)
	{
		if (_backgroundAudioPlayable != playable)
		{
			// The old background playable is always paused and released. Foreground content is
			// stopped only when a non-null background playable replaces it.
			stopPlayables(true, playable != null);
			if (_backgroundAudioPlayable != null)
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null); //remove old playstate listener
			_backgroundAudioPlayable = playable;
			if (_backgroundAudioPlayable != null)
			{
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener); //add new playstate listener
				// Calls the listener by hand so that the notification and any existing remote
				// control client match the new playable's current state straight away.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}
		// Runs on every call, even when the same playable is passed again, so the client is
		// registered and its metadata rewritten each time.
		if (_backgroundAudioPlayable != null)
		{
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this); //register for controls updating
            // The same display subtext fills the author, artist and album fields.
            String artistPlaceholder = _backgroundAudioPlayable.getDisplaySubtext();
			_backgroundAudioRemoteControlClient
				.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
				.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, artistPlaceholder)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistPlaceholder)
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, artistPlaceholder)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
				.apply();
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
		else
		{
			// A null background playable unregisters the client and drops it, so it no longer
			// receives control updates.
			if (_backgroundAudioRemoteControlClient != null)
			{
				_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient); //stop registering for controls updating
				_backgroundAudioRemoteControlClient = null;
			}
		}
	}

	/**
	 * The background playable is paused and released but its field is kept, because the callers
	 * reassign it themselves. The foreground field is cleared here.
	 */
	private void stopPlayables(boolean stopBackgroundAudio, boolean stopForeground)
	{
		if (_backgroundAudioPlayable != null && stopBackgroundAudio)
		{
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		if (_foregroundPlayable != null && stopForeground)
		{
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	public IPlayableContent getFocusContent()
	{
		return _foregroundPlayable;
	}

	public AudioPlayable getBackgroundAudioPlayable()
	{
		return _backgroundAudioPlayable;
	}

	public void onFocusArticleChanged()
	{
		// Uses reset rather than pause before release, then drops the foreground playable so that
		// the new article starts without focus content.
		if (_foregroundPlayable != null)
		{
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity item)
		{
			// Only pauses of FolioActivity matter. The foreground reference survives an ordinary
			// pause and is cleared only when the activity is finishing.
			if (item instanceof FolioActivity && _foregroundPlayable != null)
			{
				_foregroundPlayable.getPlayDelegate().pause();
				_foregroundPlayable.getPlayDelegate().release();
				if (item.isFinishing())
					_foregroundPlayable = null;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Read before the action is checked. It is dereferenced only in the media-button branch,
		// after that action has matched.
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		String mediaIntentAction = null;

		if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) //observer for audio noisy headphone switch
		{
			// Only audio foreground content is paused on the noisy event. Other foreground
			// playables keep playing.
			if (_foregroundPlayable instanceof AudioPlayable)
			{
				IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();
				AudioOverlay overlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);
				foregroundPlayDelegate.pause();
			}
			if (_backgroundAudioPlayable != null)
			{
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		}
		else if(Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && event.getAction() == KeyEvent.ACTION_UP) //click listener for media buttons
		{
			// Reacts to key-up events only, and only while background audio exists. Both the
			// headset hook and play/pause toggle playback, and unlisted keys leave the action null
			// so nothing is sent.
			switch(event.getKeyCode()) // based on key hook controls broadcast messages for service interpretation
			{
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					mediaIntentAction = "TOGGLE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					mediaIntentAction = "PAUSE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					mediaIntentAction = "PLAY_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					mediaIntentAction = "STOP_BACKGROUND_AUDIO";
					break;
			}
			if(mediaIntentAction != null)
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaIntentAction);
		}
	}

    /**
     * Stops any background audio playing from the passed in folio.
     */
	public void informOfArchive(Folio folio)
	{
        stopBackgroundAudio(folio);
    }

    /**
     * Stops any background audio playing from the passed in folio.
     */
	public void informOfDownloadCancellation(Folio folio)
	{
        stopBackgroundAudio(folio);
	}

    private void stopBackgroundAudio(Folio folio)
    {
        // The folio is compared by reference, so background audio stops only when its article
        // belongs to this exact Folio instance.
        if (_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio)
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
    }

}
