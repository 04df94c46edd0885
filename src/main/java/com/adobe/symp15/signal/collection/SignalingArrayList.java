/*
 * An ArrayList that reports its changes through signals: successful additions send the added
 * elements on the add signal, and removals send the removed elements on the remove signal. Each
 * mutating override runs the ArrayList operation first and dispatches only after the list has
 * changed, so listeners see the updated contents. All three signals come from one static factory
 * shared by every instance.
 */
package com.adobe.symp15.signal.collection;

import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{
    /**
     * Static so Dagger's static injection can set it. The field initializers below read it, so it
     * must be set before the first instance is created, or construction throws a
     * NullPointerException.
     */
    @Inject
    static SignalFactory _signalFactory;
    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    private static final long serialVersionUID = 4281171889657403472L;

    @Override
    public boolean add(E e)
    {
        if (super.add(e))
        {
            // Each notification carries a new single-element list rather than this list itself.
            List<E> list = new ArrayList<>();
            list.add(e);
            _addSignal.dispatch(list);
            return true;
        }

        return false;
    }

    @Override
    public void add(int index, E element)
    {
        super.add(index, element);
        List<E> list = new ArrayList<>();
        list.add(element);
        _addSignal.dispatch(list);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection)
    {
        if (super.addAll(collection))
        {
            // The payload is a copy of the argument collection, made after the insertion
            // succeeded. An empty argument makes super.addAll return false, so nothing is
            // dispatched.
            _addSignal.dispatch(new ArrayList<>(collection));
            return true;
        }

        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection)
    {
        if (super.addAll(index, collection))
        {
            _addSignal.dispatch(new ArrayList<>(collection));
            return true;
        }

        return false;
    }

    @Override
    public void clear()
    {
        // Skipped when empty so that no empty removal is announced. The clone is taken before
        // clearing so that the payload still holds every removed element.
        if (!isEmpty())
        {
            List<E> list = (List<E>)clone();
            super.clear();
            _removeSignal.dispatch(list);
        }
    }

    @Override
    public E remove(int index)
    {
        List<E> list = new ArrayList<>();
        E value = super.remove(index);
        if (value != null)
        {
            list.add(value);
            _removeSignal.dispatch(list);
        }
        return value;
    }

    @Override
    public boolean remove(Object object)
    {
        if (super.remove(object))
        {
            List<E> list = new ArrayList<>();
            list.add((E)object);
            _removeSignal.dispatch(list);
            return true;
        }

        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean removeAll(Collection<?> collection)
    {
        if (super.removeAll(collection))
        {
            _removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>) collection));
            return true;
        }

        return false;
    }

    @Override
    public Signal<List<E>> getAddSignal()
    {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal()
    {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal()
    {
        return _reorderSignal;
    }
}
