package com.adobe.symp15.content.overlays;

import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation that will be reflectively
 * found by Dagger in order to inject the value into a requesting object's
 * @Inject-annotated fields.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView>
        implements MembersInjector<ScrollableFrameOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<FolioViewUtils> _folioViewUtils;

    /** Constructs a new, unlinked adapter. */
    public ScrollableFrameOverlayView$$InjectAdapter() {
        // Null provider key, the members key and false mark it as members-only injection, not a
        // singleton; the view is built by its own constructor.
        super(null, "members/com.adobe.symp15.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
    }

    /** Acquires references to all of this injection's dependencies. */
    @Override public void attach(Linker linker) {
        // The string keys must match the fully qualified type names of the bound classes, or
        // linking fails.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.symp15.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.adobe.symp15.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
    }

    /** Registers this object's dependencies. */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_folioViewUtils);
    }

    /** Injects dependencies into the fields of {@code object}. */
    @Override public void injectMembers(ScrollableFrameOverlayView object) {
        // Runs inside the view's constructor via inject(this), before any field use.
        object._viewFactory = _viewFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
    }
}
