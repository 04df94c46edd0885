package com.adobe.symp15.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentLifecycleDelegateFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 *     <li>Being a provider for {@code com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory}.</li>
 * </ul>
 * @see com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory
 * @see dagger.internal.Binding
 * @see javax.inject.Provider
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // The final true marks the binding as a singleton, matching the Singleton annotation on the
    // factory.
    super("com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory", "members/com.adobe.symp15.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    // The factory has no injected fields, so plain construction is enough.
    return new ContentLifecycleDelegateFactory();
  }

}
