package com.adobe.dps.sdk;

import com.adobe.symp15.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ViewerSdkService>} which implements constructor injection for
 * {@link com.adobe.dps.sdk.ViewerSdkService}. This class uses JIT bindings
 * and is likely incompatible with Proguard.
 */
public final class ViewerSdkService$$InjectAdapter extends Binding<ViewerSdkService>
  implements MembersInjector<ViewerSdkService>, Provider<ViewerSdkService> {
  private Binding<NetworkUtils> _networkUtils;

  public ViewerSdkService$$InjectAdapter() {
    // The arguments are the provide key, the members key and a non-singleton flag, so every get()
    // builds a new service.
    super("com.adobe.dps.sdk.ViewerSdkService", "members/com.adobe.dps.sdk.ViewerSdkService", false, ViewerSdkService.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method acquires linked bindings to each of the injected
   * fields. The linker will supply these bindings prior to invoking
   * {@link #get()}.
   */
  @Override public void attach(Linker linker) {
    // The key must be NetworkUtils' fully qualified class name, or linking finds no binding.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", ViewerSdkService.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method provides access to each of the dependencies that this binding
   * manages.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // NetworkUtils is a field dependency, not a constructor parameter, so it goes into the members
    // set.
    injectMembersBindings.add(_networkUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects members fields with the class's constructor and returns
   * the new instance.
   */
  @Override public ViewerSdkService get() {
    // The ViewerSdkService constructor already injects itself from the application graph, so
    // _networkUtils is assigned twice here. The value from this binding wins.
    ViewerSdkService result = new ViewerSdkService();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects dependencies into the fields and methods on {@code instance}.
   */
  @Override public void injectMembers(ViewerSdkService object) {
    // attach() must have run first, or _networkUtils is still null.
    object._networkUtils = _networkUtils.get();
  }
}
