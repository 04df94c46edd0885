/*
 * Dagger binding that lets the object graph build a FullscreenVideoActivity and fill its injected
 * fields. attach looks up the bindings for the view model, the device utilities and the
 * DpsActivity members binding by key. getDependencies reports those three bindings to the graph.
 * injectMembers sets the two fields and then hands the object to the superclass binding. attach
 * must run before get or injectMembers, because the three binding fields stay null until it does.
 */
package com.adobe.symp15.content.overlays;

import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of FullscreenVideoActivity
 */

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity>
{
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The binding is registered under both the plain type key and the "members/" key. Passing
    // false for singleton means each get() call builds a new activity.
    super("com.adobe.symp15.content.overlays.FullscreenVideoActivity", "members/com.adobe.symp15.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.adobe.symp15.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", FullscreenVideoActivity.class);
    // This uses the "members/" key, so it resolves a binding that injects DpsActivity's own
    // fields. The trailing flags let that superclass binding exist even if it has nothing to
    // inject.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.adobe.symp15.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionPoints, Set<Binding<?>> dependencies) {
    dependencies.add(_folioViewModel);
    dependencies.add(_deviceUtils);
    dependencies.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass members are injected after this class's own two fields.
    supertype.injectMembers(object);
  }

}
