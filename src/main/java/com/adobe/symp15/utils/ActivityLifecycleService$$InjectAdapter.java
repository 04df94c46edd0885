/*
 * Lets Dagger build the single ActivityLifecycleService through its constructor. attach resolves
 * bindings for the application and the signal factory. getDependencies reports them as constructor
 * dependencies so they are ready first. get passes both into the constructor. The true flag in the
 * constructor marks the binding as a singleton.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
    private Binding<MainApplication> app;
    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter() {
        super("com.adobe.symp15.utils.ActivityLifecycleService", "members/com.adobe.symp15.utils.ActivityLifecycleService", true, com.adobe.symp15.utils.ActivityLifecycleService.class);
    }


    @Override
    public void attach(Linker linker) {
        app = (Binding<MainApplication>) linker.requestBinding("com.adobe.symp15.MainApplication", ActivityLifecycleService.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", ActivityLifecycleService.class);
    }


    /**
     * Both go into getBindings, not injectMembersBindings, because they are constructor arguments
     * rather than injected fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(app);
        getBindings.add(signalFactory);
    }


    @Override
    public ActivityLifecycleService get() {
        ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
        return result;
    }


}
