/*
 * Lets Dagger fill the injected fields of a Subscribe built elsewhere: attach looks up the
 * bindings, getDependencies reports them, and injectMembers copies their values in, so attach must
 * run before injectMembers.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe>implements MembersInjector<Subscribe>
{
    private Binding<EntitlementService> _entitlementService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<Operation> supertype;
    
    public Subscribe$$InjectAdapter()
    {
        // The null provide key with a members/ key makes this a members-only binding that can
        // inject an existing Subscribe but cannot construct one.
        super(null, "members/com.adobe.symp15.library.operation.Subscribe", false, com.adobe.symp15.library.operation.Subscribe.class);
    }
    
    @Override
    public void attach(Linker linker)
    {
        this._entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.symp15.entitlement.EntitlementService", Subscribe.class);
        this._folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.adobe.symp15.model.FolioFactory", Subscribe.class);
        // Requesting the members binding of Operation lets the superclass's own injected fields be
        // filled as well.
        this.supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.symp15.library.operation.Operation", Subscribe.class, false, true);
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
    	injectMembersBindings.add(this._entitlementService);
    	injectMembersBindings.add(this._folioFactory);
        injectMembersBindings.add(this.supertype);
    }
    
    @Override
    public void injectMembers(Subscribe object)
    {
    	object._entitlementService = this._entitlementService.get();
    	object._folioFactory = this._folioFactory.get();
        // The supertype binding runs after the subclass fields are set and fills the fields
        // Operation declares itself.
        this.supertype.injectMembers(object);
    }
}
