/*
 * Gives Dagger new SignalingHashMap instances. The binding is marked non-singleton, so each get()
 * builds a fresh, empty map through the no-argument constructor. The static signal factory is set
 * separately by the matching static injection class.
 */
package com.adobe.symp15.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
    public SignalingHashMap$$InjectAdapter() {
        super("com.adobe.symp15.signal.collection.SignalingHashMap<K, V>", "members/com.adobe.symp15.signal.collection.SignalingHashMap", false, com.adobe.symp15.signal.collection.SignalingHashMap.class);
    }


    @Override
    public SignalingHashMap get() {
        SignalingHashMap result = new SignalingHashMap();
        return result;
    }


}
