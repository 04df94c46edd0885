/*
 * Builds and fills TransactionApi objects for the Dagger 1 object graph. The linker first calls
 * attach, which looks up one binding per injected field plus the members binding of JsApiService.
 * getDependencies then reports those bindings so the graph can link them. get constructs a
 * TransactionApi with its no-argument constructor and hands it to injectMembers, which copies a
 * value from each binding into the package-visible fields and lets the JsApiService binding fill
 * the inherited members.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.library.operation.OperationManager;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Provides a Dagger binding for {@link TransactionApi}.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
        implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
    /**
     * Each binding stays null until attach runs, so get and injectMembers must not be called
     * before linking.
     */
    private Binding<OperationFactory> _libraryOperationFactory;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationManager> _operationManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<JsApiService> supertype;

    /** Constructor. */
    public TransactionApi$$InjectAdapter() {
        // The first key is used to provide instances and the second to inject members; the true
        // flag marks the binding as a singleton, matching the @Singleton on TransactionApi.
        super(
                "com.adobe.symp15.jsapi.TransactionApi",
                "members/com.adobe.symp15.jsapi.TransactionApi",
                true,
                TransactionApi.class);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _libraryOperationFactory = (Binding<OperationFactory>) linker
                .requestBinding(
                        "com.adobe.symp15.library.operation.OperationFactory",
                        TransactionApi.class);

        _authenticationProvider = (Binding<AuthenticationProvider>) linker
                .requestBinding(
                        "com.adobe.symp15.auth.AuthenticationProvider",
                        TransactionApi.class);
        _libraryModel = (Binding<LibraryModel>) linker
                .requestBinding(
                        "com.adobe.symp15.library.model.LibraryModel",
                        TransactionApi.class);
        _operationManager = (Binding<OperationManager>) linker
                .requestBinding(
                        "com.adobe.symp15.library.operation.OperationManager",
                        TransactionApi.class);
        _executor = (Binding<BackgroundExecutor>) linker
                .requestBinding(
                        "com.adobe.symp15.utils.concurrent.BackgroundExecutor",
                        TransactionApi.class);

        // The members/ key asks only for injection of JsApiService's fields on an object that
        // already exists, not for construction of a new one.
        supertype = (Binding<JsApiService>) linker
                .requestBinding(
                        "members/com.adobe.symp15.jsapi.JsApiService",
                        TransactionApi.class, false, true);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six bindings go in the member-injection set and none in the get set, because the
        // constructor takes no arguments and every dependency arrives through fields.
        injectMembersBindings.add(_libraryOperationFactory);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_executor);

        injectMembersBindings.add(supertype);
    }

    /** {@inheritDoc} */
    @Override
    public TransactionApi get() {
        TransactionApi result = new TransactionApi();
        injectMembers(result);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(TransactionApi object) {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();

        // Subclass fields are set first, then the superclass binding sets the inherited fields on
        // the same object.
        supertype.injectMembers(object);
    }
}
