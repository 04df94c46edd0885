/*
 * Builds DirectEntitlementService through constructor injection. attach resolves one binding for
 * each of the five constructor parameters, and getDependencies reports them to the graph. get then
 * pulls an instance from each binding and passes them to the constructor. attach has to run before
 * get, since each binding field is null until the Linker fills it.
 */
package com.adobe.symp15.entitlement;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 Injection adapter to construct a DirectEntitlementService instance
 * 
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements
        Provider<DirectEntitlementService>
{
    private Binding<SignalFactory> signalFactory;
    private Binding<HttpUtils> httpUtils;
    private Binding<SettingsService> settingsService;
    private Binding<DeviceUtils> deviceUtils;
    private Binding<DirectEntitlementParser> xmlParser;

    public DirectEntitlementService$$InjectAdapter()
    {
        super("com.adobe.symp15.entitlement.DirectEntitlementService",
                "members/com.adobe.symp15.entitlement.DirectEntitlementService", true,
                DirectEntitlementService.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // These keys are plain class names with no "members/" prefix, so each one resolves to a
        // binding that provides a whole instance.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory",
                DirectEntitlementService.class);
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.symp15.utils.HttpUtils",
                DirectEntitlementService.class);
        settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.adobe.symp15.configuration.SettingsService", DirectEntitlementService.class);
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils",
                DirectEntitlementService.class);
        xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding(
                "com.adobe.symp15.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1)
    {
        // All five bindings are reported in the first set and none in the second, which matches
        // their use as constructor arguments.
        set.add(signalFactory);
        set.add(httpUtils);
        set.add(settingsService);
        set.add(deviceUtils);
        set.add(xmlParser);
    }

    /**
     * Construct a new @Singleton @Inject(DirectEntitlementService)
     */
    @Override
    public DirectEntitlementService get()
    {
        // The argument order must match the constructor's parameter order exactly; several are
        // distinct types, but reordering would break compilation or wiring.
        return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(),
                deviceUtils.get(), xmlParser.get());
    }

}
