/*
 * Lets a CrossfadeView act as an overlay view. The display arguments go straight to the base
 * constructor, and only the overlay data and its article are kept here, which getData and
 * getArticle return unchanged.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;

import com.adobe.symp15.content.CrossfadeView;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    /**
     * The content type, the three IContent views, the signal factory and crossfadeTime all go to
     * CrossfadeView; the article and overlay are only stored.
     */
    public CrossfadeOverlayView(final Context context,
                                final LoadPriority.ContentType contentType,
                                final IContent assetView, final IContent crossfadingView,
                                final IContent crossfadedView, final SignalFactory signalFactory,
                                final Article article, final Overlay overlay, final int crossfadeTime) {
        super(context, contentType, assetView, crossfadingView, crossfadedView, signalFactory, crossfadeTime);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
