package com.adobe.symp15.library;

import com.adobe.symp15.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Class responsible for injecting a PreviewCachingStrategyFactory object depending on requests.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter
    extends Binding<PreviewCachingStrategyFactory>
    implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory>
{
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter()
  {

    // Registered as a singleton under its class key, so all strategies come from one factory.
    super("com.adobe.symp15.library.PreviewCachingStrategyFactory",
        "members/com.adobe.symp15.library.PreviewCachingStrategyFactory", true,
        PreviewCachingStrategyFactory.class);
  }

  /**
   * Find and link the bindings of {@link FolioPreviewProvider}.
   */
  @Override
  public void attach(Linker linker)
  {

    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding(
        "com.adobe.symp15.library.preview.FolioPreviewProvider",
        PreviewCachingStrategyFactory.class);
  }

  /**
   * Tells Dagger which bindings this adapter depends on.
   *
   * @param getBindings Bindings needed by {@link #get}.
   * @param injectMembersBindings Bindings needed by {@link #injectMembers}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectMembersBindings)
  {

    injectMembersBindings.add(_folioPreviewProvider);
  }

  /**
   * The actual instantiation of the object we are binding.
   *
   * @return Returns a fully populated instance of {@link PreviewCachingStrategyFactory}.
   */
  @Override
  public PreviewCachingStrategyFactory get()
  {

    final PreviewCachingStrategyFactory cache = new PreviewCachingStrategyFactory();

    // Construction and injection are separate steps, so the instance has a null provider until
    // injectMembers runs.
    injectMembers(cache);
    return cache;
  }

  /**
   * Get the {@link FolioPreviewProvider} and inject it in the {@link PreviewCachingStrategyFactory}
   * instance.
   *
   * @param object Instance of {@link PreviewCachingStrategyFactory}
   *               getting the {@link FolioPreviewProvider} injected.
   */
  @Override
  public void injectMembers(PreviewCachingStrategyFactory object)
  {

    object._folioPreviewProvider = this._folioPreviewProvider.get();
  }
}
