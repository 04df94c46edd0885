/*
 * Dagger members-only binding for ViewFolio: attach fetches the FolioOpenController binding and
 * the Operation members binding, and injectMembers sets the controller field before handing the
 * object to the Operation binding.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio>
{
	private Binding<FolioOpenController> _folioOpenController;
	private Binding<Operation> supertype;
	
	public ViewFolio$$InjectAdapter() 
	{
		super(null, "members/com.adobe.symp15.library.operation.ViewFolio", false, ViewFolio.class);
	}	

	@Override
	public void attach(Linker linker)
	{
		this._folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.adobe.symp15.library.FolioOpenController", ViewFolio.class);
        this.supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.symp15.library.operation.Operation", ViewFolio.class, false, true);		
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both are members-injection dependencies and getBindings gets nothing, since ViewFolio is
		// never constructed through this binding.
		injectMembersBindings.add(this._folioOpenController);
		injectMembersBindings.add(this.supertype);
	}
	
	@Override
	public void injectMembers(ViewFolio object)
	{
		object._folioOpenController = this._folioOpenController.get();
		// Delegating to the supertype binding fills the fields Operation declares itself.
		this.supertype.injectMembers(object);
	}
}
