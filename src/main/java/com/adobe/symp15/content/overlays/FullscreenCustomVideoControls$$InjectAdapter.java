package com.adobe.symp15.content.overlays;

import com.adobe.symp15.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FullscreenCustomVideoControls>} implementation which satisfies the ceremonial
 * requirements of Dagger.
 */
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
  private Binding<DeviceUtils> _deviceUtils;
  /**
   * The superclass's members binding, used so fields inherited from CustomVideoControls are
   * injected as well.
   */
  private Binding<CustomVideoControls> _customVideoControls;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/com.adobe.symp15.content.overlays.FullscreenCustomVideoControls", NOT_SINGLETON, FullscreenCustomVideoControls.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", FullscreenCustomVideoControls.class);
    // Requested by the "members/" key with the library flag set. The supertype binding is only
    // used for member injection and may be unused elsewhere.
    _customVideoControls = (Binding<CustomVideoControls>)linker.requestBinding("members/com.adobe.symp15.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, false, true);
  }

  /**
   * Used internally gather all dependencies of the given binding/provider.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_customVideoControls);
  }

  /**
   * Inject {@code instance}'s fields using the linked bindings. 
   * @param instance instance to have its fields injected.
   */
  @Override
  public void injectMembers(FullscreenCustomVideoControls instance) {
    instance._deviceUtils = _deviceUtils.get();
    // Chains to the parent injector after this class's own field is set, so the instance ends up
    // with both its own and its inherited @Inject fields.
    _customVideoControls.injectMembers(instance);
  }
}
