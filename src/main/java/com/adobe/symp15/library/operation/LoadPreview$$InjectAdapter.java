/*
 * Fills the injected fields of a LoadPreview from Dagger bindings. attach looks up a binding for
 * each of ImageLoader, DistributionService, LibraryModel and FolioViewUtils, plus Operation's
 * members binding. getDependencies reports those bindings to the graph, and injectMembers copies
 * each bound instance into the package-private fields of LoadPreview. It then hands the object to
 * the Operation members binding so the inherited fields are set too. attach must run before
 * injectMembers, because every binding field is null until then.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for performing injections into 
 * {@link com.adobe.symp15.library.operation.LoadPreview LoadPreview} objects
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview>
{
    private Binding<ImageLoader> _imageloader;
    private Binding<DistributionService> _distributionService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioViewUtils> _folioViewUtils;

    private Binding<Operation> supertype;

    @SuppressWarnings("unchecked")
    public LoadPreview$$InjectAdapter()
    {
        // The provider key is null, so this binding only injects members and never builds a
        // LoadPreview; that constructor needs a folio, an orientation and sizes that the graph
        // cannot supply.
        super(null, "members/com.adobe.symp15.library.operation.LoadPreview", NOT_SINGLETON, LoadPreview.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _imageloader      = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader"           , LoadPreview.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.adobe.symp15.distribution.DistributionService",LoadPreview.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel",LoadPreview.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils",LoadPreview.class);
        // The "members/" key for Operation yields the binding that fills Operation's own injected
        // fields, which injectMembers uses last.
        supertype           = (Binding<Operation>           ) linker.requestBinding("members/com.adobe.symp15.library.operation.Operation"                   , LoadPreview.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All five go into injectMembersBindings and none into getBindings, because no constructor
        // arguments are ever supplied from the graph.
        injectMembersBindings.add(_imageloader);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(LoadPreview object)
    {
        // This replaces the ImageLoader.getInstance() value that the LoadPreview constructor
        // stored with the bound instance.
        object._imageloader = _imageloader.get();
        object._distributionService = _distributionService.get();
        object._libraryModel = _libraryModel.get();
        object._folioViewUtils = _folioViewUtils.get();
        // This sets _operationManager, _signalFactory and _executor; Operation.postConstruct uses
        // the first two, so injection has to finish before postConstruct runs.
        supertype.injectMembers(object);
    }

}
