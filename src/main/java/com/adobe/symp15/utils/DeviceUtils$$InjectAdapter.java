/*
 * Dagger binding that creates DeviceUtils and fills its two package-private injected fields. The
 * linker first calls attach to resolve the SharedPreferencesFactory and Resources bindings. Then
 * get constructs the object, and injectMembers copies each binding's value into the matching
 * field. The fields read in injectMembers are set only by attach, so attach must run before get or
 * injectMembers.
 */
package com.adobe.symp15.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding providing DeviceUtils instances and injecting their members.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<Resources> _resources;

    public DeviceUtils$$InjectAdapter() {
        super("com.adobe.symp15.utils.DeviceUtils", "members/com.adobe.symp15.utils.DeviceUtils", true, DeviceUtils.class);
    }

    @Override
    public void attach(final Linker linker) {
        // Bindings are looked up by fully qualified type name, and DeviceUtils.class is passed as
        // the type that requires them.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding (
                "com.adobe.symp15.utils.SharedPreferencesFactory", DeviceUtils.class);
        _resources = (Binding<Resources>) linker.requestBinding ("android.content.res.Resources", DeviceUtils.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Both are listed only as member-injection dependencies, because the DeviceUtils
        // constructor takes no arguments.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_resources);
    }

    @Override
    public DeviceUtils get() {
        final DeviceUtils symphonyDeviceUtils = new DeviceUtils();
        injectMembers(symphonyDeviceUtils);
        return symphonyDeviceUtils;
    }

    @Override
    public void injectMembers(final DeviceUtils object) {
        // The targets are package-private @Inject fields of DeviceUtils, which this adapter can
        // assign because it lives in the same package.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._resources = _resources.get();
    }
}
