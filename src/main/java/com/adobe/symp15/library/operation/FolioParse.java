/*
 * Parses a folio's articles one at a time in a priority order centred on the article the reader is
 * looking at. doWork builds a PriorityBlockingQueue with WindowThenRemainderOrder, then polls it
 * and hands each article whose manifest is not loaded to parseArticle, which runs an ArticleParse
 * synchronously. Articles that are not yet installed are parked in _needToBeInstalled with
 * _changeHandler attached, and return to the queue when install finishes. Scroll changes, handler
 * callbacks, cancel and suspend all reach the worker through _lock: they set flags or add
 * articles, then notify the worker if it is waiting.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.model.ScrollPosition;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public class FolioParse extends Operation<FolioParse.Progress>
{
	/**
	 * Monitor for _articleQueue replacement and _needToReprioritize, and the object the worker
	 * waits on when the queue is empty.
	 */
	private final Object _lock = new Object();
	private boolean _needToReprioritize = false;
	/**
	 * Replaced wholesale on reprioritization, so code holding an old reference would be adding to
	 * a drained queue; callbacks always read the field under _lock.
	 */
	PriorityBlockingQueue<Article> _articleQueue = null;

	private final Folio _folio;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Written by the scroll handler on a signal thread and read by the worker, hence volatile.
	 */
	private volatile int _currentArticleIndex;

	/**
	 * Articles that still have _changeHandler attached; the loop keeps running while this is
	 * non-empty, even when the queue is empty.
	 */
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

	public FolioParse(Folio folio, int currentArticleIndex)
	{
		super(false);
		_isPausable = false;
		_isCancelable = true;
		_isDeterminate = true;

		_folio = folio;
		_currentArticleIndex = currentArticleIndex;

		setOwner(_folio);
	}

	public String getFolioId()
	{
		return _folio.getId();
	}

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
	{

		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
		{
			// Only a change of focus index sets the flag; the queue itself is rebuilt later on the
			// worker thread, not here.
			int scrollPosition = message.getNewValue().getFocusIndex();
			synchronized (_lock)
			{
				if (_currentArticleIndex != scrollPosition)
				{
					_currentArticleIndex = scrollPosition;
					_needToReprioritize = true;
				}
			}
		}
	};

	@Override
	public void doWork() throws Throwable
	{
		boolean isRightToLeft = _folio.isRightBinding();
		synchronized (_lock)
		{
			// Returns null for a folio with no articles, which ends the operation without
			// registering any handler.
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightToLeft);
		}

		if (_articleQueue == null)
		{
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
			return;
		}

		try
		{
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d",
					_articleQueue.size(), _currentArticleIndex);

			// once the queue has run dry, reprioritizing is no longer done
			boolean isBlocked = false;
			// Example: queue empty but one article still downloading, so the loop continues and
			// blocks in the wait below until a handler re-adds it.
			while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
			{
				checkForInterruption(true);

				synchronized (_lock)
				{
					if (_needToReprioritize)
					{
						_needToReprioritize = false;
						// Once the worker has blocked on an empty queue, reprioritizing stops.
						// With one article or fewer, order cannot change. The flag is already
						// cleared, so the continue just restarts the pass and the next pass polls
						// normally.
						if (!isBlocked && _articleQueue.size() > 1)
						{
							DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
									"LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
									_articleQueue.size(), _currentArticleIndex);
							_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightToLeft);
						}
						else
						{
							continue;
						}
					}
				}

				Article article = _articleQueue.poll();
				if (article == null)
				{
					isBlocked = true;
					synchronized (_lock)
					{
						// The state test lets cancel and suspend break the wait after their
						// notify; a re-added article breaks it through the size test.
						while (_articleQueue.size() == 0 && this.getState().equals(OperationState.ACTIVE))
						{
							_lock.wait();
						}
					}
					continue;
				}

				if (!article.isArticleManifestLoaded())
				{
					if (article.isInstalled() && article.isNewStateChangingOperationAllowed())
					{
						parseArticle(article);
					}
					else
					{
						// The install state is tested again after the handler is attached, because
						// an install that finished between the first test and the attach would
						// raise no change event and the article would never be queued.
						addSignalHandler(article);
						if (article.isInstalled() && article.isNewStateChangingOperationAllowed())
						{
							removeSignalHandler(article);
							parseArticle(article);
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			if (t instanceof CancellationException)
			{
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
			}
			else if (t instanceof Operation.SuspensionException)
			{
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
			}
			// Every throwable is rethrown; only cancellation and suspension get a log line first.
			throw t;

		}
		finally
		{
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			synchronized (_lock)
			{
				// Detaches _changeHandler from articles still waiting so that they no longer reach
				// this finished operation.
				for (Article article : _needToBeInstalled)
				{
					article.getChangedSignal().remove(_changeHandler);
				}
				_needToBeInstalled.clear();
			}
		}
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
	}

	@Override
	public boolean cancel()
	{
		// The notify is sent only when the base class accepted the cancel, waking a worker blocked
		// in doWork so it can leave the wait loop.
		if (super.cancel())
		{
			synchronized (_lock)
			{
				_lock.notify();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean suspend()
	{
		if (super.suspend())
		{
			synchronized (_lock)
			{
				_lock.notify();
			}
			return true;
		}
		return false;
	}

	private void parseArticle(Article article) throws Throwable
	{
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());

		// Runs the article parse inline on this thread; a failure is stored in the ArticleParse
		// and rethrown here, which ends doWork through its catch block.
		ArticleParse articleParse = _operationFactory.createArticleParse(article, _folio.isRightBinding());
		articleParse.run();

		Throwable t = articleParse.getThrowable();
		if (t != null)
		{
			throw t;
		}

		// An article whose orientations differ from the folio's fails the whole folio parse, not
		// just that article.
		if (_folio.getSupportedOrientations() != article.getOrientations())
		{
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}

		updateProgress(new Progress(article));
	}

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> messages)
		{
			for (PropertyChange<Article> message : messages)
			{
				if (message.getPropertyName().equals("isInstalled"))
				{
					Article article = message.getChangedObject();
					boolean isInstalled = article.isInstalled();

					if (isInstalled)
					{
						// A still-running state-changing operation is waited for through its
						// removed signal, and _partDownloadDoneHandler queues the article then.
						if (article.getCurrentStateChangingOperation() != null)
						{
							((PartDownload) article.getCurrentStateChangingOperation()).getRemovedSignal().addOnce(_partDownloadDoneHandler);
						}
						else
						{
							synchronized (_lock)
							{
								// Adds to the current queue under _lock, so a concurrent
								// reprioritize cannot drain it mid-add; the notify wakes the
								// worker if it is waiting on an empty queue.
								_articleQueue.add(article);
								removeSignalHandler(article);
								_lock
										.notify();
							}
						}
					}
				}
			}
		}
	};

	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<PartDownload.Progress> partDownload)
		{
			// The owner is cast to Article, so this handler relies on part downloads being owned
			// by articles.
			Article article = (Article) partDownload.getOwner();
			if (article.isInstalled())
			{
				synchronized (_lock)
				{
					_articleQueue.add(article);
					removeSignalHandler(article);
					_lock
							.notify();
				}
			}
		}
	};

	private void addSignalHandler(Article article)
	{
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandler(Article article)
	{
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
	}

	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles,
			int initialPriorityArticleIndex, boolean isRightToLeft)
	{
		int numArticles = articles.size();
		if (numArticles < 1)
		{
			return null;
		}

		// Clamps the focus index into range: for example -2 becomes 0, and 40 with 10 articles
		// becomes 9.
		initialPriorityArticleIndex = Math.max(0, Math.min(initialPriorityArticleIndex, numArticles - 1));

		WindowThenRemainderOrder comparator = new WindowThenRemainderOrder(initialPriorityArticleIndex,
				isRightToLeft);

		PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(numArticles, comparator);
		for (int i = 0; i < numArticles; ++i)
		{
			queue.add(articles.get(i));
		}
		return queue;
	}

	static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> existingQueue,
			int initialPriorityArticleIndex, boolean isRightToLeft)
	{
		// The index is used as given here, without the clamping done in
		// buildPrioritizedArticleList.
		int numArticles = existingQueue.size();

		WindowThenRemainderOrder comparator = new WindowThenRemainderOrder(initialPriorityArticleIndex,
				isRightToLeft);
		PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(numArticles, comparator);

		// drainTo moves every element into the new queue under the new comparator and leaves the
		// old queue empty.
		existingQueue.drainTo(newQueue);
		return newQueue;
	}

	/**
	 * Orders the focused article first, then, when it is not article 0, the window within 3 of it,
	 * then everything else. In the window, the reading direction's side comes first, nearest
	 * first. Outside it, later articles come before earlier ones. Example, focus 5 of 0..12, left
	 * to right: 5,6,7,8,4,3,2,9,10,11,12,1,0. Right to left: 5,4,3,2,6,7,8,12,11,10,9,0,1.
	 */
	private final static class WindowThenRemainderOrder implements Comparator<Article> {
		final int _initialArticleIndex;
		final boolean _isRightToLeft;

		WindowThenRemainderOrder(int initialPriorityArticleIndex, boolean isRightToLeft)
		{
			_initialArticleIndex = initialPriorityArticleIndex;
			_isRightToLeft = isRightToLeft;
		}

		// @return negative if a should be first, 0 if equal, positive if b should be first

		@Override
		public int compare(Article a, Article b)
		{
			int aIndex = a.getIndex();
			int bIndex = b.getIndex();

			// start with simple ultimate cases

			// first priority article always should be first on the list
			if (aIndex == _initialArticleIndex)
			{
				return -1;
			}
			else if (bIndex == _initialArticleIndex)
			{
				return 1;
			}

			// the rest are more subtle
			int aDiff = Math.abs(aIndex - _initialArticleIndex);
			int bDiff = Math.abs(bIndex - _initialArticleIndex);

			boolean aIsAfterFirst = aIndex > _initialArticleIndex;
			boolean bIsAfterFirst = bIndex > _initialArticleIndex;

			// With focus 0 there is no window: left to right gives 0,1,2,…, and right to left
			// gives 0 then the last article downwards.
			if (_initialArticleIndex > 0)
			{
				boolean aIsInWindow = aDiff <= 3;
				boolean bIsInWindow = bDiff <= 3;

				if (aIsInWindow)
				{
					if (bIsInWindow)
					{
						if (aIsAfterFirst != bIsAfterFirst)
						{
							if (_isRightToLeft)
							{
								return aIsAfterFirst ? 1 : -1;
							}
							else
							{
								return aIsAfterFirst ? -1 : 1;
							}
						}
						else
						{
							if (aDiff < bDiff)
							{
								return -1;
							}
							else
							{
								return 1;
							}
						}
					}
					else
					{
						return -1;
					}
				}
				else if (bIsInWindow)
				{
					return 1;
				}
			}

			if (!aIsAfterFirst && bIsAfterFirst)
			{
				return 1;
			}
			else if (aIsAfterFirst && !bIsAfterFirst)
			{
				return -1;
			}
			else
			{
				// Here both articles lie on the same side. Right to left reverses the distance
				// order, so farther articles come first.
				if (_isRightToLeft)
				{
					if (aDiff < bDiff)
					{
						return 1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if (aDiff < bDiff)
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
			}
		}
	}

	/**
	 * Progress value handed to updateProgress after each parsed article, carrying that article.
	 */
	public final static class Progress
	{
		@SuppressWarnings("unused")
		private Article _article;

		Progress(Article article)
		{
			_article = article;
		}
	}

}
