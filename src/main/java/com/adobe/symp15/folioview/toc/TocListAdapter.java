/*
 * Adapts a signaling list of articles into a table-of-contents list. It shows only articles not
 * hidden from the ToC, reversed when the folio is right-bound. The constructor subscribes to the
 * list's add, remove and reorder signals, and each rebuild of the filtered list also subscribes to
 * every article's change signal. Both handlers post the same runnable to the UI thread, which
 * rebuilds the filtered list and notifies observers. getCount, getItem and getView read only the
 * filtered copy, and onDestroy must be called to detach the handlers from the list and its
 * articles.
 */
package com.adobe.symp15.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.collection.SignalingList;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter {

    @Inject
    ThreadUtils _threadUtils = null;

    /**
     * Only changes to these property names alter what a row shows or which articles the list
     * includes, so other article changes trigger no rebuild.
     */
    private static final String[] DATA_SET_CHANGE_PROPERTIES = {
            "title",
            "kicker",
            "tocThumbnail",
            "hideFromToc",
    };
    private final SignalingList<Article> _articles;
    /**
     * Filtered, possibly reversed snapshot that backs every position-based method; it is cleared
     * and refilled in place, never replaced.
     */
    private final List<Article> _filteredArticles = new ArrayList<Article>();
    private final LayoutInflater _layoutInflater;
    private final boolean _isRightBinding;

    /**
     * Shared by both handlers so the rebuild and the notify run together on the UI thread, keeping
     * getCount consistent with the views the list asks for.
     */
    private final Runnable _updateArticlesRunnable = new Runnable() {
        @Override
        public void run() {
            updateFilteredArticles();
            notifyDataSetChanged();
        }
    };

    private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
        @Override
        public void onDispatch(List<Article> value) {
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> value) {
            // Posts at most once per dispatched batch: for a batch with a "title" and a "kicker"
            // change, the first match posts and returns, and the second is never checked.
            for (PropertyChange<Article> change : value) {
                String propertyName = change.getPropertyName();

                for (String affectedProperty : DATA_SET_CHANGE_PROPERTIES) {
                    if (affectedProperty.equals(propertyName)) {
                        _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Construct a new TocListAdapter.
     */
    public TocListAdapter(Context context, SignalingList<Article> articles,
            boolean isRightBinding) {
        if (context == null) {
            throw new IllegalArgumentException("Expected a non-null context.");
        }
        if (articles == null) {
            throw new IllegalArgumentException("Expected a non-null list of articles.");
        }

        // Injection runs first because the handlers registered below call _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _articles = articles;
        _layoutInflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _isRightBinding = isRightBinding;
        articles.getAddSignal().add(_articleListChangeHandler);
        articles.getRemoveSignal().add(_articleListChangeHandler);
        articles.getReorderSignal().add(_articleListChangeHandler);
        // Builds the initial filtered list synchronously, so the adapter has its items before any
        // signal fires.
        updateFilteredArticles();
    }

    /**
     * Cleanup references to underlying data model. Must be called before this instance is
     * dereferenced.
     */
    public void onDestroy() {
        _articles.getAddSignal().remove(_articleListChangeHandler);
        _articles.getRemoveSignal().remove(_articleListChangeHandler);
        _articles.getReorderSignal().remove(_articleListChangeHandler);
        // Copies into an array before iterating, as updateFilteredArticles does, instead of
        // iterating the signaling list directly.
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);
        for (Article article : articles) {
            article.getChangedSignal().remove(_articleChangeHandler);
        }
    }

    @Override
    public int getCount() {
        return _filteredArticles.size();
    }

    @Override
    public Object getItem(int position) {
        // Valid positions are 0 to getCount() - 1, so an empty list rejects every position.
        if (position < 0 || position > _filteredArticles.size() - 1) {
            throw new IllegalArgumentException("Requested item that doesn't exist!");
        }

        return _filteredArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position > _filteredArticles.size() - 1) {
            throw new IllegalArgumentException("Requested id for item that doesn't exist!");
        }
        // The id is the position in the filtered list, so an article's id changes when the list is
        // filtered, reordered or reversed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocListItemView view;
        if (convertView != null) {
            /*
             * Convert view is a previously-created TocListItemView, so we simply
             * recycle it and swap out the model data.
             */
            view = (TocListItemView)convertView;
        }
        else {
            // The cast relies on the root of toc_list_item being a TocListItemView; recycled views
            // come from this same path.
            view = (TocListItemView)_layoutInflater.inflate(R.layout.toc_list_item,
                    parent,
                    false);
        }
        view.setArticle(_filteredArticles.get(position));
        return view;
    }

    private void updateFilteredArticles() {
        _filteredArticles.clear();
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);
        for (Article article : articles) {
            // Subscribes every article, including hidden ones, so a change to hideFromToc can
            // bring a hidden article back into the list.
            article.getChangedSignal().add(_articleChangeHandler);
            if (!article.hideFromToc()) {
                _filteredArticles.add(article);
            }
        }
        // For example, articles A, B, C with B hidden give A, C, and right binding turns that into
        // C, A.
        if (_isRightBinding) {
            Collections.reverse(_filteredArticles);
        }
    }
}
