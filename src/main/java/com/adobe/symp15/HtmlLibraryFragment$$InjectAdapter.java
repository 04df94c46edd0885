/*
 * Supplies HtmlLibraryFragment to a Dagger 1 object graph: it can build a new fragment or fill the
 * three @Inject fields of an existing one. The linker first calls attach to resolve one binding
 * per dependency type. getDependencies then reports them as members-injection dependencies for
 * graph checks. get and injectMembers read from those bindings, so attach must run before either
 * of them.
 */
package com.adobe.symp15;

import com.adobe.symp15.analytics.TrackerServiceUtils;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The two strings are the provide key and the members/ key for the fragment. The false marks
    // the binding as not a singleton, so each get call builds a new fragment.
    super("com.adobe.symp15.HtmlLibraryFragment", "members/com.adobe.symp15.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.symp15.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.adobe.symp15.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // Each dependency is fetched from its binding at injection time, so the scope of the resolved
    // binding decides whether fragments share one instance.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
