package com.adobe.symp15.content.overlays;

import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CustomVideoView>} implementation which satisfies the ceremonial
 * requirements of Dagger.
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
  /**
   * Bindings are resolved in attach() and read in injectMembers(). The target fields must
   * therefore be non-private.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    // A members-only binding (null provide key, "members/" key) that is never cached as a
    // singleton.
    super(null, "members/com.adobe.symp15.content.overlays.CustomVideoView", NOT_SINGLETON, CustomVideoView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.symp15.signal.SignalFactory", CustomVideoView.class);
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.adobe.symp15.utils.MediaUtils", CustomVideoView.class);
  }

  /**
   * Used internally gather all dependencies of the given binding/provider.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Inject {@code instance}'s fields using the linked bindings. 
   * @param instance instance to have its fields injected.
   */
  @Override
  public void injectMembers(CustomVideoView instance) {
    // Called from the CustomVideoView constructor. Both values must be set before that constructor
    // uses them.
    instance._signalFactory = _signalFactory.get();
    instance._mediaUtils = _mediaUtils.get();
  }
}
