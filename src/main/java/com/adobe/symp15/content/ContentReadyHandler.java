/*
 * Watches a list of content items and tells a listener, by key, when every item has reached a
 * threshold ready state and when any item drops back below it. It registers itself with each
 * item's lifecycle delegate and keeps two sets, pending and ready, by comparing each reported
 * state's ordinal with the threshold. Dispatches that arrive off the main thread are reposted to
 * the UI thread. Disabling unregisters the handler and empties both sets, and re-enabling rebuilds
 * them from the items' current states.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.overlays.IOverlayView;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

    private final Object _key;
    private final ContentReadyListener _listener;
    private final ThreadUtils _threadUtils;
    private final List<IContent> _contentList;
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final IContentLifecycle.ReadyState _readyState;
    private final int _readyStateOrdinal;
    private boolean _enabled = true;
    private boolean _contentShown = false;

    /**
     * Classifies each item before registering for updates, then evaluates the sets at once; with
     * an empty list, or with all items already ready, onShowContent fires during construction.
     */
    public ContentReadyHandler(final Object key, final List<IContent> contentList, final ContentReadyListener listener, final IContentLifecycle.ReadyState readyState, final ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        for (final IContent content : _contentList) {
            // Comparison is by enum ordinal, so any state declared at or after the threshold
            // counts as ready.
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }

            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        updateContentShown();
    }

    public void setEnabled(final boolean enabled) {
        // Only a real change acts, so calling setEnabled twice with the same value neither
        // registers twice nor clears twice.
        if (_enabled != enabled) {
            _enabled = enabled;

            for (final IContent content : _contentList) {
                if (_enabled) {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }

                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            // _contentShown is kept across a disable, so after re-enabling the listener hears only
            // about a change from the last state it was told.
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Reposts itself so the set updates and listener calls below happen on the UI thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onDispatch(data);
                }
            });
        } else if (_enabled) {
            final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            // Example: with a threshold whose ordinal is 2, an item reporting ordinal 1 moves to
            // pending and one reporting 3 moves to ready.
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(),
                    _readyContent.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView) data).getData().id : null);

            updateContentShown();
        }
    }

    /**
     * Fires only on transitions: with two pending items, the first becoming ready triggers
     * nothing, the second triggers one onShowContent, and later dispatches that keep both ready
     * trigger no repeat.
     */
    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;

                _listener.onShowContent(_key);
            }
        } else if (_contentShown) {
            _contentShown = false;

            _listener.onHideContent(_key);
        }
    }

    /**
     * Both methods receive the key given to the constructor, so one listener can serve several
     * handlers.
     */
    public interface ContentReadyListener {
        void onShowContent(final Object key);

        void onHideContent(final Object key);
    }
}
