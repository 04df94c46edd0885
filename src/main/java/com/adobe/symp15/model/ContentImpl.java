/*
 * Abstract base for stored content that tracks its running operations, at most one state-changing
 * operation, installed and server versions, and a storage location. A read-write lock guards the
 * fields. Setters that take a ModificationKey compare it by identity with the current key, which
 * registerOperation hands to a state-changing operation and operationComplete replaces. Mutations
 * snapshot the derived canDownload, canArchive and canUpdate flags, change state under the write
 * lock, then dispatch PropertyChange lists on _changedSignal once the lock is released. Writes go
 * through the subclass DAO and are gated by the _persisted and _unpersisted flags. Members must be
 * injected and postConstruct called before any mutation, since dispatching needs the signal that
 * postConstruct creates.
 */
package com.adobe.symp15.model;

import android.content.Context;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.persistence.PostConstruct;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.adobe.symp15.signal.collection.SignalingMap;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.ModificationKey;
import com.adobe.symp15.utils.StorageLocation;
import com.adobe.symp15.utils.StorageUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
    /**
     * Sentinel passed to the public constructor to choose the path for brand-new content, as
     * opposed to the package-private no-arg constructor used when loading.
     */
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();
    protected static class NewInstanceKey{};

    /**
     * Set by ContentImpl$$InjectAdapter, so these fields are null until injection has run.
     */
    @Inject PersistenceManager _persistenceManager;
    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @Inject StorageUtils _storageUtils;

    /**
     * Compared by identity in validateKey. It is not a database column, so a loaded instance
     * starts with a fresh key that no operation holds yet.
     */
    protected ModificationKey modificationKey = new ModificationKey();

    /**
     * Reentrant, so a thread holding the write lock can also take the read lock. This lets getters
     * such as canDownload run from inside registerOperation and the setters, but a thread that
     * holds only the read lock must never try to take the write lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock  = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();


    /**
     * Operations keyed by their id, including the state-changing one once it is registered or
     * reloaded.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means there is no known server version. markForDeletion resets it to -1, and canUpdate
     * then reports false.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * -1 means never installed: canDownload requires -1 and canUpdate requires a value above -1.
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    /**
     * Only read and written through shouldPersist and setShouldPersist here, and persist does not
     * consult it.
     */
    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;

    /**
     * Tracks whether the foreign operation has been reloaded. With foreign = true, ORMLite fills
     * the field with an object that holds only its id, so _getCurrentStateChangingOperation
     * replaces it once on first access.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * ORMLite stores this File as a serialized blob.
     */
    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    /**
     * Primary key. New instances get a random UUID here, and loaded instances get the value from
     * the row.
     */
    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;

    /**
     * _persisted true means there are no unsaved changes, and each mutation sets it false. Once
     * _unpersisted is true, persist never writes again.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Guards postConstruct against a second run, as checked by shouldPostConstruct.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Used when loading from the database. The state already matches the row, so it starts as
     * persisted, and the stored operation reference is reloaded lazily.
     */
    ContentImpl() {
        // Setting persisted to true stops us from re-persisting
        _persisted.set(true);
    }

    /**
     * The id is assigned before any column values could be loaded. The operation is marked as
     * already loaded because none exists yet, and the instance is marked unsaved so the first
     * persist writes the row.
     */
    public ContentImpl(final NewInstanceKey newInstanceKey) {
        // This prevents us from re-assigning the value from the db
        _localStorageId = UUID.randomUUID().toString();
        // Stops us from reloading since there is no need to
        _haveLoadedCurrentStateChangingOperation.set(true);
        // Make sure we persist
        _persisted.set(false);
    }

    /**
     * Needs _signalFactory to be injected first. Until this runs, _changedSignal is null and any
     * mutation that dispatches would fail.
     */
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Puts this instance into the DAO's cache under its storage id without signaling. It requires
     * that cache to be a ModelObjectCache, and a failure to reach the DAO is only logged.
     */
    protected void addToCache(Class<T> clazz) {
        try {
            ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(clazz, _localStorageId, this.getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    /**
     * Returns the live signaling map, not a copy; the read lock covers only reading the reference.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    /**
     * Synchronizing on the flag lets only one thread reload the operation. getAndSet marks it
     * loaded before the query, so a failed load is logged and not retried, and the id-only
     * reference stays in place. If no stored operation matches the id, the field becomes null.
     * Otherwise the operation is re-owned and added to _currentOperations.
     */
    protected Operation<?> _getCurrentStateChangingOperation() {
        synchronized(_haveLoadedCurrentStateChangingOperation) {
            if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
                if (_currentStateChangingOperation != null) {
                    try {
                        _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
                        if (_currentStateChangingOperation != null) {
                            _currentStateChangingOperation.setOwner(this);
                            _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Adds an operation under the write lock. For a state-changing one it also makes it the
     * current state-changing operation, gives it the modification key and schedules a save. It
     * rejects a second state-changing operation: with current id "a" and new id "b" it throws,
     * while the same instance or the same id is accepted. When the current operation has a null
     * id, it is replaced without complaint. If it throws, the finally block still unlocks, and
     * nothing is dispatched because changes is null.
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();
        try {
            oldValues = getCalculatedPropertyValues();
            if (operation.isStateChanging()) {

                Operation<?> currentOperation = _getCurrentStateChangingOperation();

                if (currentOperation != null &&
                        !currentOperation.equals(operation) &&
                        currentOperation.getId() != null &&
                        !currentOperation.getId().equals(operation.getId())) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }

                // Re-registering the operation that is already current produces no change event
                // and no save, but it still receives the key and is put back in the map.
                if (_getCurrentStateChangingOperation() != operation) {
                    _currentStateChangingOperation = operation;
                    _persisted.set(false);

                    changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _getCurrentStateChangingOperation());
                }

                operation.provideKey(modificationKey);

                // Saved on the executor rather than inline. persist needs the read lock, which
                // another thread can only take after this write lock is released.
                if (changes != null) backgroundPersist();
            }
            _currentOperations.put(operation.getId(), operation);
        } finally {
            // Listeners run after the write lock is released. The calculated flags are recomputed
            // here, after the unlock, and compared with the snapshot taken before the change.
            _writeLock.unlock();
            if (changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Wraps persist in a FutureTask on the injected executor. SQL failures are logged, and the
     * caller never sees them.
     */
    private void backgroundPersist() {
        FutureTask<Void> backgroundPersist = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        }, null);
        _executor.execute(backgroundPersist);
    }

    /**
     * Removes the operation from the map. If it was the state-changing one, the method clears it
     * and replaces the modification key, which revokes modify rights from the finished operation.
     * The change is dispatched after unlocking. The synchronous persist then runs on every call,
     * but it writes nothing when no field was changed since the last save.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();
        try {
            oldValues = getCalculatedPropertyValues();
            _currentOperations.remove(operation.getId());
            if (_getCurrentStateChangingOperation() == operation) {
                _currentStateChangingOperation = null;
                _persisted.set(false);
                modificationKey = new ModificationKey();
                changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            }
        } finally {
            _writeLock.unlock();
            if (changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }


    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Resets the server version to -1, which turns canUpdate off. A change is always dispatched,
     * even when the value was already -1, in which case the old and new values are equal.
     */
    public void markForDeletion(final ModificationKey modificationKey) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        int oldValue = _currentServerVersion;
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();
            _currentServerVersion = -1;
        } finally {
            _writeLock.unlock();
            changes = PropertyChange.createList(this, "currentServerVersion", oldValue, _currentServerVersion);
            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean shouldPersist() {
        _readLock.lock();
        try {
            return _shouldPersist;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only with no state-changing operation, not installed, and an installed version of -1.
     * The operation check runs before the read lock is taken because it may need to reload the
     * operation.
     */
    public boolean canDownload() {
        boolean isNewStateChangingOperationAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return isNewStateChangingOperationAllowed && !_isInstalled && _installedVersion == -1;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only when installed and no state-changing operation is running.
     */
    public boolean canArchive() {
        boolean isNewStateChangingOperationAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            return isNewStateChangingOperationAllowed && _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Example: installed 3 and server 5 gives true, installed 5 and server 5 gives false, and
     * server -1 gives false.
     */
    public boolean canUpdate() {
        boolean isNewStateChangingOperationAllowed = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try {
            return isNewStateChangingOperationAllowed &&
                    _installedVersion > -1 &&
                    _currentServerVersion != -1 &&
                    _installedVersion != _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Nothing changes and nothing is dispatched when the version is unchanged. Otherwise the
     * installedVersion entry comes first, followed by any calculated flags that flipped.
     */
    public void setInstalledVersion(final ModificationKey modificationKey, final int installedVersion) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (_installedVersion != installedVersion) {
                Queue<Object> oldValues = getCalculatedPropertyValues();

                PropertyChange<T> change = new PropertyChange<T>(this, "installedVersion", _installedVersion, installedVersion);
                changes.add(change);

                _installedVersion = installedVersion;
                _persisted.set(false);

                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            if (changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }

        }
    }

    /**
     * Acts only when the value differs, so the list always holds at least the isInstalled entry
     * and a dispatch always follows.
     */
    public void setInstalled(final ModificationKey modificationKey, final boolean isInstalled) {

        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if (_isInstalled != isInstalled) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

            Queue<Object> oldValues = getCalculatedPropertyValues();

            PropertyChange<T> change = new PropertyChange<T>(this, "isInstalled", _isInstalled, isInstalled);
            changes.add(change);

            _writeLock.lock();
            try {
                _isInstalled = isInstalled;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(oldValues));
                if (changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    /**
     * Marks the instance unsaved but dispatches no PropertyChange.
     */
    public void setShouldPersist(final ModificationKey modificationKey, final boolean shouldPersist) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if (_shouldPersist != shouldPersist) {
            _writeLock.lock();
            try {
                _shouldPersist = shouldPersist;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Retrieve a temp file that can be used for this content
     */
    public File getTempFile(final ModificationKey modificationKey) throws IOException {
        _writeLock.lock();
        try {
            if (!validateKey(modificationKey)) {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }
            if (_tempFile == null || !_tempFile.exists()) {
                Context context = MainApplication.getAppContext();
                File tempDir = context.getCacheDir();
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", tempDir);
                _persisted.set(false);
            }
            return _tempFile;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Get the location where this Content's data is stored
     */
    public File getRoot() {
        _writeLock.lock();
        try {
            if (_root == null) {
                if (_volumeId == null) {
                    StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
                    if (storageLocation == null) return null;
                    File td = storageLocation.getFile();
                    if (td == null) return null;
                    return _fileUtils.createFile(td, getLocalStorageId());
                } else {
                    StorageLocation storageLocation = _storageUtils.getLocation(_volumeId);
                    if (storageLocation == null) return null;
                    File td = storageLocation.getFile();
                    if (td == null) return null;
                    _root = _fileUtils.createFile(td, getLocalStorageId());
                    _persisted.set(false);
                    return _root;
                }
            }
            return _root;
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Objects.equal handles null on either side. Changing the volume does not reset a root that
     * getRoot has already cached.
     */
    public void setVolumeId(final ModificationKey modificationKey, final String volumeId) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            if (!Objects.equal(volumeId, _volumeId)) {
                this._volumeId = volumeId;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public String getVolumeId() {
        _readLock.lock();
        try {
            return _volumeId;
        } finally {
            _readLock.unlock();
        }
    }

    //region Signals
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }
    //endregion

    //region Hook Methods
    /**
     * Whether there is no StateChangingOperation yet
     */
    public boolean isNewStateChangingOperationAllowed() {
        Operation<?> stateChangingOperation = _getCurrentStateChangingOperation();
        return stateChangingOperation == null;
    }

    /**
     * Get the values we're interested in calculating the diff of
     * Only query what the UI sees as this will be called in the lock's writeLock
     * @return a Queue of all the old values
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> oldValues = new LinkedList<Object>();
        oldValues.add(canDownload());
        oldValues.add(canArchive());
        oldValues.add(canUpdate());
        return oldValues;
    }
    //endregion

    /**
     * Create a list of all 'calculated' properties that have changed
     * Only provide what the UI sees
     * @param oldValues Queue of all old values
     * @return List of PropertyChanges for all calculated properties in this object
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldCanDownload = oldValues.remove();
        if ((boolean)oldCanDownload != canDownload()) changes.add(new PropertyChange<T>(this, "canDownload", oldCanDownload, canDownload()));
        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldCanArchive = oldValues.remove();
        if ((boolean)oldCanArchive != canArchive()) changes.add(new PropertyChange<T>(this, "canArchive", oldCanArchive, canArchive()));
        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldUpdate = oldValues.remove();
        if ((boolean)oldUpdate != canUpdate()) changes.add(new PropertyChange<T>(this, "canUpdate", oldUpdate, canUpdate()));
        return changes;
    }

    //Helper methods to assign our values
        protected boolean safeAssign(Boolean toAssign) {
            return toAssign != null ? toAssign.booleanValue() : false;
        }

        protected int safeAssign(Integer toAssign) {
            return toAssign != null ? toAssign.intValue() : -1;
        }

        protected long safeAssign(Long toAssign) {
            return toAssign != null ? toAssign.longValue() : -1;
        }

    /**
     * Identity comparison: an equal but different key object fails.
     */
    public boolean validateKey(ModificationKey key) {
        _readLock.lock();
        try {
            return key == modificationKey;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private T getTyped() {
        return (T)this;
    }

    /**
     * getAndSet clears the pending flag before the write, so a write that throws is not retried
     * until the next mutation marks the instance unsaved again. Holding the read lock blocks
     * mutators during the write, and after unpersist nothing is written.
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                getInternalDao().createOrUpdate(getTyped());
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Deletes the row at most once and then marks the instance as persisted, so later persist
     * calls skip writing.
     */
    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            if (!_unpersisted.getAndSet(true)) {
                getInternalDao().delete(getTyped());
                _persisted.set(true); // Making sure we never persist again
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Subclasses supply the DAO for their concrete type, keyed by the string storage id.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;
}
