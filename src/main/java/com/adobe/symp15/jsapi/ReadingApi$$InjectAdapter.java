/*
 * Builds ReadingApi instances for the dependency graph: get constructs one with the FolioViewModel
 * from the graph, then injectMembers fills inherited fields through the members-only
 * FolioApiService binding. The true flag in the constructor call marks the binding as a singleton,
 * matching @Singleton on ReadingApi, so one instance is shared.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for ReadingApi.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi>
        implements Provider<ReadingApi>, MembersInjector<ReadingApi>{
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioApiService> supertype;

    public ReadingApi$$InjectAdapter() {
        super("com.adobe.symp15.jsapi.ReadingApi", "members/com.adobe.symp15.jsapi.ReadingApi",
                true, ReadingApi.class);
    }

    @Override
    public void attach(Linker linker) {
        // Request a binding for each dependency.
        folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", ReadingApi.class);
        // Requested by members key, so only FolioApiService's injected fields are involved, since
        // ReadingApi declares none of its own.
        supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.adobe.symp15.jsapi.FolioApiService", ReadingApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor dependencies go into getBindings, injected members into injectMembersBindings.
        getBindings.add(folioViewModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ReadingApi get() {
        // instantiate a ReadingApi
        ReadingApi result = new ReadingApi(folioViewModel.get());
        // Injection follows construction, so inherited injected fields are still unset while the
        // constructor runs.
        injectMembers(result);
        return result;
    }

    // Members are injected through the FolioApiService supertype.
    @Override
    public void injectMembers(ReadingApi object) {
        supertype.injectMembers(object);
    }
}
