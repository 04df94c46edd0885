/*
 * Dagger binding for ModelObjectCache: it creates the cache with its no-argument constructor, then
 * injects the application ObjectGraph, which the cache later uses to inject objects it stores.
 * Superclass members go through the ReferenceObjectCache members binding.
 */
package com.adobe.symp15.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraphBinding;
  private Binding<ReferenceObjectCache> supertypeBinding;

  public ModelObjectCache$$InjectAdapter() {
    // The true flag makes one shared cache for all DAOs.
    super("com.adobe.symp15.persistence.ModelObjectCache", "members/com.adobe.symp15.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Only the graph is a field dependency; construction needs nothing.
    applicationGraphBinding = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertypeBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraphBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // Without this graph, put on a PostConstruct object would fail on a null field.
    object.applicationGraph = applicationGraphBinding.get();
    supertypeBinding.injectMembers(object);
  }

}
