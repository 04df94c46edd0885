/*
 * Dagger binding that creates OverlayBindingActionService instances: attach looks up the executor
 * and lifecycle-service bindings through the linker, and get builds the service with the executor,
 * then fills its lifecycle field. attach must run before get or injectMembers, because both read
 * the bindings it stores.
 */
package com.adobe.symp15.content.overlays.binding;

import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-compatible injection adapter class for OverlayBindingActionService
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

    public OverlayBindingActionService$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching the service's @Singleton
        // annotation.
        super("com.adobe.symp15.content.overlays.binding.OverlayBindingActionService", "members/com.adobe.symp15.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
    }

    @Override
    public void attach(Linker linker) {
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
        activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.symp15.utils.ActivityLifecycleService", OverlayBindingActionService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> deps, Set<Binding<?>> mdeps) {
        // The executor is a constructor argument, so it is a provision dependency; the lifecycle
        // service is a field, so it joins the members set.
        deps.add(executorBinding);
        mdeps.add(activityLifecycleServiceBinding);
    }

    @Override
    public OverlayBindingActionService get() {
        OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OverlayBindingActionService object) {
        // The service constructor already injects and uses this field through the application
        // graph, so this assigns it again.
        object._activityLifecycleService = activityLifecycleServiceBinding.get();
    }
}
