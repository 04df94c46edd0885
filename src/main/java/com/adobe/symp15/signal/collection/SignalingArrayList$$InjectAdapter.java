/*
 * Gives Dagger new SignalingArrayList instances. The binding is marked non-singleton, so each
 * get() builds a fresh, empty list through the no-argument constructor. The static signal factory
 * is set separately by the matching static injection class.
 */
package com.adobe.symp15.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
    public SignalingArrayList$$InjectAdapter() {
        super("com.adobe.symp15.signal.collection.SignalingArrayList<E>", "members/com.adobe.symp15.signal.collection.SignalingArrayList", false, com.adobe.symp15.signal.collection.SignalingArrayList.class);
    }


    @Override
    public SignalingArrayList get() {
        SignalingArrayList result = new SignalingArrayList();
        return result;
    }


}
