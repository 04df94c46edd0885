package com.adobe.symp15.folioview.controller;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.model.ScrollPosition;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager {

    /**
     * One saved back-stack entry: the Folio's scroll position plus, for a horizontal Article, its
     * own scroll position within that Article.
     */
    private class ReadingPosition {
        public ScrollPosition folioPosition;
        public ScrollPosition articlePosition;

        public ReadingPosition() {
            folioPosition = ScrollPosition.BEGINNING;
            // The shared DEFAULT_ARTICLE_POSITION instance marks "no article position";
            // goBackToLastSavedLocation tests for it by reference, so it must not be replaced with
            // an equal copy.
            articlePosition = DEFAULT_ARTICLE_POSITION;
        }
    }

    // MEMBERS
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);
    private Folio _folio = null;
    /**
     * Bottom (index 0) is the oldest entry and the top is the current position; at most 26 entries
     * are kept.
     */
    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    FolioViewUtils _folioViewUtils;

    // SIGNAL HANDLERS
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
               @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
                   // Check that the sender was *not* this class, otherwise we would get into an infinite loop.
                   if(message.getSender() != FolioBackStackManager.this) {
                       // Moves made by goBackToLastSavedLocation carry this instance as sender and
                       // are skipped, so going back never pushes a new entry.
                       saveCurrentReadingPosition();
                   }
                }
           };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>>
            _horizontalArticlePositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
               @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
                   // Check that the sender was *not* this class, otherwise we would get into an infinite loop.
                   if(message.getSender() != FolioBackStackManager.this) {
                       saveCurrentReadingPosition();
                   }
                }
           };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<Article>> changes) {
                    // Only the first "isArticleManifestLoaded" change in a batch is handled; any
                    // others in the same list are ignored.
                    for(PropertyChange<Article> change: changes) {
                        if(change.getPropertyName().equals("isArticleManifestLoaded")) {
                            parsedArticle(change.getChangedObject());
                            break;
                        }
                    }
                }
            };

    // METHODS

    /**
     * Instantiates a new FolioBackStackManager instance.  It requires a non-null Folio,
     * since it will immediately begin observing the Folio and Article events.
     * @param folio Folio that we will be saving previously-read ArticleViewer positions for.
     */
    FolioBackStackManager(Folio folio, SignalFactory factory, FolioViewUtils folioViewUtils) {
        // The Folio is dereferenced right away to attach handlers, so null is rejected before
        // anything is registered.
        if (folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        } else {
            _folioViewUtils = folioViewUtils;

            _newPositionSavedSignal = factory.createSignal();
            _navigatedBackSignal = factory.createSignal();

            // Track the Folio object's ScrollPosition.
            _folio = folio;
            _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

            // Analyze all of the articles in the Folio; if we encounter one that is horizontal, start
            // observing its scroll position movement.

            for (Article article : _folio.getArticles()) {
                // The change handler is added to every Article, loaded or not, so Articles whose
                // manifest loads later still get parsedArticle.
                article.getChangedSignal().add(_changeHandler);
                // The layout policy is only known once the manifest is loaded; unloaded Articles
                // are handled later by parsedArticle.
                if(article.isArticleManifestLoaded()) {
                    if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                        article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                    }

                    // Is this the Article that was opened up?
                    if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
                        // Seeds the stack with the opened Article's position, so the first real
                        // move leaves two entries and going back becomes possible.
                        saveCurrentReadingPosition();
                    }
                }
            }
        }
    }

    /**
     * Runs once an Article's manifest has loaded; it does the same work the constructor does for
     * Articles that were already loaded.
     */
    private void parsedArticle(Article article) {
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }

        // Is this the Article that was opened up?
        if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
            saveCurrentReadingPosition();
        }
    }

    /**
     * Pushes an entry and, once the stack exceeds 26, drops the oldest one from the bottom;
     * listeners are only signalled when going back is possible.
     */
    private void saveReadingPosition(ReadingPosition readingPosition) {
        _readingPositions.push(readingPosition);

        // Shrink the stack size if it gets too large.
        final int MAX_VIEW_POSITIONS = 26;

        if (_readingPositions.size() > MAX_VIEW_POSITIONS) {
            _readingPositions.remove(0); // index 0 is the bottom of the stack
        }

        // The first entry alone fires no signal, since one entry gives nothing to go back to.
        if (canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    /**
     * Compares the live Folio and Article positions with the top entry and pushes a new entry only
     * on a real move: a change of Article, or a horizontal jump to a page range wholly before or
     * after the last saved first page. The top entry is never changed in place.
     */
    private void saveCurrentReadingPosition() {
       ReadingPosition currentReadingPosition;
        boolean shouldSaveNewPosition = false;
        // The very first call pushes the current Folio position even when no move is detected,
        // unless a later check clears the flag.
        if(_readingPositions.isEmpty()) {
            currentReadingPosition = new ReadingPosition();
            currentReadingPosition.folioPosition = _folio.getScrollPosition();
            shouldSaveNewPosition = true;
        } else {
            currentReadingPosition = _readingPositions.peek();
        }
       // Have we moved to another article or is the folio first/last scrolled to index, etc?
       ScrollPosition currentFolioPosition = currentReadingPosition.folioPosition;
       // There may have been a change in focus index, and we need to save an article edge scroll without having to save
       // a horizontal scroll position
       int	previousFocusIndex = currentFolioPosition.getFocusIndex();
       int currentFocusIndex = _folio.getScrollPosition().getFocusIndex();

       ReadingPosition newReadingPosition = new ReadingPosition();
       newReadingPosition.folioPosition = currentFolioPosition;

       final Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
       // For a right-bound Folio still at BEGINNING nothing is saved; the existing top entry is
       // kept.
       if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(currentFolioPosition)) {
           // we want to maintain the first of the currentReadingPosition;
           shouldSaveNewPosition = false;
       } else if(currentFocusIndex != previousFocusIndex) {
           // Folio offset is the page index times the page width, e.g. index 3 at width 768 gives
           // 2304.
           final int newPosition = currentFocusIndex * folioDimensions.width;
           newReadingPosition.folioPosition = new ScrollPosition(newPosition,
                                                                 currentFocusIndex,
                                                                 currentFocusIndex,
                                                                 currentFocusIndex);
           shouldSaveNewPosition = true;
       }

       // Nothing is saved while the Article has no layout policy; a horizontal Article also has its own
       // ScrollPosition compared.
       final Article article = _folio.getArticles().get(currentFocusIndex);
       final LayoutType portraitLayoutPolicy = article.getPortraitLayoutPolicy();
       if(portraitLayoutPolicy != null) {
           if(portraitLayoutPolicy == LayoutType.HORIZONTAL) {
               // With no saved article position the default first index is -1, so any real page
               // index counts as a move forward.
               final int previousFirstIndex = currentReadingPosition.articlePosition.getFirstIndex();
               final ScrollPosition articlePosition = article.getScrollPosition();
               final int currentFirstIndex = articlePosition.getFirstIndex();
               final int currentLastIndex = articlePosition.getLastIndex();

               if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
                   // We haven't actually moved within the Article yet; we're at the front/beginning of it.
                   // Therefore, we shouldn't save this position yet, as it's most likely a transient state.
                   // just leave the currentReadingPosition as is.
                   shouldSaveNewPosition = false;
               } else {
                   // See if the ScrollPosition has actually changed.
                   if(currentFirstIndex < previousFirstIndex &&
                      currentLastIndex < previousFirstIndex) {
                       // The user scrolled to an earlier index in the Article - save this ScrollPosition.
                       // NB: Need to do this last, to ensure that it's the most recent.
                       final int newPosition = currentLastIndex * folioDimensions.width;
                       newReadingPosition.articlePosition = new ScrollPosition(newPosition,
                                                                               currentLastIndex,
                                                                               currentLastIndex,
                                                                               currentLastIndex);
                       shouldSaveNewPosition = true;
                   } else if(currentFirstIndex > previousFirstIndex &&
                      currentLastIndex > previousFirstIndex) {
                       // The user scrolled to a later index in the Article - save this ScrollPosition.
                       // NB: Need to do this last, to ensure that it's the most recent.
                       final int newPosition = currentFirstIndex * folioDimensions.width;
                       newReadingPosition.articlePosition = new ScrollPosition(newPosition,
                                currentFirstIndex, currentFirstIndex, currentFirstIndex);
                       shouldSaveNewPosition = true;
                   }
                   else{
                       // We are staying on the horizontal article now but may have changed positions.
                       // Not interested in those changes, because we won't know if the user actually stopped there.
                       // But, we should still save this article position so that, if the user moves to another
                       // Article, we'll be at the last ScrollPosition of the Article since that'll be the most recent.
                      newReadingPosition.articlePosition = articlePosition;
                   }
               }
           }
       } else {
           // With no portrait layout policy nothing is saved, even on the first call or after a
           // change of Article.
           shouldSaveNewPosition = false;
       }
       if(shouldSaveNewPosition) {
           saveReadingPosition(newReadingPosition);
       }
    }

    /**
     * <p>
     * Moves the Folio and all associated Articles to the previous ScrollPosition from the previous
     * reading position, if possible.</p><p>
     * Call canGoToPreviousReadingPosition() before calling this.</p>
     */
    public void goBackToLastSavedLocation() {
        // TODO: Make sure that Article has done its layout and that
        // viewpager has read this position and available to receive
        if (canGoToPreviousReadingPosition()) {
            // This pops the current position from the stack.
            _readingPositions.pop();
            // And this actually grabs the previous one.
            ReadingPosition previousPosition = _readingPositions.peek();
            // The code to handle this position should be grabbed by ScrollPositionChanged
            if (previousPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                // The Article is chosen by the saved focus index and is positioned before the
                // Folio, so the Folio scroll lands on an Article that is already in place.
                Article articleToUpdate = _folio.getArticles().get(
                        previousPosition.folioPosition.getFocusIndex());
                articleToUpdate.setScrollPosition(previousPosition.articlePosition, this, true);
            }
            // Passes this instance as sender so the change handlers skip it and do not push the
            // restored position again.
            _folio.setScrollPosition(previousPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }

    /**
     * Returns a value indicating whether this FolioBackStackManager has at least 2 elements in it;
     * if so, then goBackToLastSavedLocation() may be executed.
     * @return true is it's possible to move back to a previous reading position; otherwise, false.
     */
    public boolean canGoToPreviousReadingPosition() {
        // The top entry is the current position, so going back needs at least one entry below it.
        return (_readingPositions.size() >= 2);
    }

    /**
     * Signal dispatched whenever a new ReadingPosition object is saved into this
     * FolioBackStackManager's history stack.
     * @return Signal (Void) representing an event that is trigerred when there is a new available
     * previous reading position.
     */
    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    /**
     * Signal dispatched whenever the goBackToLastSavedLocation() method is executed and the
     * Folio and Article is positioned to the previous reading position.
     * @return Signal (Void) representing an event that is trigerred when the user has navigated
     * to the previous reading position.
     */
    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }
}
