/*
 * Manages one article's view: it wraps an ArticleView, shows an ArticleInfoView while the article
 * manifest loads, and swaps in an ArticleContentViewController's view once tiles exist for the
 * current layout. It listens to the article's changed signal, and a change to
 * isArticleManifestLoaded posts content display to the UI thread. Lifecycle, visibility,
 * window-size and memory calls are forwarded to the content controller once it exists.
 * removeContentAndDisableController and enableController detach and reattach the signal handler.
 */
package com.adobe.symp15.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.MemoryManager;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.folioview.view.ArticleInfoView;
import com.adobe.symp15.folioview.view.ArticleView;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.model.ScrollPosition;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.concurrent.ThreadUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Controller for an article view. Shows an article info view until the article manifest
 * is loaded, then the article content.
 */
public class ArticleViewController {
	/**
	 * Set by the injection call in the constructor; package visibility lets the injection adapter
	 * assign it.
	 */
	@Inject
	ViewControllerFactory _controllerFactory;

	@Inject
	ViewFactory _viewFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	MemoryManager _memoryManager;

	@Inject
	NavigationController _navController;

	private Article _article = null;
	private int _index = -1;
	private Context _context = null;
	private final ArticleView _articleView;
	private ArticleContentViewController _contentController = null;
	private ArticleInfoView _articleInfoView;
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private Dimension _scaleHtmlArticlesToFillDimension = null;

	private WindowSize _windowSize = new WindowSize();

	private float _scale = 1.0f;

	/**
	 * A null article or context throws before any injection is done.
	 */
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticleToFillDimension) {
		if(article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}

		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticleToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		// Must follow the injection call, since _viewFactory is null until then; the outer view is
		// final and never replaced.
		_articleView = _viewFactory.createArticleView(_context);

		initContentViews();
	}
	
	private void initContentViews() {
		boolean articleManifestLoaded = _article.isArticleManifestLoaded();

		// With the manifest already loaded, content can be built now; displayArticleContent does
		// nothing if no tiles exist yet.
		if(articleManifestLoaded) {
			displayArticleContent(); 
		}

		// For a right-bound folio whose scroll position is at the beginning, moves the article to
		// its starting boundary.
		if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
			resetRightBindingPositionToBeginning();
		}

		addSignalHandlers();
		// one more attempt in case the manifest was loaded before the handlers were added
		if(!articleManifestLoaded && _article.isArticleManifestLoaded()) {
			displayArticleContent();
		}

		// the manifest may have finished loading while the code above ran, so the check
		// and the adding of the article info view happen under the same lock as displayArticleContent
		synchronized (this) {
			if(!_article.isArticleManifestLoaded() && _contentController == null) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent and then added to the outer view by hand.
				_articleInfoView = (ArticleInfoView) inflater.inflate(2130903053, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}

	/**
	 * Shared runnable posted on each manifest-loaded change; after displaying content it calls
	 * onLifecycleWindowsInvalidated on the memory manager.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		@Override
		public void run() {
			displayArticleContent();
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};

	/**
	 * The position reset runs on the dispatching thread, while content display is posted to the UI
	 * thread; the break handles at most one manifest change per batch.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for(PropertyChange<Article> change : changes) {
				if(change.getPropertyName().equals("isArticleManifestLoaded")) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());

					if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
						resetRightBindingPositionToBeginning();
					}

					_threadUtils.runOnUiThread(_updateArticleContentRunnable);
					break;
				}
			}
		}
	};

	/**
	 * Called from initContentViews and enableController; removeSignalHandlers undoes it.
	 */
	private void addSignalHandlers() {
		_article.getChangedSignal().add(_changeHandler);	
	}

	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}

	private void resetRightBindingPositionToBeginning() {
		// Example: right binding with a horizontal layout gives LAST, so the reader starts at the
		// article's last page; right binding with a vertical layout gives FIRST.
		_navController.setArticlePosition(_article, _article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}

	/**
	 * Three outcomes: an existing controller refreshes its content; with no controller but
	 * non-null tiles, the info view is dropped and a content controller is created; otherwise
	 * nothing happens.
	 */
	void displayArticleContent() {
		if(_contentController != null) {
			_contentController.updateContent();
		}
		else if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
			// Shares the lock with the info-view check in initContentViews, so the info view is
			// not added after content is in place.
			synchronized (this) {
				if (_articleInfoView != null) {
					// Clears the outer view and releases the info view's content before the
					// content view is added.
					_articleView.removeAllViews();
					_articleInfoView.removeContent();
					_articleInfoView = null;
				}

				_contentController = _controllerFactory.createArticleContentController(_article, _context, _distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
				View contentView = _contentController.getView();
				_articleView.addView(contentView);
			}
		}
	}

	public Article getArticle() {
		return _article;
	}

	/**
	 * Detaches the change handler first, so later manifest changes no longer trigger display while
	 * disabled.
	 */
	public void removeContentAndDisableController() {
		removeSignalHandlers();
		if(_contentController != null) {
			_contentController.removeContentAndDisableController();
		}
	}

	/**
	 * Reattaching comes first; displaying then refreshes the existing controller or creates one if
	 * tiles are ready, and the controller is enabled afterwards.
	 */
	public void enableController() {
		addSignalHandlers();
		displayArticleContent();

		if(_contentController != null) {
			_contentController.enableController();
		}
	}

	/**
	 * Stored even without content, so a controller created later receives the current values; the
	 * info view receives only the distance.
	 */
	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isVisibleToUser) {
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = isVisibleToUser;

		if(_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, isVisibleToUser);
		}
		else if(_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
		}
	}

	/**
	 * Only a real change is stored and forwarded; repeating the current value does nothing.
	 */
	void setImmediateVisibility(boolean isVisibleToUser) {
		if(_visibleToUser != isVisibleToUser) {
			_visibleToUser = isVisibleToUser;
			if(_contentController != null) {
				_contentController.setImmediateVisibility(isVisibleToUser);
			}
		}
	}

	int getIndex() {
		return _index;
	}

	void onLifecycleUpdateStarting() {
		if(_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	/**
	 * Example: an article still showing its info view takes one vertical slice from the shared
	 * windowSize, while one with content lets its controller decide.
	 */
	void updateWindowSize(WindowSize windowSize) {
		if(_contentController == null) {
			// without content, consume one vertical slice
			windowSize.consumeVerticalSlice();
		}
		else {
			_contentController.updateWindowSize(windowSize);
		}
	}

	WindowSize getWindowSize() {
		return _windowSize;
	}

	boolean addMemoryEstimate(WindowLocation location) {
		// return true if we haven't been initialized
		return _contentController == null || _contentController.addMemoryEstimate(location);
	}

	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
		if(_contentController != null) {
			_contentController.setContentLifecycle(location, lifecycleState);
		}
	}

	/**
	 * Does nothing before a content controller exists.
	 */
	public void setArticleScaleToDefault() {
		if(_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	/**
	 * The same ArticleView for the controller's whole life, whether it holds the info view or the
	 * content.
	 */
	public View getView() {
		return _articleView;
	}
}
