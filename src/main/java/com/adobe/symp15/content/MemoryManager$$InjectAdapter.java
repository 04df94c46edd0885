package com.adobe.symp15.content;

import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding that builds MemoryManager with its SignalFactory constructor argument and
 * injects its two fields.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {

	private Binding<DeviceUtils> _deviceUtilsBinding;
	private Binding<ThreadUtils> _threadUtilsBinding;
	private Binding<SignalFactory> parameter1_signalFactoryBinding;

	public MemoryManager$$InjectAdapter()
	{
		// The true argument marks the binding as a singleton.
		super("com.adobe.symp15.content.MemoryManager", "members/com.adobe.symp15.content.MemoryManager", true, MemoryManager.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to their dependency
	 * graph.
	 */
	@Override
	public void attach(Linker linker)
	{
		parameter1_signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", MemoryManager.class);
		_deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", MemoryManager.class);
		_threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", MemoryManager.class);
	}

	/**
	 * Used internally to get dependencies of a given binding.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The constructor argument goes in getBindings, while field dependencies go in
		// injectMembersBindings.
		getBindings.add(parameter1_signalFactoryBinding);
		injectMembersBindings.add(_deviceUtilsBinding);
		injectMembersBindings.add(_threadUtilsBinding);
	}

	/**
	 * Create a new injected instance of the type associated with this binding.
	 */
	@Override
	public MemoryManager get()
	{
		// The constructor injects through the application graph itself and reads _deviceUtils;
		// injectMembers then assigns the fields again.
		MemoryManager result = new MemoryManager(parameter1_signalFactoryBinding.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the members of this type.
	 */
	@Override
	public void injectMembers(MemoryManager object)
	{
		object._deviceUtils = _deviceUtilsBinding.get();
		object._threadUtils = _threadUtilsBinding.get();
	}

}
