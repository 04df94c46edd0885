/*
 * Dagger binding that fills OverlayTracker's two injected fields. attach must run first: it asks
 * the linker for the FolioViewUtils and TrackerService bindings by their class-name keys.
 * getDependencies then reports both as members-injection dependencies, and injectMembers copies
 * each binding's current value into the tracker.
 */
package com.adobe.symp15.analytics.overlays;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Binding for {@link OverlayTracker}. */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
        implements MembersInjector<OverlayTracker> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public OverlayTracker$$InjectAdapter() {
        // With a null provide key and only a members key, the graph can inject fields into an
        // existing OverlayTracker but never constructs one.
        super(null, "members/com.adobe.symp15.analytics.overlays.OverlayTracker", false,
                OverlayTracker.class);
    }

    @Override
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>)linker
                .requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", OverlayTracker.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding(
                "com.adobe.symp15.analytics.TrackerService",
                OverlayTracker.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public void injectMembers(OverlayTracker object) {
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
