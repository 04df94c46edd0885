package com.adobe.symp15.model;

import com.adobe.symp15.signal.ChangeSignalMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object: the object, the property's name and its old and new
 * values. The object is the message's sender.
 */
public class PropertyChange<T> extends ChangeSignalMessage<Object> {
    private final String _propertyName;

    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        // The superclass takes old value, new value, then sender, which is a different order from
        // this constructor.
        super(oldValue, newValue, changedObject);
        _propertyName = propertyName;
    }

    /**
     * A new, mutable list holding just this change, so more changes can be added to it.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return changes;
    }

    /**
     * The sender is whatever object was passed in. If it is not a T, a ClassCastException appears
     * only where the result is used.
     */
    @SuppressWarnings("unchecked")
    public T getChangedObject() {
        return (T) getSender();
    }

    public String getPropertyName() {
        return _propertyName;
    }

}
