/*
 * A read-only view of a list that exposes add, remove and reorder signals, each carrying a list of
 * the affected elements.
 */
package com.adobe.symp15.signal.collection;

import com.adobe.symp15.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E>
{
    int size();

    E get(int index);

    <T> T[] toArray(T[] array);

    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();
}
