/*
 * Fills SignalingArrayList's static signal factory for Dagger. attach must run first to resolve
 * the factory binding. inject then copies the resolved factory into the static field, which must
 * happen before any list is constructed.
 */
package com.adobe.symp15.signal.collection;

import com.adobe.symp15.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", SignalingArrayList.class);
    }


    @Override
    public void inject() {
        com.adobe.symp15.signal.collection.SignalingArrayList._signalFactory = _signalFactory.get();
    }

}
