/*
 * Dagger member injector for DpsWebViewJavascriptInterface. The null provide key means the graph
 * fills fields but never creates the object, whose constructor needs a handler and an overlay id.
 * attach resolves NavigationController, ExternalIntentHandler and ThreadUtils by key.
 * getDependencies reports all three as member dependencies, and injectMembers assigns each
 * binding's instance to the matching package-visible field.
 */
package com.adobe.symp15.webview;

import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<NavigationController> _navigationController;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // The false flag marks it as not a singleton.
        super(null, "members/com.adobe.symp15.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(final Linker linker) {
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.adobe.symp15.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> set, final Set<Binding<?>> set1) {
        // All three go in the second set because they are field dependencies.
        set1.add(_navigationController);
        set1.add(_externalIntentHandler);
        set1.add(_threadUtils);
    }

    @Override
    public void injectMembers(final DpsWebViewJavascriptInterface object) {
        // attach must have run first, otherwise these bindings are null.
        object._navigationController = _navigationController.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
