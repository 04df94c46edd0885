/*
 * Builds a DirectEntitlementParser for Dagger 1: get() calls the no-argument constructor and then
 * runs members injection. Members injection is handed in full to the BaseXmlParser members
 * binding, so only fields declared in the parent class are filled. attach must run before get or
 * injectMembers, because supertype stays null until then.
 */
package com.adobe.symp15.entitlement;

import com.adobe.symp15.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 Injection adapter to construct a DirectEntitlementParser instance
 * 
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements
		MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser>
{
	/**
	 * Members-injection binding of the parent class; its "members/" key asks for field injection
	 * only, not for constructing an instance.
	 */
	private Binding<BaseXmlParser> supertype;

	public DirectEntitlementParser$$InjectAdapter()
	{
		super("com.adobe.symp15.entitlement.DirectEntitlementParser",
				"members/com.adobe.symp15.entitlement.DirectEntitlementParser", true,
				DirectEntitlementParser.class);
	}

	@Override
	public void attach(Linker linker)
	{
		supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.adobe.symp15.utils.BaseXmlParser",
				DirectEntitlementParser.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> injectDependencies, Set<Binding<?>> nonInjectDependencies)
	{
		// The parent binding is the only dependency, and it is reported in the second set.
		nonInjectDependencies.add(supertype);
	}

	/**
	 * Construct a new @Singleton @Inject(DirectEntitlementParser)
	 */
	@Override
	public DirectEntitlementParser get()
	{
		DirectEntitlementParser result = new DirectEntitlementParser();
		// Injecting right after construction means the parser's inherited fields are set before
		// any caller receives it.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementParser object)
	{
		supertype.injectMembers(object);
	}

}
