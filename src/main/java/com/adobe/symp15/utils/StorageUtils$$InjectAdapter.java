/*
 * Supplies Dagger with a singleton StorageUtils built in two stages: the four constructor
 * dependencies are passed to the constructor, then three field dependencies are assigned to
 * package-private fields. attach has the Linker resolve each dependency by its key string, and
 * getDependencies reports those bindings so the graph can link and validate them. attach must run
 * before get or injectMembers, because both dereference the binding fields it fills in.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.adobe.symp15.utils.StorageUtils}
 */
public final class StorageUtils$$InjectAdapter
    extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils>
{
    /**
     * One binding per dependency, null until attach runs; the key strings passed to the Linker
     * must match the declared types.
     */
    private Binding<DeviceUtils>                 deviceUtilsBinding;
    private Binding<FileUtils>                   fileUtilsBinding;
    private Binding<StorageLocationFactory>      storageLocationFactoryBinding;
    private Binding<ActivityLifecycleService>    activityLifecycleServiceBinding;
    private Binding<BackgroundExecutor>          backgroundExecutorBinding;
    private Binding<SharedPreferencesFactory>    sharedPreferencesFactoryBinding;
    private Binding<SignalFactory>               signalFactoryBinding;

    public StorageUtils$$InjectAdapter()
    {
        // The arguments are the provide key, the members-injection key, the singleton flag (true,
        // matching the @Singleton on StorageUtils) and the class that needs the binding.
        super("com.adobe.symp15.utils.StorageUtils", "members/com.adobe.symp15.utils.StorageUtils", true, com.adobe.symp15.utils.StorageUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // These four are the constructor parameters, requested in the same order that get passes
        // them to the constructor.
        sharedPreferencesFactoryBinding      = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.adobe.symp15.utils.SharedPreferencesFactory", StorageUtils.class);
        backgroundExecutorBinding            = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", StorageUtils.class);
        signalFactoryBinding                 = (Binding<SignalFactory>)linker.requestBinding("com.adobe.symp15.signal.SignalFactory", StorageUtils.class);
        activityLifecycleServiceBinding      = (Binding<ActivityLifecycleService>)linker.requestBinding("com.adobe.symp15.utils.ActivityLifecycleService", StorageUtils.class);
        
        // These three are the @Inject fields, set after construction by injectMembers.
        deviceUtilsBinding                   = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", StorageUtils.class);
        fileUtilsBinding                     = (Binding<FileUtils>)linker.requestBinding("com.adobe.symp15.utils.FileUtils", StorageUtils.class);
        storageLocationFactoryBinding        = (Binding<StorageLocationFactory>)linker.requestBinding("com.adobe.symp15.utils.StorageLocationFactory", StorageUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Constructor dependencies go in the set of bindings that must be provided before get can
        // build an instance.
        getBindings.add(sharedPreferencesFactoryBinding);
        getBindings.add(backgroundExecutorBinding);
        getBindings.add(signalFactoryBinding);
        getBindings.add(activityLifecycleServiceBinding);        
        
        // Field dependencies go in the members-injection set because they are only needed once an
        // instance exists.
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(fileUtilsBinding);
        injectMembersBindings.add(storageLocationFactoryBinding);
    }

    @Override
    public com.adobe.symp15.utils.StorageUtils get()
    {
        // The constructor runs before the fields are injected, so _deviceUtils, _fileUtils and
        // _storageLocationFactory are still null inside it.
        com.adobe.symp15.utils.StorageUtils result = new com.adobe.symp15.utils.StorageUtils(sharedPreferencesFactoryBinding.get(), backgroundExecutorBinding.get(), signalFactoryBinding.get(), activityLifecycleServiceBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.adobe.symp15.utils.StorageUtils object)
    {
        // The field names must match the package-private fields in StorageUtils, which share this
        // package.
        object._deviceUtils = deviceUtilsBinding.get();
        object._fileUtils = fileUtilsBinding.get();
        object._storageLocationFactory = storageLocationFactoryBinding.get();
    }
}
