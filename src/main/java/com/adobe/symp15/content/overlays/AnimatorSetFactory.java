package com.adobe.symp15.content.overlays;

import android.animation.AnimatorSet;

/**
 * Creates {@link AnimatorSet} objects.
 */
public class AnimatorSetFactory
{
	
	/**
	 * Create and return a new {@link AnimatorSet}
	 * @return A new {@link AnimatorSet} object
	 */
	public AnimatorSet createAnimatorSet()
	{
		// Each call returns a fresh instance, so callers never share animation state between sets.
		return new AnimatorSet();
	}

}
