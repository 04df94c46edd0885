/*
 * Lets Dagger create the single AlertUtils and fill its injected fields. attach resolves bindings
 * for the preferences service, the network utilities and the thread utilities. getDependencies
 * lists them as member-injection dependencies because AlertUtils receives them through fields, not
 * through its constructor. get builds the object with the no-argument constructor and then calls
 * injectMembers, which assigns the three fields.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Also a MembersInjector, so injectMembers can fill the fields of an AlertUtils that was created
 * elsewhere.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;

    public AlertUtils$$InjectAdapter() {
        super("com.adobe.symp15.utils.AlertUtils", "members/com.adobe.symp15.utils.AlertUtils", true, com.adobe.symp15.utils.AlertUtils.class);
    }


    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.symp15.utils.PreferencesService", AlertUtils.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", AlertUtils.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", AlertUtils.class);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
    }


    @Override
    public AlertUtils get() {
        AlertUtils result = new AlertUtils();
        // The fields stay null until this call, so the object can only be used after it.
        injectMembers(result);
        return result;
    }


    @Override
    public void injectMembers(AlertUtils object) {
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
    }

}
