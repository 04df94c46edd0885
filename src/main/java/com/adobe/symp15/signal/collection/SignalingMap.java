/*
 * A read-only view of a map with signals for added and removed values. clone is declared here so
 * that callers holding only this interface can take a copy.
 */
package com.adobe.symp15.signal.collection;

import com.adobe.symp15.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V>
{
    Set<K> keySet();

    Collection<V> values();

    int size();

    boolean isEmpty();

    boolean containsKey(Object key);

    boolean containsValue(Object value);

    V get(Object key);

    Signal<List<V>> getAddSignal();

    Signal<List<V>> getRemoveSignal();

    Map<K, V> clone();
}
