package com.adobe.symp15.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to replace the default {@link ObjectCache} within an OrmLite {@link Dao} to provide
 * object equivalence checking by reference instead of by the primary key field in-line.
 *
 * This class uses a weak reference cache internally to provide object equivalence
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // true makes the superclass hold weak references, so a cached object can be collected once
        // nothing else refers to it.
        super(true);
    }

    /**
     * This method is overridden to provide object-level reference equivalence checking instead of primary key equivalence checking
     *
     * If the object is referentially different from the cached one, it is stored, and if it is a {@link PostConstruct}
     * that asks for it, injected by the ObjectGraph and post constructed.
     *
     * @param clazz The class type
     * @param idObject The id of the object passed into the cache
     * @param object The specific object for equivalency checking
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> void put(Class<T> clazz, ID idObject, T object) {
        // Only reference identity is compared: an equal but distinct object for the same id
        // replaces the cached one and is injected again.
        T foundCachedObject = get(clazz, idObject);

        // Store the object in the Super's cache only if it is not the same reference already cached.
        // Inject and post construct this object if it requests it.
        if (foundCachedObject != object) {
            super.put(clazz, idObject, object);

            if (object instanceof PostConstruct && ((PostConstruct)object).shouldPostConstruct()) {
                // Injection comes before postConstruct so postConstruct can use injected fields;
                // applicationGraph must already be set when the first such object arrives.
                applicationGraph.inject(object);
                ((PostConstruct)object).postConstruct();
            }
        }
    }

    /**
     * Unlike the {@link ModelObjectCache#put(Class, Object, Object)} method,
     * this does not inject dependencies or call into any {@link PostConstruct}
     * methods.
     * 
     * This handles creating a method to directly add objects to the
     * ModelObjectCache.
     * 
     * @param clazz The class type
     * @param idObject The id of the object passed into the cache
     * @param object The specific object for equivalency checking
     */
    public <T, ID> void silentPut(Class<T> clazz, ID idObject, T object) {
        // Also skips the identity check, so the cached entry is always replaced.
        super.put(clazz, idObject, object);
    }
}
