/*
 * Builds LibraryApi instances for the dependency graph: get passes the LibraryModel from the graph
 * to the constructor, then injectMembers hands the new object to the FolioApiService members
 * binding to fill its inherited fields.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for LibraryApi.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi>
        implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
    private Binding<LibraryModel> libraryModel;
    private Binding<FolioApiService> supertype;

    public LibraryApi$$InjectAdapter() {
        // True marks the binding as a singleton, matching @Singleton on LibraryApi, so the graph
        // keeps one shared instance.
        super("com.adobe.symp15.jsapi.LibraryApi", "members/com.adobe.symp15.jsapi.LibraryApi",
                true, LibraryApi.class);
    }

    @Override
    public void attach(Linker linker) {
        libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", LibraryApi.class);
        supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.adobe.symp15.jsapi.FolioApiService", LibraryApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The model is needed to call the constructor, so it goes in getBindings; the superclass
        // binding only injects fields, so it goes in the members set.
        getBindings.add(libraryModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public LibraryApi get() {
        // instantiate a LibraryApi
        LibraryApi result = new LibraryApi(libraryModel.get());
        injectMembers(result);
        return result;
    }

    // Members are injected through the FolioApiService supertype.
    @Override
    public void injectMembers(LibraryApi object) {
        supertype.injectMembers(object);
    }
}
