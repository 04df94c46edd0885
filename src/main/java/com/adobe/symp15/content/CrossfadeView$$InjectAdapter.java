/*
 * Performs member injection for CrossfadeView. attach resolves the ThreadUtils binding through the
 * Linker, getDependencies reports it as a members-injection dependency, and injectMembers copies
 * its instance into the view's _threadUtils field, so attach must run before injectMembers.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CrossfadeView>} implementation which injects the dependencies follows JSR 330
 * injection rules.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
implements MembersInjector<CrossfadeView> {
    private Binding<ThreadUtils> _threadUtils;

    public CrossfadeView$$InjectAdapter() {
        // No provider key is given, so this binding only fills fields of an existing CrossfadeView
        // and never constructs one.
        super(null, "members/com.adobe.symp15.content.CrossfadeView", false, CrossfadeView.class);
    }

    @Override
    public void attach(final Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker
        .requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", CrossfadeView.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(final CrossfadeView object) {
        object._threadUtils = _threadUtils.get();
    }
}
