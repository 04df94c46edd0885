/*
 * Image sequence overlay with per-orientation frame lists and playback settings: 16 frames per
 * second, swipe, tap and circular view on, autostart off, loop count 0.
 */
package com.adobe.symp15.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
	public List<Asset> portraitAssets;
	public List<Asset> landscapeAssets;
	public boolean circularViewEnabled = true;
	public boolean swipeEnabled = true;
	public boolean tapEnabled = true;
	public float framesPerSecond = 16;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public int loopCount = 0;
	public boolean autoPlayStopAtLast = false;
	public boolean reverseImageOrder = false;

	public ImageSequenceOverlay(String id) { super(id); }
}
