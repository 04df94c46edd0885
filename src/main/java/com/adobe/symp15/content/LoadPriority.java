package com.adobe.symp15.content;

import com.adobe.symp15.content.delegates.IContentLifecycle;

/**
 * Orders content for loading: background tiles always sort after everything else, then by
 * lifecycle state, then by sub priority, then by content type.
 */
public class LoadPriority implements Comparable<LoadPriority>
{

    /**
     * Only ordinal order matters here: on a sub priority tie, earlier constants sort first, e.g.
     * OVERLAY_VIEWPORT (0) before OVERLAY (2) gives 2 - 0 = 2.
     */
    public enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority loadPrio)
    {
        // A null argument sorts after this instance, since -1 is returned.
        if (loadPrio == null)
            return -1;

        // BG tiles are sorted at the end of the list. They are less important
        // than anything else.
        if (_contentType == ContentType.TILE_BACKGROUND) {
            if (loadPrio._contentType != ContentType.TILE_BACKGROUND)
                return -1;
        }
        else if (loadPrio._contentType == ContentType.TILE_BACKGROUND)
            return 1;

        // Currently loaded priorities have higher priority than priorities that have to be loaded.
        if (_lifecycleState.ordinal() > loadPrio._lifecycleState.ordinal())
            return -1;

        // A higher lifecycle ordinal sorts first, so the ordering depends on the declaration order
        // of LifecycleState.
        if (loadPrio._lifecycleState.ordinal() > _lifecycleState.ordinal())
            return 1;

        // Load priorities that have a higher sub priority have a higher priority
        // than priorities with a lower subpriority.
        int subPrioResult = _subPriority - loadPrio._subPriority;
        // A larger sub priority returns 1 and so sorts later in an ascending sort.
        if (subPrioResult > 0)
            return 1;

        if (subPrioResult < 0)
            return -1;

        // Load priorities with the same sub priority have a higher priority if their
        // content type is lower than other content types.
        return loadPrio._contentType.ordinal() - _contentType.ordinal();
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }

}
