/*
 * Supplies the dependency-injection binding for ContentFactory: the constructor registers its
 * provide and members keys, attach asks the linker for the seven collaborator bindings,
 * getDependencies reports them, and get builds an instance and fills its fields. attach must run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of dependencies and a {@code MembersInjector} of injectable members.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
		implements
			MembersInjector<ContentFactory>,
			Provider<ContentFactory> {
	private Binding<RendererFactory> _rendererFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<PdfManager> _pdfManager;
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ActivityLifecycleService> _activityLifecycleService;

	public ContentFactory$$InjectAdapter() {
		super("com.adobe.symp15.content.ContentFactory",
				"members/com.adobe.symp15.content.ContentFactory", true,
				ContentFactory.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		// Each key is the collaborator's fully qualified class name; the cast is unchecked because
		// requestBinding returns an untyped binding.
		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
				"com.adobe.symp15.content.RendererFactory",
				ContentFactory.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
				"com.adobe.symp15.folioview.controller.FolioViewUtils",
				ContentFactory.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
				"com.adobe.symp15.image.BitmapFactory",
				ContentFactory.class);
		_pdfManager = (Binding<PdfManager>) linker.requestBinding(
				"com.adobe.symp15.pdf.PdfManager",
				ContentFactory.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
				"com.adobe.symp15.folioview.model.FolioViewModel",
				ContentFactory.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"com.adobe.symp15.signal.SignalFactory",
				ContentFactory.class);
		_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
				"com.adobe.symp15.utils.ActivityLifecycleService",
				ContentFactory.class);
	}

	/**
	 * Used internally to get dependencies at injection time, after they have
	 * been resolved.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectableBindings,
			Set<Binding<?>> dependencies) {
		// All seven bindings are reported as plain dependencies and none as injectable bindings,
		// so the graph can resolve each one before this binding is used.
		dependencies.add(_rendererFactory);
		dependencies.add(_folioViewUtils);
		dependencies.add(_bitmapFactory);
		dependencies.add(_pdfManager);
		dependencies.add(_folioViewModel);
		dependencies.add(_signalFactory);
		dependencies.add(_activityLifecycleService);
	}

	/**
	 * Returns a fully-injected instance of this Provider's type.
	 */
	@Override
	public ContentFactory get() {
		// Uses the no-argument constructor and then assigns the fields, so the collaborators are
		// not yet available while the ContentFactory constructor runs.
		ContentFactory result = new ContentFactory();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects dependencies into the fields and methods of {@code instance}.
	 * Ignores the presence or absence of an injectable constructor.
	 */
	@Override
	public void injectMembers(ContentFactory instance) {
		// The assignments compile only because ContentFactory's fields are package-private and
		// this adapter sits in the same package; each field gets whatever the matching binding's
		// get returns at injection time.
		instance._rendererFactory = _rendererFactory.get();
		instance._folioViewUtils = _folioViewUtils.get();
		instance._bitmapFactory = _bitmapFactory.get();
		instance._pdfManager = _pdfManager.get();
		instance._folioViewModel = _folioViewModel.get();
		instance._signalFactory = _signalFactory.get();
		instance._activityLifecycleService = _activityLifecycleService.get();
	}

}
