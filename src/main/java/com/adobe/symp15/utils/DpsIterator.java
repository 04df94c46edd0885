package com.adobe.symp15.utils;

import java.util.Iterator;
import java.util.List;

/** Wrapper for a regular List iterator that provides order-specific and wrap-around functionality **/
public class DpsIterator<T> implements Iterator<T> {

    /**
     * Order of visits around the start: LOW goes start-1 first, HIGH goes start+1 first.
     */
    public enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST,
        OUTWARD_LOW_INDEX_FIRST
    }

    //######### Private Member Variables
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    /**
     * An empty list is allowed: _currentIndex stays 0, which is out of range, so hasNext() is
     * false straight away.
     */
    private int _currentIndex = 0;
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    private int _numIterations = 0;


    //####### Constructors

    public DpsIterator(final List<T> list, final int initialIndex, final TraversalType traversalType, final boolean wrapsAround) {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    // The paradigm used in this iterator is to traverse items relative to a given index in a list. Items are traversed
    // outward from the given index, i.e. the two indices considered next are [initialIndex - 1] and [initialIndex + 1].
    // The traversal type and wrapping full traversal are additional variables the client is responsible for providing.
    private DpsIterator(final List<T> list, final int firstInitialIndex, final int lastInitialIndex, final TraversalType traversalType,
            final boolean wrapsAround) {

        // Ensure that the initial indices are within the bounds of the list for any non-empty list.
        if (list == null) {
            throw new IllegalArgumentException("List must not be null");
        }
        if (!list.isEmpty()) {
            if ((firstInitialIndex < 0) || (firstInitialIndex >= list.size())) {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }
            if ((lastInitialIndex < 0) || (lastInitialIndex >= list.size())) {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }
            if (lastInitialIndex < firstInitialIndex) {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " +
                        firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        _backwardCounter = firstInitialIndex;
        _forwardCounter = lastInitialIndex;
        _currentIndex = _backwardCounter;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    //####### Public Methods

    @Override
    public boolean hasNext() {
        // -1 or any index outside the list marks the end of the walk.
        return ((_currentIndex >= 0) && (_currentIndex < _list.size()));
    }

    @Override
    public T next() {
        final T currentItem = _list.get(_currentIndex);

        // Indices from first up to last are walked in order before the outward walk begins.
        if ((_currentIndex >= _firstInitialIndex) && (_currentIndex < _lastInitialIndex)) {
            ++_currentIndex;
        } else {
            switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
            case OUTWARD_HIGH_INDEX_FIRST:
                // The walk stops once every item outside the initial range has been visited by
                // an outward step.
                if (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)) {
                    _currentIndex = -1;
                } else {
                    _currentIndex = getNextIndex();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return currentItem;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Returns the index of the next item, or -1 if there is no next item.
     *
     * @return the index or -1
     */
    public int getIndexOfNextItem() {
        return (hasNext() ? _currentIndex : -1);
    }

    //####### Private Methods

    private int getNextIndex() {
        int incrementedIndex;

        switch (_traversalType) {
        case OUTWARD_LOW_INDEX_FIRST:
            // _numIterations alternates the side, e.g. start 2, LOW, size 5 gives 2,1,3,0,4.
            incrementedIndex = ((_numIterations++ % 2) == 0 ? --_backwardCounter : ++_forwardCounter);
            break;
        case OUTWARD_HIGH_INDEX_FIRST:
            incrementedIndex = ((_numIterations++ % 2) == 0 ? ++_forwardCounter : --_backwardCounter);
            break;
        default:
            throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // Without wrap-around, a step past the start of the list goes to the next forward index
        // instead, which can itself be past the end.
        if (incrementedIndex < 0) { // Wrap around to the last item of the list, or continue forward.
            if (_wrapsAround) {
                incrementedIndex += _list.size();
            } else {
                incrementedIndex = ++_forwardCounter;
            }
        } else if (incrementedIndex >= _list.size()) { // Wrap around to the first item of the list, or continue backward.
            if (_wrapsAround) {
                // Modulo also handles a counter that is past the end by two or more.
                incrementedIndex = (incrementedIndex % _list.size()); // % operator accounts for going out of bounds by 2 or more
            } else {
                incrementedIndex = --_backwardCounter;
            }
        }

        return incrementedIndex;
    }


}
