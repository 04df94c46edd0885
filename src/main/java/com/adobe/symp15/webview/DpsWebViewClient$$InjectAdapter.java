/*
 * Dagger binding that creates DpsWebViewClient and fills its NetworkUtils and NavigationController
 * fields. attach resolves both dependency bindings by key through the linker, and getDependencies
 * reports them as member dependencies. injectMembers copies each binding's instance into the
 * package-visible fields. attach must run before get or injectMembers, otherwise the binding
 * fields are still null.
 */
package com.adobe.symp15.webview;

import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
        implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<NavigationController> _navigationController;

    public DpsWebViewClient$$InjectAdapter() {
        // The false flag marks it as not a singleton, so each get builds a new client.
        super("com.adobe.symp15.webview.DpsWebViewClient", "members/com.adobe.symp15.webview.DpsWebViewClient", false,
                DpsWebViewClient.class);
    }

    @Override
    public void attach(final Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils",
                DpsWebViewClient.class);
        _navigationController = (Binding<NavigationController>) linker.requestBinding(
                "com.adobe.symp15.folioview.controller.NavigationController", DpsWebViewClient.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Both go in the members set because they are field-injected, while the constructor takes
        // no arguments.
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_navigationController);
    }

    @Override
    public DpsWebViewClient get() {
        DpsWebViewClient result = new DpsWebViewClient();
        // get first constructs the client and then assigns the two fields through injectMembers.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final DpsWebViewClient object) {
        // Direct field assignment works because the adapter shares the client's package and the
        // fields have package visibility.
        object._networkUtils = _networkUtils.get();
        object._navigationController = _navigationController.get();
    }
}
