/*
 * Dagger binding that both constructs and injects FolioOpenController. get creates an instance
 * with the no-argument constructor and then fills its SettingsService field through injectMembers.
 * attach must run first, since the settings binding is only resolved there.
 */
package com.adobe.symp15.library;

import com.adobe.symp15.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Binding for FolioOpenController.
 *
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements Provider<FolioOpenController>, MembersInjector<FolioOpenController>
{
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter()
  {
    // The provide key lets the graph hand out instances, and true marks the binding as a
    // singleton.
    super("com.adobe.symp15.library.FolioOpenController", "members/com.adobe.symp15.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Only member injection has a dependency; the constructor takes none, so getBindings stays
    // empty.
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get()
  {
    // The field is filled after construction, so it is still null inside the constructor.
    FolioOpenController library = new FolioOpenController();
    injectMembers(library);
    return library;
  }

  @Override
  public void injectMembers(FolioOpenController object)
  {
    object._settingsService = _settingsService.get();
  }
}
