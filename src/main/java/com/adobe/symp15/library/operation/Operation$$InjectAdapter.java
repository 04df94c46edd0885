/*
 * Builds and injects plain Operation instances. get calls the no-argument constructor and then
 * fills the three service fields. The same injectMembers also serves as the members binding that
 * LoadPreview$$InjectAdapter calls for inherited fields. attach must run before get or
 * injectMembers.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for performing injections into 
 * {@link com.adobe.symp15.library.operation.Operation Operation<T>} objects
 */
public final class Operation$$InjectAdapter extends Binding<Operation> 
                                                 implements MembersInjector<Operation>, Provider<Operation>
{
    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;


    public Operation$$InjectAdapter()
    {
        // Two keys are registered: the generic provider key and the "members/" key. NOT_SINGLETON
        // makes every get call return a new Operation.
        super("com.adobe.symp15.library.operation.Operation<T>", "members/com.adobe.symp15.library.operation.Operation", NOT_SINGLETON, Operation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.symp15.library.operation.OperationManager"   , Operation.class);
        _signalFactory             = (Binding<SignalFactory>            ) linker.requestBinding("com.adobe.symp15.signal.SignalFactory"            , Operation.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", Operation.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
    }

    @Override
    public Operation get()
    {
        Operation result = new Operation();
        // get only injects and does not call postConstruct, so the signals stay null and
        // shouldPostConstruct stays true until postConstruct runs.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Operation object)
    {
        // Operation has no injected superclass, so nothing is delegated after these three
        // assignments.
        object._operationManager = _operationManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
    }

}
