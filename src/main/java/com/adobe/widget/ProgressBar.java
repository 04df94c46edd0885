package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.adobe.symp15.R;

/**
 * The app's progress bar: a plain android.widget.ProgressBar whose default style is the theme's
 * progressBarStyle attr (AppTheme sets a horizontal bar).
 */
public class ProgressBar extends android.widget.ProgressBar
{
	public ProgressBar(Context context)
	{
		// Null attrs. The theme's progressBarStyle is still the default style.
		this(context, null);
	}

	public ProgressBar(Context context, AttributeSet attrs)
	{
		// Each bar follows the theme unless its layout sets a style of its own.
		this(context, attrs, R.attr.progressBarStyle);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
