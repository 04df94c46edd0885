/*
 * Supplies FolioDescriptorUtils instances to the dependency graph. attach resolves the
 * LibraryModel binding through the linker, and get constructs the object and then sets its
 * _libraryModel field. attach must run before get or injectMembers, or the stored binding is still
 * null.
 */
package com.adobe.symp15.utils;

import com.adobe.symp15.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code FolioDescriptorUtils} and its injectable members.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {

  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("com.adobe.symp15.utils.FolioDescriptorUtils", "members/com.adobe.symp15.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.adobe.symp15.library.model.LibraryModel", FolioDescriptorUtils.class);
  }
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // The model goes into the injectMembers set rather than get, because it is assigned to a field
    // after construction and not passed to the constructor.
    injectMembers.add(_libraryModel);
  }
  @Override public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }
}
