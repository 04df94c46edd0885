/*
 * Lets the Dagger object graph build and fill a RenditionUtils. attach asks the linker for
 * bindings of its three field dependencies, and getDependencies reports them for graph checks. get
 * then constructs an instance and fills it through injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of injectable members.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
    implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  /**
   * Binding handles resolved in attach; calling get on one supplies the value for the matching
   * RenditionUtils field.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the @Singleton annotation on
    // RenditionUtils.
    super("com.adobe.symp15.utils.RenditionUtils", "members/com.adobe.symp15.utils.RenditionUtils", true, RenditionUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Bindings are keyed by fully qualified class name, and RenditionUtils.class is passed as the
    // class requiring them.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.symp15.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.adobe.symp15.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings and none into getBindings, since they are field
    // injections, not constructor parameters.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override public RenditionUtils get() {
    // The no-arg constructor leaves the fields null until injectMembers assigns them.
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
