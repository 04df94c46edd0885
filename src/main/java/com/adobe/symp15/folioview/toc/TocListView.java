package com.adobe.symp15.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.view.FolioDrawerLayout;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;

import javax.inject.Inject;

/**
 * ListView to display table of contents content.
 */
public class TocListView extends ListView {

    @Inject
    FolioViewModel _viewModel;
    @Inject
    NavigationController _navController;
    @Inject
    FolioViewUtils _folioViewUtils;

    private Folio _folio = null;
    private FolioDrawerLayout _drawerLayout = null;
    private final TocListAdapter _adapter;

    /**
     * Construct a new TocListView.
     */
    public TocListView(Context context, AttributeSet attr) {
        super(context, attr);
        // Injection must precede reading _viewModel on the next line.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _folio = _viewModel.getCurrentFolio();
        // The current folio must already exist when the layout is inflated, or inflation fails
        // here.
        if (_folio == null) {
            throw new IllegalStateException("Folio must be set before creating the ToC");
        }
        _adapter = new TocListAdapter(context, _folio.getArticles(),
                _folio.isRightBinding());
        setAdapter(_adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The article comes from the row view rather than from the position, so it does
                // not depend on reversed or filtered indexes.
                Article article = ((TocListItemView)view).getArticle();
                _navController.setFolioPosition(article,
                        NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                if (_drawerLayout != null) {
                    _drawerLayout.closeDrawers();
                }
            }
        });
        setContentDescription(getResources().getString(R.string.table_of_contents));
        // Single choice mode is what lets setItemChecked highlight exactly one row.
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Update the current selected article
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
    }

    /**
     * Set the {@link FolioDrawerLayout} parent for this TOC list view. Installs a listener
     * on the {@link FolioDrawerLayout} to update the selected article.
     * @param drawerLayout {@link FolioDrawerLayout} parent for this TOC list view
     */
    public void setDrawerLayout(FolioDrawerLayout drawerLayout)
    {
        // Calling this again replaces any drawer listener set earlier.
        _drawerLayout = drawerLayout;

        _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState)
            {
                switch (newState)
                {
                case DrawerLayout.STATE_IDLE:
                    break;
                case DrawerLayout.STATE_DRAGGING:
                    // Drawer starts being dragged open
                    if (!_drawerLayout.isDrawerVisible(Gravity.LEFT))
                    {
                        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
                    }
                    break;
                case DrawerLayout.STATE_SETTLING:
                    break;
                }
            }

            @Override
            public void onDrawerOpening(int gravity)
            {
                updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
        });
    }

    /**
     * Update the currently selected {@link Article} to match the user's focused article in the
     * folio viewer.
     * @param articleIndex index of user's focused article in the folio viewer
     */
    private void updateSelectedArticle(int articleIndex)
    {
        // finds the current displayed article
        Article[] articles = new Article[_folio.getArticles().size()];
        _folio.getArticles().toArray(articles);

        // Clamps the folio index into range, so 12 with 10 articles becomes 9 and -1 becomes 0.
        articleIndex = Math.max(0, Math.min(articles.length - 1, articleIndex));

        // Requires a non-empty folio, because articles[articleIndex] fails on an empty array.
        int adapterCount = _adapter.getCount();

        // Step back over articles that are not shown in the ToC
        Article focusArticle = articles[articleIndex];
        // Walks back to the nearest earlier article shown in the ToC, stopping at index 0 even if
        // that one is hidden.
        while ((focusArticle.isAdvertisement() || focusArticle.hideFromToc()) && articleIndex > 0) {
            focusArticle = articles[--articleIndex];
        }

        // now let's mark it on the list
        String focusArticleId = focusArticle.getId();

        int i = 0;
        for (; i < adapterCount; ++i) {
            Article article = (Article)_adapter.getItem(i);
            String articleId = article.getId();
            // Compares ids by reference, so a match needs the same String instance on both
            // articles.
            if (articleId == focusArticleId) {
                break;
            }
        }
        // With no match, the first row is selected.
        if (i == adapterCount) {
            i = 0;
        }
        setItemChecked(i, true);
        setSelection(i);
    }

    /**
     * Cleanup references to underlying data model. Must be called before this instance is
     * dereferenced.
     */
    public void onDestroy() {
        // Passes cleanup to the adapter so the article signals release their handlers.
        _adapter.onDestroy();
    }
}
