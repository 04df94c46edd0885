package com.adobe.symp15.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class for managing the data access for the application. Uses a configured ORMLite Model setup to automatically create a relational database
 */
@Singleton
public class PersistenceManager {
    @Inject
    public PersistenceManager() {

    }

    /**
     * Get a Dao for the specific class given the classType on the key, and solely for the entity class
     *
     * @param clazz Class of the entity within the specific dao
     * @param keyClazz Class on the primary key column for uniquely identifying this entity
     * @param <T> Type of the Entity class for the DAO
     * @param <K> Type of the primary key column
     * @return A Dao providing access to the database for the matching Entity T
     */
    public <T, K> Dao<T, K> createDao(final Class<T> clazz, final Class<K> keyClazz) throws SQLException {
        final ConnectionSource source = _helper.getConnectionSource();

        // The table is created on demand before the DAO is built; an existing table is left
        // unchanged.
        TableUtils.createTableIfNotExists(source, clazz);

        // Every DAO gets the same ModelObjectCache, so one id maps to one cached instance per
        // class across all DAOs.
        final Dao<T, K> dao = DaoManager.createDao(source, clazz);

        // Override the default object cache provided by ORMLite with our own custom ModelObjectCache
        // Provides dependency injection to the Cached objects when not already within the Cache
        dao.setObjectCache(_modelObjectCache);

        return dao;
    }

    /**
     * Shorthand for entities whose primary key is a String.
     */
    public <K> Dao<K, String> createDao(final Class<K> clazz) throws SQLException {
        return createDao(clazz, String.class);
    }

    // Injected by Dagger
    @Inject ApplicationOpenHelper _helper;

    // Injected by Dagger
    @Inject ModelObjectCache _modelObjectCache;
}
