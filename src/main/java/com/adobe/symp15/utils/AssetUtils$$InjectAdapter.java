/*
 * Lets Dagger construct the single AssetUtils. attach resolves the Context binding,
 * getDependencies reports it as a constructor dependency, and get passes the resolved Context into
 * the constructor. The true argument in the constructor registers the binding as a singleton.
 */
package com.adobe.symp15.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
    private Binding<Context> context;

    public AssetUtils$$InjectAdapter() {
        super("com.adobe.symp15.utils.AssetUtils", "members/com.adobe.symp15.utils.AssetUtils", true, com.adobe.symp15.utils.AssetUtils.class);
    }


    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }


    @Override
    public AssetUtils get() {
        AssetUtils result = new AssetUtils(context.get());
        return result;
    }


}
