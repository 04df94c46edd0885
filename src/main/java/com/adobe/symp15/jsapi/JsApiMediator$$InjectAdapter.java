/*
 * Lets the dependency graph fill the injected ThreadUtils field of an existing JsApiMediator:
 * attach looks up its binding, getDependencies lists it for members injection, and injectMembers
 * copies its value in.
 */
package com.adobe.symp15.jsapi;

import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter for JsApiMediator.
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
    private Binding<ThreadUtils> _threadUtils;

    public JsApiMediator$$InjectAdapter() {
        // The null provide key means this binding can't construct a JsApiMediator, only inject
        // into one built elsewhere; false marks it as not a singleton.
        super(null, "members/com.adobe.symp15.jsapi.JsApiMediator", false, JsApiMediator.class);
    }

    @Override
    public void attach(Linker linker) {
        // Request a binding for each injected member.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", JsApiMediator.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Add each injected element into the members-injection set.
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(JsApiMediator object) {
        object._threadUtils = _threadUtils.get();
    }
}
