package com.adobe.symp15.model;

import java.io.Serializable;

/**
 * A reading position: the scroll offset in pixels, the first and last visible item (article in a
 * folio, page in an article) and the item in focus. Equal by value; the options travel with the
 * position but take no part in equality.
 */
public class ScrollPosition implements Serializable {
    /**
     * Kept fixed so positions serialized earlier can still be read after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    public enum ScrollPositionOptions {
        NONE,
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    private final int _offset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    /**
     * The options can change, so they stay out of equals and hashCode. Two positions that differ
     * only in options compare equal.
     */
    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
        _offset = offset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getOffset() {
        return _offset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof lets subclasses compare equal to a plain ScrollPosition with the same
        // values.
        if (!(o instanceof ScrollPosition)) return false;
        ScrollPosition other = (ScrollPosition) o;
        return _offset == other._offset && _firstIndex == other._firstIndex
                && _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode() {
        // For example, (1,2,3,4) gives 1*31+2=33, then 33*31+3=1026, then 1026*31+4=31810.
        int result = _offset;
        result = 31 * result + _firstIndex;
        result = 31 * result + _lastIndex;
        result = 31 * result + _focusIndex;
        return result;
    }

    @Override
    public String toString() {
        return "[ScrollPosition offset=" + _offset + " first=" + _firstIndex + " last=" + _lastIndex + " focus=" + _focusIndex + "]";
    }
}
