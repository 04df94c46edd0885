/*
 * Fills SignalingHashMap's static signal factory for Dagger. attach must run first to resolve the
 * factory binding. inject then copies the resolved factory into the static field, which must
 * happen before any map is constructed.
 */
package com.adobe.symp15.signal.collection;

import com.adobe.symp15.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", SignalingHashMap.class);
    }


    @Override
    public void inject() {
        com.adobe.symp15.signal.collection.SignalingHashMap._signalFactory = _signalFactory.get();
    }

}
