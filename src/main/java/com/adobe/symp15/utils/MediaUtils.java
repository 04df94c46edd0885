/*
 * Wraps the system audio manager to register media-button receivers and remote-control clients,
 * and starts the background audio service. The AudioManager is fetched once from the application
 * context when the instance is created, and every method uses that same object.
 * registerRemoteControlClient registers the media-button receiver first, and the client it returns
 * is the one to pass to unregisterRemoteControlClient later.
 */
package com.adobe.symp15.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.overlays.AudioPlayable;
import com.adobe.symp15.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
	private final AudioManager _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

	@Inject
	public MediaUtils()
	{
	}

	public void registerMediaButtonEventReceiver(final BroadcastReceiver broadcastReceiver)
	{
		// The receiver object is used only for its runtime class name. The audio manager is given
		// a component in this app's package, not the instance itself.
		final ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), broadcastReceiver.getClass().getName());
		_audioManager.registerMediaButtonEventReceiver(componentName);
	}

	public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonReceiver)
	{
		registerMediaButtonEventReceiver(mediaButtonReceiver);

		final ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), mediaButtonReceiver.getClass().getName());
		final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent( componentName);

		// The pending intent broadcasts ACTION_MEDIA_BUTTON explicitly to the same receiver
		// component registered above, so button presses routed through the client reach that
		// receiver.
		final PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

		// create and register the remote control client
		RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		_audioManager.registerRemoteControlClient(remoteControlClient);

		remoteControlClient.setTransportControlFlags(
				RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
				RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
				RemoteControlClient.FLAG_KEY_MEDIA_STOP);

		return remoteControlClient;
	}

	public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient)
	{
		_audioManager.unregisterRemoteControlClient(remoteControlClient);
	}

	public AudioManager getAudioManager()
	{
		return _audioManager;
	}

	public MediaPlayer getMediaPlayer()
	{
		return new MediaPlayer();
	}

	public void startBackgroundAudioService(AudioPlayable audioPlayable, String commandName)
	{
		Intent intent = new Intent(commandName);
		// String.valueOf turns a null overlay uri into the text "null" rather than throwing.
		intent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
		intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
		MainApplication.getAppContext().startService(intent);
	}
}
