/*
 * Dagger binding that supplies SdcardBrowserActivity instances and fills their injected fields.
 * attach must run first to resolve the TrackerService, FolioOpenController and DpsActivity members
 * bindings; until then all three fields are null. Each get() call builds a new activity and
 * injects it. injectMembers sets this class's two fields, then hands the object to the DpsActivity
 * binding for the inherited members.
 */
package com.adobe.symp15.placeholder;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.library.FolioOpenController;
import com.adobe.symp15.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter class for {@link SdcardBrowserActivity} (and subclasses) members.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity>
        implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {

    private Binding<TrackerService> _trackerService;
    private Binding<FolioOpenController> _folioOpenController;
    private Binding<DpsActivity> supertype;

    public SdcardBrowserActivity$$InjectAdapter() {
        super("com.adobe.symp15.placeholder.SdcardBrowserActivity", "members/com.adobe.symp15.placeholder.SdcardBrowserActivity",
                false, SdcardBrowserActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.adobe.symp15.analytics.TrackerService", SdcardBrowserActivity.class);
        _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.adobe.symp15.library.FolioOpenController", SdcardBrowserActivity.class);
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.symp15.utils.DpsActivity",
                SdcardBrowserActivity.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are reported only as members-injection dependencies, since the activity is
        // built with its no-argument constructor and needs nothing passed in.
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_folioOpenController);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SdcardBrowserActivity get() {
        SdcardBrowserActivity result = new SdcardBrowserActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SdcardBrowserActivity object) {
        // Direct field writes work because both fields in the activity are package-private.
        object._trackerService = _trackerService.get();
        object._folioOpenController = _folioOpenController.get();
        supertype.injectMembers(object);
    }

}
