/*
 * A HashMap that reports value changes through an add signal and a remove signal, whose payloads
 * are lists of values, not keys. Each override makes the HashMap change first and dispatches
 * afterwards. Bulk operations send one combined notification instead of one per entry. The signals
 * come from a static factory that must be injected before any instance is built, because the field
 * initializers call it.
 */
package com.adobe.symp15.signal.collection;

import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V>
{
    @Inject
    static SignalFactory _signalFactory;
    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    private static final long serialVersionUID = 6199928296346095212L;

    @Override
    public void clear()
    {
        // The values are copied before super.clear() because clearing also empties the values()
        // view.
        List<V> list = new ArrayList<>(values());

        super.clear();

        if (!list.isEmpty())
        {
            _removeSignal.dispatch(list);
        }
    }

    @Override
    public V put(K key, V value)
    {
        // Dispatches on every put, including one that replaces the value of an existing key. The
        // payload holds the new value; the old value is only returned.
        V prevValue = super.put(key, value);
        List<V> list = new ArrayList<>();
        list.add(value);
        _addSignal.dispatch(list);
        return prevValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map)
    {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            // super.put bypasses this class's put, so no notification is sent per entry. The
            // single dispatch below carries all values: for example, two entries give one list of
            // two values.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!map.isEmpty())
        {
            _addSignal.dispatch(new ArrayList<>(map.values()));
        }
    }

    @Override
    public V remove(Object key)
    {
        V value = super.remove(key);
        if (value != null)
        {
            List<V> list = new ArrayList<>();
            list.add(value);
            _removeSignal.dispatch(list);
        }
        return value;
    }

    public void removeAll(List<? extends K> queries)
    {
        List<V> removals = new ArrayList<>();
        for (K key : queries)
        {
            V value = super.remove(key);
            if (value != null)
            {
                removals.add(value);
            }
        }

        if (!removals.isEmpty())
        {
            _removeSignal.dispatch(removals);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal()
    {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal()
    {
        return _removeSignal;
    }


    @Override
    public Map<K, V> clone()
    {
        return new HashMap<K, V>(this);
    }
}
