/*
 * Binding for BackgroundAudioService that creates instances and fills its injected fields; attach
 * must run before get or injectMembers so that both dependency bindings are resolved.
 */
package com.adobe.symp15.content.overlays;

import com.adobe.symp15.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;

  public BackgroundAudioService$$InjectAdapter() {
    // NOT_SINGLETON means every get() call builds a new service instance.
    super("com.adobe.symp15.content.overlays.BackgroundAudioService", "members/com.adobe.symp15.content.overlays.BackgroundAudioService", NOT_SINGLETON, BackgroundAudioService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Dependencies are looked up by the fully qualified class name used as the binding key.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.symp15.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.adobe.symp15.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are added only as member-injection dependencies, because the service has a
    // no-argument constructor.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    // Writes directly to the package-private @Inject fields of the service.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
