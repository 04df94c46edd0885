/*
 * Dagger member injector for DpsWebViewGestureListener. The null provide key means the graph can
 * only fill fields, not create instances. attach looks up TrackerService and the superclass's
 * members binding. injectMembers sets _trackerService and then lets the superclass binding inject
 * its own fields into the same object.
 */
package com.adobe.symp15.webview;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
    private Binding<TrackerService> _trackerService;
    private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

    public DpsWebViewGestureListener$$InjectAdapter() {
        // The false flag marks it as not a singleton; only the members key is given.
        super(null, "members/com.adobe.symp15.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
    }

    @Override
    public void attach(final Linker linker) {
        _trackerService = (Binding<TrackerService>) linker.requestBinding(
            "com.adobe.symp15.analytics.TrackerService",
             DpsWebViewGestureListener.class);
        supertype = (Binding<OnGestureListener.SimpleOnGestureListener>)
            linker.requestBinding(
                "members/com.adobe.symp15.folioview.gesture.OnGestureListener$SimpleOnGestureListener", 
                DpsWebViewGestureListener.class, false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> set, final Set<Binding<?>> set1) {
        set1.add(_trackerService);
        // The superclass binding is listed as a dependency so it is linked before injectMembers
        // delegates to it.
        set1.add(supertype);
    }

    @Override
    public void injectMembers(final DpsWebViewGestureListener object) {
        object._trackerService = _trackerService.get();
        // This class's field is assigned first, and then the superclass binding fills the fields
        // declared above it.
        supertype.injectMembers(object);
    }
}
