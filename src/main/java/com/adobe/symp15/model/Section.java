/*
 * Models a section of a folio as a database row that groups the folio's articles and other parts.
 * Its parts and its full folio row are loaded lazily from the database on first access. Reads and
 * writes of its state go through the inherited read and write locks. Updates from server or
 * installation descriptors need a modification key that the section or its folio accepts; they
 * mark the section unpersisted, and updateWith dispatches property changes once its lock is
 * released. Sections sort by the lowest article index among their parts, and persisting writes the
 * section and then each of its parts.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.model.vo.SectionInstallationDescriptor;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.adobe.symp15.signal.collection.SignalingMap;
import com.adobe.symp15.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section>
{
    // Statics.
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * One DAO is shared by all sections and built on the first getDao call, so _persistenceManager
     * must already be statically injected by then or the call throws a NullPointerException.
     */
    static Dao<Section, String> _dao = null;
    
    public static Dao<Section, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }
    
    // Constructors.
    
    Section() {}
    
    /**
     * A section built from a descriptor is new and has nothing stored yet, so both loaded flags
     * start true and neither _getPartsMap nor _getFolio queries the database for it.
     */
    Section(SectionDescriptor descriptor, Folio folio)
    {
        super(NEW_INSTANCE);
        _folio = folio;
        _name = descriptor.name;
        _currentServerVersion = descriptor.serverVersion;
        _haveLoadedParts.set(true);
        _haveLoadedFolio.set(true);
    }
    
    // Post Construct.
    
    @Override
    public void postConstruct()
    {
        // Registers this instance in the object cache under the Section class before the base
        // class finishes its own post-construction.
        addToCache(Section.class);
        super.postConstruct();
    }
    
    // Parts.
    
    void addPart(FolioPart<?> part)
    {
        // The write lock covers both the map insert and the lowest-index update, so readers never
        // see one without the other.
        _writeLock.lock();
        try
        {
            _getPartsMap().put(part.getId(), part);
            
            if (part instanceof Article)
            {
                int articleIndex = ((Article)part).getIndex();
                // -1 means no article has been seen yet. For articles added with indexes 4, 7 and
                // then 2, the field goes 4, 4, 2.
                if ((_lowestArticleIndex == -1) || (articleIndex < _lowestArticleIndex))
                {
                    _lowestArticleIndex = articleIndex;
                }
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    boolean removePart(FolioPart<?> part)
    {
        _writeLock.lock();
        try
        {
            // Parts are matched by id, so the result is true only when a part with that id was
            // present and removed.
            return _getPartsMap().remove(part.getId()) != null;
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    // Update.
    
    public boolean updateWith(ModificationKey key, SectionDescriptor descriptor)
    {
        // The key is accepted if it is valid for either this section or its folio; see validateKey
        // below.
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
        boolean dispatch = false;
        _writeLock.lock();
        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        // The calculated values are captured before any field changes, so getCalculatedChanges can
        // later report the derived properties that moved.
        Queue<Object> oldProperties = getCalculatedPropertyValues();
        
        try
        {
            // The name is part of the section's identity, so a descriptor for another name is
            // rejected; the finally block still releases the lock.
            if (!_name.equals(descriptor.name)) throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");
            
            // A null server version in the descriptor leaves the current value as it is.
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion)
            {
                changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }
            
            // dispatch is never set to true in this method, so this branch returns false when
            // nothing changed.
            if (changes.isEmpty()) return dispatch;
            else
            {
                // Marks the section as differing from its stored row, so a later persist writes
                // it.
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldProperties));
                return true;
            }
        }
        finally
        {
            _writeLock.unlock();
            // The signal is sent only after the write lock is released, so listeners run without
            // this section's write lock held.
            if (!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }
    }
    
    public boolean updateInstallationWith(ModificationKey key, SectionInstallationDescriptor descriptor)
    {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        if (descriptor == null) throw new IllegalArgumentException("Input parameter can not be null");
        
        // The server version is updated first through updateWith, which relies on the installation
        // descriptor also being a SectionDescriptor. Only that call dispatches the changed signal,
        // so the installation fields below mark the section unpersisted and make the method return
        // true without sending any signal.
        boolean dispatch = updateWith(key, descriptor);
        
        _writeLock.lock();
        try
        {
            // Each installation field is taken only when the descriptor supplies a non-null value
            // that differs from the current one; null fields are left unchanged.
            if (descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion)
            {
                _installedVersion = descriptor.installedVersion;
                _persisted.set(false);
                dispatch = true;
            }
            
            if (descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId)
            {
                _localStorageId = descriptor.localStorageId;
                _persisted.set(false);
                dispatch = true;
            }
            
            if (descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled)
            {
                _isInstalled = descriptor.isInstalled;
                _persisted.set(false);
                dispatch = true;
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        
        return dispatch;
    }
    
    /**
     * Creates a descriptor for all of the installation relevant data of this section.
     * 
     * @return The descriptor with all of the installation relevant data for this section.
     */
    public SectionInstallationDescriptor createSectionInstallationDescriptor()
    {
        _readLock.lock();
        SectionInstallationDescriptor descriptor;
        try
        {
            // A section without a name cannot be described, so this throws instead of returning a
            // partial descriptor; the finally block still releases the read lock.
            if (_name != null)
            {
                descriptor = new SectionInstallationDescriptor();
                descriptor.name = _name;
                descriptor.serverVersion = _currentServerVersion;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
            }
            else throw new IllegalArgumentException("Invalid section becasue it's name is null");
        }
        finally
        {
            _readLock.unlock();
        }
        
        return descriptor;
    }
    
    // Getters.
    
    public String getName()
    {
        _readLock.lock();
        try
        {
            return _name;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public SignalingMap<String, FolioPart<?>> getPartsMap()
    {
        // Returns the same map instance the section uses internally, so callers see later
        // additions and removals.
        return _getPartsMap();
    }
    
    /**
     * Lazily loads this section's articles and other parts from the database on first access.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap()
    {
        // Locking on the flag lets only one thread load while others wait. The flag is set before
        // the queries run, so a load that fails is logged and not repeated. While the parts still
        // have to load, the folio is fetched first, so no section lock is taken while the flag is
        // held.
        Folio folio = _haveLoadedParts.get() ? null : _getFolio();
        synchronized (_haveLoadedParts)
        {
            if (!_haveLoadedParts.getAndSet(true))
            {
                try
                {
                    // folio is null only when the flag was already set before the lock was taken,
                    // and in that case this branch does not run. Articles must match both this
                    // section and that folio, and the lowest index is tracked as in addPart.
                    for (Article article : Article.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", folio).query())
                    {
                        _partsMap.put(article.getId(), article);
                        if ((_lowestArticleIndex == -1) || (article.getIndex() < _lowestArticleIndex))
                        {
                            _lowestArticleIndex = article.getIndex();
                        }
                    }
                    
                    for (OtherFolioPart part : OtherFolioPart.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", folio).query())
                    {
                        _partsMap.put(part.getId(), part);
                    }
                }
                catch (SQLException e)
                {
                    // Parts that were put into the map before the failure stay there, and the flag
                    // remains set, so the map may be partial.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return _partsMap;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    @Override
    public long getDownloadSize()
    {
        long downloadSize = 0;
        // The parts are fetched before the read lock is taken, because fetching may load them from
        // the database. The sizes of all parts are then summed, giving 0 when there are no parts.
        Collection<FolioPart<?>> parts = _getPartsMap().values();
        _readLock.lock();
        try
        {
            for (FolioPart<?> part : parts)
            {
                downloadSize += part.getDownloadSize();
            }
        }
        finally
        {
            _readLock.unlock();
        }
        return downloadSize;
    }
    
    public Folio getFolio()
    {
        return _getFolio();
    }
    
    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            // The associated folio may carry little more than its id, so the full row is read once
            // by its local storage id. If no row matches, queryForId returns null and every later
            // call returns null as well.
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    // On a database error, the folio object already held is kept and the load is
                    // not retried.
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return _folio;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public void associateFolio(Folio folio)
    {
        // The folio is set without a lock and without touching _haveLoadedFolio. If that flag is
        // still false, the next _getFolio call reloads the row by this folio's id.
        _folio = folio;
    }
    
    /**
     * Whether any part of this section can be updated.
     */
    @Override
    public boolean canUpdate()
    {
        _readLock.lock();
        try
        {
            // No part is checked while state-changing operations are not allowed. Otherwise the
            // result is true as soon as any part can update, and false when the section has no
            // parts.
            if (!isNewStateChangingOperationAllowed()) return false;
            
            for (FolioPart<?> part : _getPartsMap().values())
            {
                if (part.canUpdate()) return true;
            }
            
            return false;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    // Comparable.
    
    @Override
    public int compareTo(Section other)
    {
        // Sections that contain articles sort by their lowest article index, and those without
        // articles sort after them. For indexes 3 and 5 the result is -1; a section with index 3
        // against one with -1 also gives -1; two sections without articles give 0.
        if ((_lowestArticleIndex > -1) && (other._lowestArticleIndex > -1))
        {
            return _lowestArticleIndex < other._lowestArticleIndex ? -1 : _lowestArticleIndex > other._lowestArticleIndex ? 1 : 0;
        }
        else if (_lowestArticleIndex > -1)
        {
            return -1;
        }
        else if (other._lowestArticleIndex > -1)
        {
            return 1;
        }
        
        return 0;
    }
    
    @Override
    public boolean validateKey(ModificationKey key)
    {
        _readLock.lock();
        try
        {
            // A key the folio accepts also unlocks this section; checking it may first load the
            // folio from the database.
            return super.validateKey(key) || _getFolio().validateKey(key);
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    // Dao.
    
    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException
    {
        return getDao();
    }
    
    @Override
    public void persist() throws SQLException
    {
        List<FolioPart> parts;
        _readLock.lock();
        try
        {
            // The section row is written under the read lock, and the parts are copied into a list
            // there. The parts are then persisted outside the lock, so writing them does not hold
            // this section's lock. If one part throws, the parts after it are not persisted.
            super.persist();
            
            parts = new ArrayList<FolioPart>(_getPartsMap().size());
            parts.addAll(_getPartsMap().values());
        }
        finally
        {
            _readLock.unlock();
        }
        
        for (FolioPart part : parts)
        {
            part.persist();
        }
    }
    
    // Object.
    
    @Override
    public String toString()
    {
        // getName takes the read lock, so the text always shows a name that was completely
        // written.
        return "[Section " + getName() + "]";
    }
    
    // Private Variables.
    
    private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    /**
     * Maps each part's id to the part; the field is final, so getPartsMap hands out the same
     * instance for the section's whole life.
     */
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
    /**
     * Holds the lowest index among the article parts, or -1 when there are none; compareTo relies
     * on that -1.
     */
    private int _lowestArticleIndex = -1;
    
    /**
     * Together with the folio column it forms a unique combination, so a folio cannot hold two
     * sections with the same name.
     */
    @DatabaseField(columnName="name", uniqueCombo=true) private String _name = null;
    
    @DatabaseField(columnName="landscapePreview") private String _landscapePreview = null;
    @DatabaseField(columnName="portraitPreview") private String _portraitPreview = null;
    
    /**
     * Also used as the monitor in _getFolio, so only one thread reads the folio row.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Stored as the foreign folioId column; _getFolio replaces this object with the full row on
     * first access.
     */
    @DatabaseField(columnName="folioId", foreign=true, uniqueCombo=true) private Folio _folio = null;
}
