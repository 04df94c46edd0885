/*
 * Dagger binding that builds FolioPreviewProvider through its injecting constructor. The object
 * graph first calls attach to look up the three dependency bindings by key, then getDependencies
 * to learn them, and only then get, which pulls one instance from each binding.
 */
package com.adobe.symp15.library.preview;

import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding of {@link FolioPreviewProvider}'s dependencies.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The first key is the provider's class name; the second, prefixed with members/, is the key
    // for injecting its members.
    super("com.adobe.symp15.library.preview.FolioPreviewProvider", "members/com.adobe.symp15.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  /**
   * Used internally by ObjectGraphs to link this Binding.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each lookup is keyed by the dependency's fully qualified class name and names
    // FolioPreviewProvider as the requester; get relies on these fields being set here first.
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.adobe.symp15.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  /**
   * Used internally by ObjectGraphs to retrieve the dependencies of this Binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@link Provider#get()}.
   */
  @Override public FolioPreviewProvider get() {
    // Argument order must match the constructor: dependency factory, signal factory, executor.
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
