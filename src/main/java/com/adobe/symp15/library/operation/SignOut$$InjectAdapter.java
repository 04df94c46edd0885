/*
 * Supplies SignOut objects to a Dagger object graph and fills their injected fields. attach looks
 * up one binding per dependency by its key string, plus a members binding for the Operation
 * superclass. getDependencies reports those bindings to the linker, and get and injectMembers read
 * from them. attach must therefore run before get or injectMembers, because the binding fields
 * stay null until then.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SignOut>} used to inject members into {@link SignOut} instances.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut>
{
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<EntitlementService> _entitlementService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter()
    {
        // The arguments are the provide key, the members key, the singleton flag and the requiring
        // class. Because the flag is false, every get() builds a fresh SignOut.
        super("com.adobe.symp15.library.operation.SignOut", "members/com.adobe.symp15.library.operation.SignOut", false, SignOut.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.symp15.auth.AuthenticationProvider", SignOut.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.symp15.entitlement.EntitlementService", SignOut.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", SignOut.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", SignOut.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.symp15.persistence.PersistenceManager", SignOut.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", SignOut.class);
        // The members/ key asks for field injection only, so Operation's injected fields are
        // filled without constructing an Operation. Per Dagger's requestBinding, false means
        // Operation need not have injectable members, and true marks the binding as a library
        // binding.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.symp15.library.operation.Operation", SignOut.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every binding goes into injectMembersBindings and getBindings stays empty, since SignOut
        // takes nothing through its constructor and only its fields are injected.
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOut get()
    {
        SignOut result = new SignOut();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOut object)
    {
        object._authenticationProvider = _authenticationProvider.get();
        object._entitlementService = _entitlementService.get();
        object._libraryModel = _libraryModel.get();
        object._networkUtils = _networkUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._settingsService = _settingsService.get();
        // The superclass injection runs after SignOut's own six fields are set, so Operation's
        // injected fields are also filled on the same object.
        supertype.injectMembers(object);
    }
}
