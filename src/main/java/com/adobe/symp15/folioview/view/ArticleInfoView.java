package com.adobe.symp15.folioview.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Stands in for an article while its manifest is not loaded: its title, kicker and ToC thumbnail
 * with a loading note. The thumbnail is held only while the article is next to the focus article.
 */
public class ArticleInfoView extends RelativeLayout {

    /**
     * Articles at most this far from the focus article show their thumbnail.
     */
    private static final int THUMBNAIL_DISTANCE = 1;

    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;

    private Article _article = null;
    private RefCountedBitmap _thumbnail = null;
    /**
     * Starts out of range, so no thumbnail is decoded until a distance is set.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    private final Runnable _syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncWithArticle();
        }
    };

    /**
     * Article changes may come on any thread; the views are updated on the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<Article>> changes) {
            _threadUtils.runOnUiThread(_syncRunnable);
        }
    };

    public ArticleInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void setArticle(final Article article) {
        if (_article != null) {
            // Removal needs the same handler instance that was added, which is why the handler is
            // a field.
            _article.getChangedSignal().remove(_changeHandler);
        }
        _article = article;
        // The article must not be null here. The handler is added before the first sync, so later
        // changes are not missed.
        _article.getChangedSignal().add(_changeHandler);
        syncWithArticle();
    }

    public void setDistanceFromFocusArticle(final int distanceFromFocusArticle) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        updateThumbnail();
    }

    /**
     * Stops following the article and drops the thumbnail.
     */
    public void removeContent() {
        if (_article != null) {
            _article.getChangedSignal().remove(_changeHandler);
            _article = null;
        }
        // Runs even when no article is set, so a held thumbnail is always given up.
        releaseThumbnail();
    }

    private void syncWithArticle() {
        if (_article == null) {
            return;
        }
        TextView kickerText = (TextView) findViewById(R.id.article_info_kicker);
        kickerText.setText(_article.getKicker());
        TextView titleText = (TextView) findViewById(R.id.article_info_title);
        titleText.setText(_article.getTitle());
        // The thumbnail may have changed too.
        releaseThumbnail();
        updateThumbnail();
    }

    private void updateThumbnail() {
        if (_article == null) {
            return;
        }
        // Articles before the focus have negative distances. With a distance limit of 1, the
        // values -1, 0 and 1 show the thumbnail and ±2 drop it.
        if (Math.abs(_distanceFromFocusArticle) > THUMBNAIL_DISTANCE) {
            releaseThumbnail();
        } else if (_thumbnail == null) {
            Uri thumbnailUri = _article.getTocThumbnail();
            if (thumbnailUri != null) {
                _thumbnail = _bitmapFactory.decodeFile(thumbnailUri.getPath());
                // A failed decode leaves the thumbnail null, so the next update tries again.
                if (_thumbnail != null) {
                    ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(_thumbnail.getBitmap());
                }
            }
        }
    }

    private void releaseThumbnail() {
        ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(null);
        // The image view lets go of the bitmap before this view gives up its reference to it.
        if (_thumbnail != null) {
            _thumbnail.release();
            _thumbnail = null;
        }
    }
}
