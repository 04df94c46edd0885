/*
 * Displays one table-of-contents row for an article: thumbnail, kicker and title, plus a
 * highlighted background when checked. setArticle moves the view's change subscription from the
 * previous article to the new one and copies the article's fields into the child views. Later
 * article changes post an UpdateRunnable that repeats that copy on the view's thread. The
 * Checkable methods keep _isChecked and the background color in step so a single-choice list can
 * mark the current row.
 */
package com.adobe.symp15.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable {
    /**
     * Resolved once when the class loads, through the application instance, so the application
     * must exist before the first row is created.
     */
    private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.highlight2);
    @Inject
    BitmapFactory _bitmapFactory;

    private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Article>> value) {
                    // A fresh runnable for each dispatch; it holds the view only weakly.
                    post(new UpdateRunnable(TocListItemView.this));
                }
            };

    private Article _article = null;
    private boolean _isChecked = false;

    public TocListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph()
                .inject(this);
    }

    /**
     * Set the article on this view. If an article has already been set, this will replace it.
     * @param article the {@link com.adobe.symp15.model.Article} to set
     */
    public void setArticle(Article article) {
        if (article == null) {
            throw new IllegalArgumentException("Expected non-null article!");
        }
        // A recycled row unsubscribes from its old article, so that article's later changes no
        // longer redraw this row.
        if (_article != null) {
            _article.getChangedSignal().remove(_propertyChangedHandler);
        }
        _article = article;
        _article.getChangedSignal().add(_propertyChangedHandler);
        syncWithArticle();
    }

    public Article getArticle() {
        return _article;
    }

    private void syncWithArticle() {
        Bitmap tocThumbnail = null;
        String kicker = "";
        String title = "";
        // With no article, every child is cleared to an empty text or no image.
        if (_article != null) {
            Uri tocThumbnailUri = _article.getTocThumbnail();
            if (tocThumbnailUri != null) {
                RefCountedBitmap refBitmap = _bitmapFactory.decodeFile(
                        tocThumbnailUri.getPath());
                // A missing or undecodable thumbnail leaves the image view cleared rather than
                // showing the previous row's bitmap.
                if (refBitmap != null) {
                    tocThumbnail = refBitmap.getBitmap();
                }
            }
            kicker = _article.getKicker();
            title = _article.getTitle();
        }

        ImageView imageView = (ImageView) findViewById(R.id.toc_thumbnail_image);
        imageView.setImageBitmap(tocThumbnail);

        TextView kickerText = (TextView) findViewById(R.id.toc_kicker_text);
        kickerText.setText(kicker);
        // Content descriptions mirror the shown text for accessibility services.
        kickerText.setContentDescription(kicker);

        TextView titleText = (TextView) findViewById(R.id.toc_title_text);
        titleText.setText(title);
        titleText.setContentDescription(title);
    }

    @Override
    public void setChecked(boolean checked) {
        // The background is set before the flag is stored; toggle reads the flag to decide the new
        // state.
        setBackgroundColor(checked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
        _isChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return _isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!_isChecked);
    }

    static class UpdateRunnable implements Runnable {
        final WeakReference<TocListItemView> _view;
        public UpdateRunnable(TocListItemView view) {
            _view = new WeakReference<TocListItemView>(view);
        }
        @Override
        public void run() {
            TocListItemView view = _view.get();
            // Skips the sync if the view has already been garbage collected before the posted
            // runnable ran.
            if (view != null) {
                view.syncWithArticle();
            }
        }
    }
}
