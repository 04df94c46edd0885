/*
 * Dagger members-injection binding for OpenLinkActionTask. attach looks up one binding for each
 * injected field by the key of its type, getDependencies reports those bindings to the graph, and
 * injectMembers copies the resolved instances into the task's package-private fields. attach must
 * run before injectMembers, otherwise every binding field is still null. The task's constructor
 * injects itself through the application graph and immediately uses _fileUtils and
 * _folioViewModel, so those two must be filled in here before it reads them.
 */
package com.adobe.symp15.content.overlays.binding;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members-injection adapter for {@link OverlayActionTasks.OpenLinkActionTask}. Fields are
 * set through {@code injectMembers()} rather than the constructor.
 *
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask>
    implements MembersInjector<OverlayActionTasks.OpenLinkActionTask>
{
    private Binding<NavigationController> _navigationController;
    private Binding<TrackerService> _trackerService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FileUtils> _fileUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;

    public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter()
    {
        // No provide key is given because the graph only fills in members of this class and never
        // provides it; the false marks the binding as not a singleton.
        super(null, "members/com.adobe.symp15.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
            false, OverlayActionTasks.OpenLinkActionTask.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Keys are the fully qualified type names; the task class is passed as the requester so
        // that a missing binding can be reported against OpenLinkActionTask.
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.adobe.symp15.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.adobe.symp15.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.symp15.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.symp15.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All six are member-injection dependencies and none is a constructor dependency, so
        // getBindings is left untouched.
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(OverlayActionTasks.OpenLinkActionTask object)
    {
        // Each get() resolves the instance from its binding; whether it is shared or newly made
        // depends on how that type is bound in the graph.
        object._navigationController = _navigationController.get();
        object._trackerService = _trackerService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._fileUtils = _fileUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
    }
}
