/*
 * Builds FolioViewModel instances through constructor injection. attach looks up bindings for the
 * action service and the signal factory, getDependencies lists both as get dependencies, and get
 * passes their resolved instances to the constructor. The linker must call attach before get, or
 * both fields are still null.
 */
package com.adobe.symp15.folioview.model;

import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger provider for {@link FolioViewModel}.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
    private Binding<OverlayBindingActionService> bindingService;
    private Binding<SignalFactory> signalFactory;

    public FolioViewModel$$InjectAdapter() {
        // The true flag marks this binding as singleton, matching the @Singleton annotation on
        // FolioViewModel.
        super("com.adobe.symp15.folioview.model.FolioViewModel", "members/com.adobe.symp15.folioview.model.FolioViewModel", true, FolioViewModel.class);
    }

    @Override public void attach(Linker linker) {
        bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.adobe.symp15.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", FolioViewModel.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(bindingService);
        getBindings.add(signalFactory);
    }

    @Override public FolioViewModel get() {
        // The argument order follows the constructor: action service first, then signal factory.
        return new FolioViewModel(bindingService.get(), signalFactory.get());
    }
}
