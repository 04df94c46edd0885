package com.adobe.symp15.model;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.DownloadPriority;
import com.adobe.symp15.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One downloadable part of a folio, stored as one row: an article or another part such as shared
 * resources. The id is the part's id within its folio. Folio and section load lazily from the
 * database on first access.
 */
public abstract class FolioPart<T> extends ContentImpl<T>
{
    // Constructors.
    
    FolioPart() {}
    
    /**
     * A new part already holds its folio; its section is set when the folio adds it to one. Both
     * load flags are set so the lazy loaders never query the database.
     */
    FolioPart(ArticleDescriptor descriptor, Folio folio)
    {
        // A new part is not yet a stored row, unlike one built through the no-argument
        // constructor.
        super(NEW_INSTANCE);
        _folio = folio;
        _id = descriptor.id;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        _downloadPriority = descriptor.downloadPriority;
        // Set only for content that is already on disk, such as a folio read from a folder, which
        // is therefore installed.
        _root = descriptor.root;
        if (_root != null)
        {
            _isInstalled = true;
            // A part already on disk counts as installed at the version the descriptor lists.
            _installedVersion = _currentServerVersion;
        }
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }
    
    // Update.
    
    /**
     * Applies the download fields of the descriptor; a null field leaves the value as it is. The
     * id identifies the part, so a different id throws. Changes are added to the given list;
     * subclasses add their own fields after these. Runs under the write lock.
     */
    protected void applyFields(ArticleDescriptor descriptor, List<PropertyChange<T>> changes)
    {
        // A null id is accepted and leaves the id as it is; applyFields never changes the id.
        if (descriptor.id != null && !descriptor.id.equals(_id)) throw new IllegalArgumentException("A FolioPart cannot be updated with an ArticleDescriptor that has a different id");
        
        // Changes are recorded in this field order, which is the order listeners receive them.
        _currentServerVersion = update(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
        _downloadSize = update(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
        _uncompressedSize = update(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize);
        _md5 = update(changes, "md5", _md5, descriptor.md5);
        _downloadPriority = update(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority);
    }
    
    /**
     * The value to keep for one field: a null new value keeps the old one, any other value
     * replaces it and, if it differs, records a change under the given name.
     */
    protected <V> V update(List<PropertyChange<T>> changes, String name, V oldValue, V newValue)
    {
        // A null new value means "not given", so no field can be cleared to null through an
        // update.
        if (newValue == null) return oldValue;
        // Objects.equal accepts nulls, so an old null md5 replaced by a value records a change
        // with old value null.
        if (!Objects.equal(oldValue, newValue)) changes.add(new PropertyChange<T>(this, name, oldValue, newValue));
        return newValue;
    }
    
    /**
     * Applies the descriptor; returns true if anything changed. Listeners are notified after the
     * write lock is released.
     */
    public boolean updateWith(ModificationKey key, ArticleDescriptor descriptor)
    {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
        // Declared before the try so finally can dispatch it. The id check throws before any field
        // changes, so that case dispatches nothing.
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        // The calculated values are captured before any field changes so getCalculatedChanges can
        // compare old with new.
        Queue<Object> oldProperties = getCalculatedPropertyValues();
        try
        {
            applyFields(descriptor, changes);
            if (!changes.isEmpty())
            {
                // The row now differs from the database and must be saved again.
                _persisted.set(false);
                // Calculated changes are looked for only when a stored field changed.
                changes.addAll(getCalculatedChanges(oldProperties));
            }
            return !changes.isEmpty();
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty())
            {
                // Listeners run after the write lock is released and only when something changed.
                _changedSignal.dispatch(changes);
            }
        }
    }
    
    /**
     * Puts the part back to not downloaded, so the next download fetches it again.
     */
    void reset(ModificationKey key)
    {
        setInstalled(key, false);
        // An installed version of -1 marks that no version is installed.
        setInstalledVersion(key, -1);
    }
    
    // Getters.
    
    public String getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    @Override
    public long getDownloadSize()
    {
        _readLock.lock();
        try
        {
            return _downloadSize;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public long getUncompressedSize()
    {
        _readLock.lock();
        try
        {
            return _uncompressedSize;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getMd5()
    {
        _readLock.lock();
        try
        {
            return _md5;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public DownloadPriority getDownloadPriority()
    {
        _readLock.lock();
        try
        {
            return _downloadPriority;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * A part lives in the folder named by its id under its folio's folder, the same tree a folio
     * read from a folder has; a part that came with its own folder keeps it.
     */
    @Override
    public File getRoot()
    {
        _readLock.lock();
        try
        {
            // The read lock is released before the folio is fetched, because _getFolio may query
            // the database.
            if (_root != null) return _root;
        }
        finally
        {
            _readLock.unlock();
        }
        File folioRoot = _getFolio().getRoot();
        // For example, folio root /data/f1 and id a2 give /data/f1/a2. The result is null when the
        // folio has no root.
        return folioRoot == null ? null : _fileUtils.createFile(folioRoot, getId());
    }
    
    public Folio getFolio()
    {
        return _getFolio();
    }
    
    protected Folio _getFolio()
    {
        // Synchronizing on the flag lets one thread run the query while others wait for the loaded
        // row. The flag is set before the query, so a failed query is not retried.
        synchronized (_haveLoadedFolio)
        {
            // As in Section: until the first access, _folio may hold only its localStorageId; it
            // is replaced by the full row here. If the query fails, the partial object is kept.
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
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
    
    /**
     * Null for a part that was listed under no known section.
     */
    public Section getSection()
    {
        synchronized (_haveLoadedSection)
        {
            // With no section, the flag is still set and no query runs, so the result stays null.
            if (!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return _section;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    void setSection(Section section)
    {
        _writeLock.lock();
        try
        {
            _section = section;
            // Setting the flag stops a later getSection from loading over the section just set.
            _haveLoadedSection.set(true);
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    /**
     * A key is accepted if it is valid for this part, its section or its folio.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        // The part's own key is checked first. With a section, the folio is not asked here.
        if (super.validateKey(key)) return true;
        // The first call may query the database.
        Section section = getSection();
        return section != null ? section.validateKey(key) : _getFolio().validateKey(key);
    }
    
    @Override
    public String toString()
    {
        return "[" + getClass().getSimpleName() + " " + getId() + "]";
    }
    
    // Private Variables.
    
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * These flags double as the monitors for the lazy loads of folio and section.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    
    @DatabaseField(columnName="id") private String _id = null;
    @DatabaseField(columnName="folioId", foreign=true) private Folio _folio = null;
    @DatabaseField(columnName="section", foreign=true) private Section _section = null;
    /**
     * Both sizes stay -1 until a descriptor supplies them.
     */
    @DatabaseField(columnName="downloadSize") private long _downloadSize = -1;
    @DatabaseField(columnName="uncompressedSize") private long _uncompressedSize = -1;
    @DatabaseField(columnName="md5") private String _md5 = null;
    @DatabaseField(columnName="downloadPriority") private DownloadPriority _downloadPriority = null;
}
