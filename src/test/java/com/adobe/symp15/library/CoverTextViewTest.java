/*
 * Builds a CoverTextView from an attribute set naming an asset font and a dark colour resource. It
 * then checks the typeface and the text colour, before and after switching to the dark and the
 * highlight colours.
 */
package com.adobe.symp15.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Color;
import android.util.AttributeSet;

import com.adobe.symp15.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CoverTextView reads its font from the assets and its colours from the app's styleable and resources. */
@RunWith(RobolectricTestRunner.class)
public class CoverTextViewTest {

  @Test
  public void fontAndColoursComeFromTheAppResources() {
    Application app = RuntimeEnvironment.getApplication();
    // darkColor is given as a resource reference, so the view must resolve @color/highlight2
    // rather than parse the text as a colour.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.fontName, "Roboto-Regular")
        .addAttribute(R.attr.darkColor, "@color/highlight2")
        .build();

    CoverTextView view = new CoverTextView(app, attrs);

    assertNotNull(view.getTypeface());
    // The attributes set no starting colour, so this one comes from elsewhere in the app's
    // resources.
    assertEquals(Color.parseColor("#FFCCCCCC"), view.getCurrentTextColor());
    view.setDarkColor();
    assertEquals(Color.parseColor("#FF33B5E5"), view.getCurrentTextColor());
    view.setHighlightColor();
    assertEquals(app.getResources().getColor(android.R.color.holo_blue_bright), view.getCurrentTextColor());
  }
}
