/*
 * Builds and fills AuthenticationFragment instances for Dagger. The linker first calls attach,
 * which looks up a binding for each of the six dependencies by key. getDependencies then reports
 * those bindings so the graph can check them. Finally, get or injectMembers copies each binding's
 * current value into the fragment's package-visible fields. attach must run before get or
 * injectMembers, or the binding fields are still null.
 */
package com.adobe.symp15.auth;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link AuthenticationFragment}.
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements Provider<AuthenticationFragment>, MembersInjector<AuthenticationFragment>
{
	/**
	 * One binding per injected field of the fragment; each stays null until attach runs.
	 */
	private Binding<LibraryModel> _libraryModel;
	private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
	private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<ExternalIntentHandler> _externalIntentHandler;

	@SuppressWarnings("deprecation")
	public AuthenticationFragment$$InjectAdapter()
	{
		// false: the fragment is not a singleton, so each get call builds a new instance.
		super("com.adobe.symp15.auth.AuthenticationFragment", "members/com.adobe.symp15.auth.AuthenticationFragment", false, AuthenticationFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker)
	{
		// Each key is the dependency's fully qualified class name, and
		// AuthenticationFragment.class identifies the fragment as the one requiring it.
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", AuthenticationFragment.class);
		_authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.adobe.symp15.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
		_authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.adobe.symp15.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", AuthenticationFragment.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", AuthenticationFragment.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", AuthenticationFragment.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> mappedBindings, final Set<Binding<?>> injectMembersBindings)
	{
		// All six go into the members set rather than mappedBindings because they fill fields, not
		// constructor parameters.
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_authenticationHandlerFactory);
		injectMembersBindings.add(_authProgressDialogFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_externalIntentHandler);
	}

	@Override
	public AuthenticationFragment get()
	{
		final AuthenticationFragment authenticationFragment = new AuthenticationFragment();
		injectMembers(authenticationFragment);
		return authenticationFragment;
	}

	@Override
	public void injectMembers(final AuthenticationFragment object)
	{
		// The fragment's own onAttach calls inject on the application graph, which reaches this
		// method. A fragment created by the framework is therefore filled the same way as one
		// built by get.
		object._libraryModel = this._libraryModel.get();
		object._authenticationHandlerFactory = this._authenticationHandlerFactory.get();
		object._authProgressDialogFactory = this._authProgressDialogFactory.get();
		object._networkUtils = this._networkUtils.get();
		object._settingsService = this._settingsService.get();
		object._externalIntentHandler = this._externalIntentHandler.get();
	}

}
