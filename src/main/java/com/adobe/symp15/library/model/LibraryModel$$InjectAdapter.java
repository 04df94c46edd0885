package com.adobe.symp15.library.model;

import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.AssetUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency Injection Binding for LibraryModel<br/>
 * <i>Internal class used to connect Fields to their injected values.</i><br/>
 * <br/>
 * <b>GENERATED FILE...DO NOT EDIT!</b>
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
    private Binding<AssetUtils> assetUtilsBinding;
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<FolioFactory> folioFactoryBinding;
    private Binding<OperationFactory> operationFactoryBinding;
    private Binding<PersistenceManager> persistenceManagerBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<AuthenticationProvider> authenticationProviderBinding;
    private Binding<SignalFactory> signalFactoryParameterBinding;

    public LibraryModel$$InjectAdapter() {
        super("com.adobe.symp15.library.model.LibraryModel", "members/com.adobe.symp15.library.model.LibraryModel", true,
                LibraryModel.class);
    }

    @Override
    public void attach(final Linker linker) {
        this.signalFactoryParameterBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", LibraryModel.class);
        this.authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.symp15.auth.AuthenticationProvider", LibraryModel.class);
        this.persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.symp15.persistence.PersistenceManager", LibraryModel.class);
        this.operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.adobe.symp15.library.operation.OperationFactory", LibraryModel.class);
        this.executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", LibraryModel.class);
        this.signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", LibraryModel.class);
        this.folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.adobe.symp15.model.FolioFactory", LibraryModel.class);
        this.assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.adobe.symp15.utils.AssetUtils", LibraryModel.class);
        this.settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", LibraryModel.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        getBindings.add(signalFactoryParameterBinding);
        getBindings.add(authenticationProviderBinding);
        injectMembersBindings.add(persistenceManagerBinding);
        injectMembersBindings.add(operationFactoryBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(signalFactoryBinding);
        injectMembersBindings.add(folioFactoryBinding);
        injectMembersBindings.add(assetUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
    }

    @Override
    public LibraryModel get() {
        LibraryModel libraryModel = new LibraryModel(signalFactoryParameterBinding.get(), authenticationProviderBinding.get());
        injectMembers(libraryModel);
        return libraryModel;
    }

    @Override
    public void injectMembers(final LibraryModel object) {
        object._persistenceManager = persistenceManagerBinding.get();
        object._operationFactory = operationFactoryBinding.get();
        object._executor = executorBinding.get();
        object._signalFactory = signalFactoryBinding.get();
        object._folioFactory = folioFactoryBinding.get();
        object._assetUtils = assetUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
    }
}
