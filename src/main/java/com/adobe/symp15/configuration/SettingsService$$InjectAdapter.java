/*
 * Lets Dagger build a SettingsService. The linker first calls attach, which looks up bindings for
 * the four constructor dependencies by key. getDependencies then reports those bindings so the
 * graph can be checked. get asks each binding for an instance and passes them to the constructor
 * in declared order.
 */
package com.adobe.symp15.configuration;

import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SettingsService}.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
        implements Provider<SettingsService>
{
    private Binding<ConfigService> configService;
    private Binding<LocalSettingsReader> localSettingsReader;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<NetworkUtils> networkUtils;

    public SettingsService$$InjectAdapter()
    {
        // The first key is for providing the type and the second is for member injection; true
        // marks the binding as a singleton, matching the class's @Singleton.
        super("com.adobe.symp15.configuration.SettingsService", "members/com.adobe.symp15.configuration.SettingsService", true, SettingsService.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified type name, and SettingsService.class is recorded as the
        // requester. These fields stay null until attach runs, so get must only be called after
        // it.
        configService = (Binding<ConfigService>) linker.requestBinding("com.adobe.symp15.configuration.ConfigService", SettingsService.class);
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.adobe.symp15.configuration.LocalSettingsReader", SettingsService.class);
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", SettingsService.class);
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", SettingsService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(configService);
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
    }

    @Override
    public SettingsService get()
    {
    	SettingsService settingsService = new SettingsService(configService.get(),
    			localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
        return settingsService;
    }

}
