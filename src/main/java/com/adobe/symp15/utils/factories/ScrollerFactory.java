package com.adobe.symp15.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exists so tests can substitute scrollers.
 */
@Singleton
public class ScrollerFactory
{
	@Inject
	public ScrollerFactory()
	{
		
	}
	/**
	 * Just a thin wrapper around creating a scroller. 
	 * 
	 * @return An overscroller that supports bounces and fling
	 */
	public OverScroller createOverScroller(Context c)
	{
		// A new instance on every call; scrollers are not shared.
		OverScroller scroller = new OverScroller(c);
		return scroller;
	}
}
