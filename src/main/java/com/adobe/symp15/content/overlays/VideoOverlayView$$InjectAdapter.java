package com.adobe.symp15.content.overlays;

import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Used internally by Dagger to inject members on classes annotated with {@code @Inject}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // Members-only binding. The key is prefixed "members/" and there is no provider key, because
    // the view is built with `new` and then injected.
    super(null, "members/com.adobe.symp15.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
  }

  /**
   * Used internally by Dagger to fetch dependencies and link this with other bindings.
   * @param linker used to request the bindings of the injected members.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The keys are fully qualified class names with no qualifier. They must match the provider
    // keys in the module graph, or linking fails.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.adobe.symp15.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.symp15.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  /**
   * Used internally by Dagger.
   * @param getBindings bindings needed by get()
   * @param injectMembersBindings bindings needed by injectMembers()
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are declared. get() needs none because this adapter never constructs
    // the view.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Used by Dagger to actually satisfy our dependencies.
   * @param object the VideoOverlayView being injected.
   */
  @Override
  public void injectMembers(VideoOverlayView object) {
    // Each get() is called per injection, so scoping comes from the bound providers, not from this
    // adapter.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
