package com.adobe.symp15.analytics;

import com.adobe.symp15.content.HtmlAssetView;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class used by classes implementing {@link IContent} to notify it when the view has been scrolled through.
 */
@Singleton
public class AnalyticsFolioController
{
	@Inject
	TrackerService _trackerService;

	@Inject
	FolioViewUtils _folioViewUtils;

	/**
	 * -1 and MAX_VALUE mean that no article or page count is known yet.
	 */
	private int _currentStackIndex = -1;
	private int _currentScreenIndex = -1;
	private Article _currentArticle = null;
	private BitSet _pagesViewedForCurrentArticle = null;
	/**
	 * MAX_VALUE keeps the end-of-article check from firing while the page count is unknown.
	 */
	private int _currentArticleNumberOfPages = Integer.MAX_VALUE;
	private HtmlAssetView _htmlView = null;
	private int _htmlViewHeight = 0;
	private String _folioId = null;

	public AnalyticsFolioController()
	{
	}

	private void clearCurrentPosition()
	{
		_folioId = null;

		_currentStackIndex = -1;
		_currentScreenIndex = -1;
		_currentArticle = null;
		_pagesViewedForCurrentArticle = null;
		_currentArticleNumberOfPages = Integer.MAX_VALUE;

		_htmlViewHeight = 0;
		if (_htmlView != null)
		{
			// Detaches before dropping the reference so the old view stops calling back into this
			// controller.
			_htmlView.detachAnalyticsContentTracker();
		}
		_htmlView = null;
	}

	private void updateFolioInformation(Folio currentFolio)
	{
		// Switching folio resets all article and page state before the tracker gets the new folio.
		if (_folioId == null || !_folioId.equals(currentFolio.getId()))
		{
			clearCurrentPosition();
			_folioId = currentFolio.getId();

			_trackerService.setFolio(
					_folioId,
					currentFolio.getIssueId(),
					PurchaseType.getPurchaseType(currentFolio.getDownloadEntitlementType()),
					currentFolio.getSubscriberId(),
					currentFolio.getSubscriberType(),
					currentFolio.getSupportedOrientations());
		}
	}

	/**
	 * Sets the information for the content being viewed.
	 *
	 * @param article The article object of the content being viewed.
	 * @param isHtml A boolean signaling whether or not the content being viewed is an HTML article.
	 * @param content The view of the content being viewed.
	 */
	public void updateAnalyticsContentInformation(Article article, boolean isHtml, IContent content)
	{
		Folio currentFolio = article.getFolio();

		// Always need to update the data provided by the folio
		updateFolioInformation(currentFolio);

		int currentArticleIndex = article.getIndex();

		// Only update information for the article that currently has focus in the folio
		if (currentArticleIndex == currentFolio.getScrollPosition().getFocusIndex())
		{
			// _currentStackIndex holds the last focused article index, so a change means a new
			// article got focus.
			boolean articleChanged = _currentStackIndex != currentArticleIndex;

			// Set Tracker information for current article if it has changed
			if (articleChanged)
			{
				updateArticleInformation(currentArticleIndex, isHtml, content, article, currentFolio);
			}

			// Update pages viewed in current article
			updatePageInformation(articleChanged, isHtml, currentFolio);
		}
	}

	private void updateArticleInformation(int index, boolean isHtml, IContent content, Article article, Folio folio)
	{
		// Detach previous HTML analytics content tracker, if any
		if (_htmlView != null)
		{
			_htmlView.detachAnalyticsContentTracker();
		}

		_trackerService.setArticleInformation(
				article.getTitle(),
				article.isAdvertisement(),
				index,
				_folioViewUtils.getCurrentArticleLayoutPolicy(article));

		_currentStackIndex = index;
		_currentArticle = article;

		// Setup HTML analytics content tracker if necessary
		if (isHtml)
		{
			processHtmlArticle(content);
		}
		else
		{
			_htmlView = null;
			// For non-HTML content, the page count comes from the layout and not from measured
			// height.
			_currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
		}

		// Update bitset of pages viewed for the current article
		_pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
		if (_pagesViewedForCurrentArticle == null)
		{
			// Add error message to log
			DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
		}
	}

	private void processHtmlArticle(IContent content)
	{
		if (content instanceof HtmlAssetView)
		{
			_htmlView = (HtmlAssetView)content;

			// Need to ensure that we know how many pages are in this article,
			// either using the content height if webView is already loaded or
			// by being notified when webView finishes loading content and when
			// content height is changed.
			int contentHeight = _htmlView.getContentHeight();
			_htmlViewHeight = _htmlView.getHeight();

			// Both heights must be positive; otherwise the count stays unknown until the view
			// reports back.
			if ((contentHeight > 0) && (_htmlViewHeight > 0))
			{
				// Just update number of pages and assume we will be getting notified when content height is changed again.
				_currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight / (double)_htmlViewHeight);
			}
			else
			{
				_currentArticleNumberOfPages = Integer.MAX_VALUE;
				_htmlViewHeight = 0;
			}
			// The second argument is true when content has not loaded yet (content height 0).
			_htmlView.setAnalyticsContentTracker(this, (contentHeight > 0 ? false : true));
		}
		else
		{
			DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
			_htmlView = null;
		}
	}

	/**
	 * Updates the analytics content tracker when the content height or view height of the HTML view changes.
	 * @param newContentHeight The height of the new content.
	 * @param newViewHeight The height of the new view.
	 */
	public void htmlContentHeightUpdated(int newContentHeight, int newViewHeight)
	{
		// Notified when the content height of the HTML view is changed so we can update the number of pages in the current article
		_htmlViewHeight = newViewHeight;
		// If newViewHeight is 0 this gives Infinity, and the int cast turns it into MAX_VALUE.
		_currentArticleNumberOfPages = (int)Math.ceil((double)newContentHeight / (double)_htmlViewHeight);
		// Assumes _htmlView is set, which holds while this controller is attached as its tracker.
		markPageViewedForHtmlContent(_htmlView.getScrollY());
	}

	/**
	 * Mark a page as viewed for an HTML-based content.
	 * Then determines which pages were viewed and updates the analytic tracker.
	 * @param scrollY The current vertical scroll position.
	 */
	public void markPageViewedForHtmlContent(int scrollY)
	{
		// A zero height means the page count is unknown, so no page is marked.
		if (_htmlViewHeight != 0)
		{
			float fractionalPosition = (float)scrollY / (float)_htmlViewHeight;
			// Rounds to the nearest page; for example scrollY 1600 with height 1000 gives page 2.
			int pageNumber = Math.round(fractionalPosition);
			if (pageNumber <= (_currentArticleNumberOfPages - 1))
			{
				markPageViewed(pageNumber);
				// When the view sits between pages and the next page is the last one, that last
				// page is marked too, since the bottom can't be scrolled to a page boundary.
				if ((fractionalPosition > pageNumber) && (Math.ceil(fractionalPosition) == (_currentArticleNumberOfPages - 1)))
				{
					markPageViewed(_currentArticleNumberOfPages - 1);
				}
			}
		}
	}

	private void updatePageInformation(boolean articleChanged, boolean isHtml, Folio folio)
	{
		boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
		ScrollPosition scrollPosition = _currentArticle.getScrollPosition();
		// Smooth-scrolling articles count as a single screen for content-view tracking.
		int currentPageIndex = (isSmoothScrolling ? 0 : scrollPosition.getFocusIndex());

		// Update the screen information if either the page or article has changed
		if (articleChanged || _currentScreenIndex != currentPageIndex)
		{
			_trackerService.trackFolioContentView(currentPageIndex);
			_currentScreenIndex = currentPageIndex;
		}

		if (!isHtml)
		{
			markPageViewed(scrollPosition.getFocusIndex());

			int lastPage = scrollPosition.getLastIndex();

			// The last visible page is marked only when it is the article's final page.
			if (isSmoothScrolling && lastPage == (_currentArticleNumberOfPages - 1))
			{
				markPageViewed(lastPage);
			}
		}
		else if (_htmlView != null)
		{
			markPageViewedForHtmlContent(_htmlView.getScrollY());
		}
	}

	/**
	 * Mark a page as viewed by setting its bit to true.
	 * Then tracks the end of the article if all of its pages have been viewed.
	 * @param pageNumber
	 */
	private void markPageViewed(int pageNumber)
	{
		if (_pagesViewedForCurrentArticle == null)
		{
			// Add error message to log
			DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
		}
		else if (!_pagesViewedForCurrentArticle.get(pageNumber))
		{
			_pagesViewedForCurrentArticle.set(pageNumber);
			_currentArticle.pagesViewedWasModified();

			trackEndOfArticleIfNecessary();
		}
	}

	private void trackEndOfArticleIfNecessary()
	{
		if (_pagesViewedForCurrentArticle == null)
		{
			// Add error message to log
			DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
		}
		else if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages)
		{
			_trackerService.trackFolioEndOfArticleReached();
		}
	}

	/**
	 * Notifies that the folio is being removed and the current article should be cleared.
	 * If the removal is the result of a configuration change, this step will be skipped.
	 */
	public void notifyOfRemovingFolio()
	{
		// A rotation recreates the folio activity, and keeping state here avoids re-tracking the
		// current article.
		if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration())
		{
			DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
			clearCurrentPosition();
		}
	}
}
