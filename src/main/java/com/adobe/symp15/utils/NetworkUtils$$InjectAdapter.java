/*
 * Builds NetworkUtils instances for Dagger's runtime graph. attach asks the linker for bindings of
 * SignalFactory, ConnectivityManager and Application, getDependencies reports those same three,
 * and get resolves each one and passes it to the NetworkUtils constructor. attach must run before
 * get, because the three binding fields stay null until the linker fills them.
 */
package com.adobe.symp15.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.adobe.symp15.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding for {@link com.adobe.symp15.utils.NetworkUtils}.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<com.adobe.symp15.utils.NetworkUtils> implements Provider<com.adobe.symp15.utils.NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The keys are fully qualified type names, and the true flag marks the binding as a singleton.
    super("com.adobe.symp15.utils.NetworkUtils", "members/com.adobe.symp15.utils.NetworkUtils", true, com.adobe.symp15.utils.NetworkUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // NetworkUtils.class is passed as the type that requires each requested binding.
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.symp15.signal.SignalFactory", com.adobe.symp15.utils.NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>)linker.requestBinding("android.net.ConnectivityManager", com.adobe.symp15.utils.NetworkUtils.class);
    app = (Binding<Application>)linker.requestBinding("android.app.Application", com.adobe.symp15.utils.NetworkUtils.class);
  }

  /**
   * Copy the list of the transitive injectable types directly required this binding
   * to the {@code bindings} set.
   */
  @Override
  public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public com.adobe.symp15.utils.NetworkUtils get() {
    // The argument order must match the NetworkUtils constructor: SignalFactory, then
    // ConnectivityManager, then Application.
    return new com.adobe.symp15.utils.NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
