/*
 * Fills two optional child text views with HTML from string resources and sends link taps to a
 * listener. Each parsed link's URLSpan is replaced by a ClickableSpan that reports the URL and
 * draws without an underline. The listener is looked up at click time, so it can be set before or
 * after inflation.
 */
package com.adobe.symp15.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.symp15.R;

public class LibraryInfoView
    extends LinearLayout
{
  /**
   * Receives the href of the tapped link.
   */
  public interface OnLinkClickListener
  {
    public void onClick(String url);
  }

  private TextView _signInTextView;
  private TextView _learnMoreTextView;
  private OnLinkClickListener _onLinkClickListener;

  public LibraryInfoView(Context context)
  {

    super(context);
  }

  public LibraryInfoView(Context context, AttributeSet attrs)
  {

    super(context, attrs);
  }

  public LibraryInfoView(Context context, AttributeSet attrs, int defStyle)
  {

    super(context, attrs, defStyle);
  }

  public void setOnLinkClickListener(OnLinkClickListener listener)
  {

    _onLinkClickListener = listener;
  }

  @Override
  protected void onFinishInflate()
  {

    _signInTextView = (TextView) this.findViewById(R.id.signInText);
    // Either child may be missing from the layout; a missing one is skipped.
    if (_signInTextView != null) {
      // Without LinkMovementMethod, the ClickableSpans would never get taps.
      _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

      String signInHtmlString = getResources().getString(R.string.signin_html);

      setTextViewHTML(_signInTextView, signInHtmlString);
    }

    _learnMoreTextView = (TextView) this.findViewById(R.id.learnMoreText);
    if (_learnMoreTextView != null) {
      _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

      String learnMoreHtmlString = getResources().getString(R.string.learn_more_html);

      setTextViewHTML(_learnMoreTextView, learnMoreHtmlString);
    }
  }

  // Replaces the URL spans of the parsed HTML with spans reporting to the link listener
  protected void setTextViewHTML(TextView text, String html)
  {

    // Anchors in the HTML become URLSpans, which are then swapped out below.
    CharSequence sequence = Html.fromHtml(html);
    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
    // Collects every link over the whole text; text without links is set unchanged.
    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
    for (URLSpan span : urls) {
      makeLinkClickable(strBuilder, span);
    }
    text.setText(strBuilder);
  }

  protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
  {

    // Copying start, end and flags gives the new span the same characters and behaviour as the
    // link it replaces.
    int start = strBuilder.getSpanStart(span);
    int end = strBuilder.getSpanEnd(span);
    int flags = strBuilder.getSpanFlags(span);
    ClickableSpan clickable = new ClickableSpan()
    {
      public void onClick(View view)
      {

        // With no listener set, a tap does nothing.
        if (_onLinkClickListener != null) {
          _onLinkClickListener.onClick(span.getURL());
        }
      }

      @Override
      public void updateDrawState(TextPaint ds)
      {

        super.updateDrawState(ds);
        // Keeps the link colour from the base class but drops the underline.
        ds.setUnderlineText(false);
      }
    };
    strBuilder.setSpan(clickable, start, end, flags);
    // Removing the URLSpan means the link opens only through the listener and not through
    // URLSpan's own action.
    strBuilder.removeSpan(span);
  }
}
