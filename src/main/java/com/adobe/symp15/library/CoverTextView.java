/*
 * Shows text in a font loaded from the app's assets and keeps three text colours that callers can
 * switch between. Both constructors hand their attributes to processAttributes, which reads the
 * font name and the colour resources and then applies the default colour. The three public setters
 * later swap the text colour between the stored values.
 */
package com.adobe.symp15.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.adobe.symp15.R;

/**
 * Custom TextView to use bundled custom Roboto fonts.
 */
public class CoverTextView
    extends TextView
{

  private int _defaultColor;
  private int _highlightColor;
  private int _darkColor;

  public CoverTextView(Context context, AttributeSet attrs, int defStyle)
  {

    super(context, attrs, defStyle);
    processAttributes(context, attrs);
  }

  public CoverTextView(Context context, AttributeSet attrs)
  {

    super(context, attrs);
    processAttributes(context, attrs);
  }

  private void processAttributes(Context context, AttributeSet attrs)
  {

    Resources resources = context.getResources();
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);

    // Construct the correct Typeface object and set it on this view
    String fontName = array.getString(R.styleable.CoverTextView_fontName);
    // A view declared without a fontName attribute gets the regular Roboto face.
    if (fontName == null) {
      // Default to Roboto-Regular when no font is given
      fontName = "Roboto-Regular";
    }

    // The asset path is built from the name, so "Roboto-Regular" resolves to
    // fonts/Roboto-Regular.ttf; the typeface is set only when the call returns one.
    final Typeface typeface = Typeface.createFromAsset(context.getAssets(),
        "fonts/" + fontName + ".ttf");
    if (typeface != null) {
      this.setTypeface(typeface);
    }

    // Each colour attribute holds a resource id that is resolved to a colour int, with a bundled
    // colour used when the attribute is absent.
    _defaultColor = resources.getColor(array.getResourceId(R.styleable.CoverTextView_defaultColor,
        R.color.white_20));
    _highlightColor = resources.getColor(array.getResourceId(
        R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
    _darkColor = resources.getColor(array.getResourceId(R.styleable.CoverTextView_darkColor,
        R.color.dark_text));
    // The colours must be read before this call, because setDefaultColor applies _defaultColor.
    setDefaultColor();

    // Recycle only after the last read from the array.
    array.recycle();
  }

  public void setDefaultColor()
  {

    setTextColor(_defaultColor);
  }

  public void setHighlightColor()
  {

    setTextColor(_highlightColor);
  }

  public void setDarkColor()
  {

    setTextColor(_darkColor);
  }
}
