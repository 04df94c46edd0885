/*
 * Audio overlay data: per-orientation play and pause asset lists, the audio Uri, and autostart and
 * background-play flags that default to off with zero delay.
 */
package com.adobe.symp15.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean continuePlayingInBackground = false;
	public Uri uri;

	public AudioOverlay(String id) { super(id); }
}
