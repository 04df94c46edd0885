/*
 * Wires OverlayFactory into a Dagger object graph by field injection. attach asks the Linker for
 * one binding per injected dependency, keyed by its fully qualified type name. getDependencies
 * reports all of them as members-injection dependencies. get builds an OverlayFactory with its
 * no-argument constructor and fills its fields through injectMembers. attach must run before get
 * or injectMembers, because the binding fields stay null until then.
 */
package com.adobe.symp15.content.overlays;

import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.BitmapUtils;
import com.adobe.symp15.utils.MediaUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * Each field holds the linked binding for the OverlayFactory field of the same name; all
   * thirteen are null until attach has run.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // The provide key and the members key both name OverlayFactory; the true flag marks the
    // binding as a singleton, matching the @Singleton annotation on the class.
    super("com.adobe.symp15.content.overlays.OverlayFactory", "members/com.adobe.symp15.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally link bindings/provides methods.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request passes OverlayFactory.class as the requester and casts the raw binding to its
    // typed form; a key with no binding in the graph surfaces through the Linker, not here.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.adobe.symp15.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.adobe.symp15.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>)linker.requestBinding("com.adobe.symp15.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.symp15.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.adobe.symp15.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>)linker.requestBinding("com.adobe.symp15.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.adobe.symp15.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.adobe.symp15.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.adobe.symp15.utils.MediaUtils", OverlayFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All thirteen bindings go into injectMembersBindings and none into getBindings.
    // OverlayFactory takes its dependencies through fields, not constructor parameters.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public OverlayFactory get() {
    // This method does not cache the instance. Each call builds a new object and injects it, so
    // any singleton behaviour comes from the flag passed to the superclass.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayFactory object) {
    // Each dependency is resolved through its binding's get at injection time. The assignments
    // write OverlayFactory's fields directly, so those fields must stay visible to this class in
    // the same package.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
