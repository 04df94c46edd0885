/*
 * Keeps one library folio as a database row with ORMLite annotations, along with its sections and
 * its articles ordered by index, and lets its own fields be changed only by a caller holding a
 * valid modification key. Each change is made under the write lock and marks the row unpersisted.
 * The resulting PropertyChange list is dispatched only after the lock is released. Sections and
 * parts take their own locks, so they are updated after the folio's lock is dropped. Sections and
 * articles are queried once, on first use, behind atomic flags. Download, update, archive and
 * receipt operations are created and started on the executor. Persisting and deleting cascade from
 * the folio to its sections, parts and articles.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.BaseFolioDownload;
import com.adobe.symp15.library.operation.FolioArchive;
import com.adobe.symp15.library.operation.FolioDownload;
import com.adobe.symp15.library.operation.FolioUpdate;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.library.operation.RegisterReceipt;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.purchasing.Receipt;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.collection.SignalingArrayList;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.adobe.symp15.signal.collection.SignalingMap;
import com.adobe.symp15.utils.ModificationKey;
import com.adobe.symp15.utils.Version;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A folio of the library, stored as one row. Its id is the server's id; the row's key is the local
 * storage id. Sections and articles load lazily from the database on first access. The library's
 * key is accepted wherever the folio's own key is.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio>
{
    // Statics.
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * One DAO shared by every folio. It is created on the first getDao call and then reused, so
     * the static _persistenceManager must already be injected by that first call.
     */
    static Dao<Folio, String> _dao = null;
    
    /**
     * Lazily creates the shared DAO through the persistence manager and returns the same instance
     * on later calls. An SQLException thrown by createDao leaves _dao null, so the next call tries
     * again.
     */
    public static Dao<Folio, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }
    
    // Constructors.
    
    Folio() {}
    
    /**
     * A new folio built from a descriptor, with a section per section descriptor and a part per
     * article descriptor: an article when it has an index, another part otherwise. Each part goes
     * into the section it names. Both load flags are set so the lazy loaders never query the
     * database.
     */
    Folio(FolioDescriptor descriptor, FolioFactory factory)
    {
        super(NEW_INSTANCE);
        // The folio's id comes from the descriptor as given. A null id here stays null, because
        // applyFields does not touch the id.
        _id = descriptor.id;
        _haveLoadedSections.set(true);
        _haveLoadedArticles.set(true);
        // The change list is thrown away, so no signal fires while the folio is being built.
        // Descriptor fields that are null keep the field defaults; for example, _downloadSize
        // stays -1, so getDownloadSize falls back to summing the sections.
        applyFields(descriptor, new ArrayList<PropertyChange<Folio>>());
        // Set only for a folio that is already on disk, such as one read from a folder, which is
        // therefore installed and can be read.
        _root = descriptor.root;
        if (_root != null)
        {
            _isInstalled = true;
            // This runs after applyFields, so the installed version is the server version the
            // descriptor just supplied. If the descriptor gave none, the value already held is
            // used.
            _installedVersion = _currentServerVersion;
            _isViewable = true;
        }
        // Sections are created before any part so that fileInSection can find them by name. Parts
        // filed first would all miss their section. Two section descriptors with the same name
        // leave only the later section in the map.
        for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
        {
            _sections.put(sectionDescriptor.name, factory.createSection(sectionDescriptor, this));
        }
        for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
        {
            // createPart has already put any indexed article into the index-ordered article list,
            // so filing only places the part into its section.
            fileInSection(createPart(articleDescriptor, factory), articleDescriptor.section);
        }
    }
    
    // Post Construct.
    
    @Override
    public void postConstruct()
    {
        // The scroll position signal exists only after this runs. Until then,
        // getScrollPositionChangedSignal returns null and any dispatch in setScrollPosition would
        // fail.
        addToCache(Folio.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }
    
    // Update.
    
    /**
     * Applies a descriptor, which may be partial: a null field leaves the value as it is, an empty
     * string clears it. New sections and parts are created, known ones updated; a new section is
     * handed to a running download. Returns true if anything changed.
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor)
    {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // A descriptor with a null id is accepted and applied to this folio. Only a non-null id
        // that differs is rejected.
        if (descriptor.id != null && !descriptor.id.equals(getId())) throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");
        
        // Loaded before the lock is taken, so any database load runs outside it, and so sections
        // and parts are never locked while this folio is.
        SignalingMap<String, Section> sections = _getSections();
        // Known parts are gathered from every section and from the article list, so an article in
        // no section still counts as known. The same id seen twice simply maps to the later
        // object.
        Map<String, FolioPart<?>> knownParts = new HashMap<String, FolioPart<?>>();
        for (Section section : sections.values())
        {
            for (FolioPart<?> part : section.getPartsMap().values()) knownParts.put(part.getId(), part);
        }
        for (Article article : _getArticles()) knownParts.put(article.getId(), article);
        
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        List<Section> newSections = new ArrayList<Section>();
        List<SectionDescriptor> sectionUpdates = new ArrayList<SectionDescriptor>();
        List<ArticleDescriptor> partUpdates = new ArrayList<ArticleDescriptor>();
        // Insertion order is kept so that new parts are filed into sections after the unlock in
        // the order the descriptor listed them.
        Map<FolioPart<?>, String> newParts = new LinkedHashMap<FolioPart<?>, String>();
        
        _writeLock.lock();
        // The calculated property values are snapshotted before any field changes, so
        // getCalculatedChanges can later report derived values that moved as a side effect.
        Queue<Object> oldProperties = getCalculatedPropertyValues();
        try
        {
            applyFields(descriptor, changes);
            
            for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
            {
                // sections is the live map, so a section created earlier in this loop counts as
                // known. If a descriptor names an unknown section twice, the first entry creates
                // the section and the second is applied to it as an update after the unlock.
                if (sections.containsKey(sectionDescriptor.name))
                {
                    sectionUpdates.add(sectionDescriptor);
                }
                else
                {
                    Section section = _folioFactory.createSection(sectionDescriptor, this);
                    _sections.put(sectionDescriptor.name, section);
                    newSections.add(section);
                }
            }
            for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
            {
                // Only parts known before this call count. knownParts is not extended here, so a
                // repeated unknown id in one descriptor creates a part for each occurrence.
                if (knownParts.containsKey(articleDescriptor.id))
                {
                    partUpdates.add(articleDescriptor);
                }
                else
                {
                    // createPart inserts an indexed article into _articles here, under the write
                    // lock. Filing into a section waits until after the unlock, because addPart
                    // works on the section.
                    newParts.put(createPart(articleDescriptor, _folioFactory), articleDescriptor.section);
                }
            }
            
            // New sections or parts alone, with no field change, still mark the row unpersisted.
            // Calculated changes are only gathered in that case.
            if (!changes.isEmpty() || !newSections.isEmpty() || !newParts.isEmpty())
            {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldProperties));
            }
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty())
            {
                // Listeners run after the write lock is released, so they are never called while
                // this folio is locked for writing.
                _changedSignal.dispatch(changes);
            }
        }
        
        // Sections and parts take their own locks and dispatch their own changes.
        boolean changed = !changes.isEmpty() || !newSections.isEmpty() || !newParts.isEmpty();
        for (Map.Entry<FolioPart<?>, String> newPart : newParts.entrySet())
        {
            fileInSection(newPart.getKey(), newPart.getValue());
        }
        for (SectionDescriptor sectionDescriptor : sectionUpdates)
        {
            // This can be a section created earlier in this same call, which is then updated with
            // its repeated descriptor.
            changed |= sections.get(sectionDescriptor.name).updateWith(key, sectionDescriptor);
        }
        for (ArticleDescriptor articleDescriptor : partUpdates)
        {
            changed |= knownParts.get(articleDescriptor.id).updateWith(key, articleDescriptor);
        }
        
        // A download already in progress is handed only the newly created sections. Existing
        // sections that were merely updated are not passed again.
        Operation<?> operation = getCurrentStateChangingOperation();
        if (operation instanceof BaseFolioDownload)
        {
            for (Section section : newSections)
            {
                ((BaseFolioDownload<?>)operation).addSection(section);
            }
        }
        
        return changed;
    }
    
    /**
     * The folio's own fields; runs under the write lock, or in the constructor.
     */
    private void applyFields(FolioDescriptor descriptor, List<PropertyChange<Folio>> changes)
    {
        // Fields are applied in this order, and their changes appear in the list in the same
        // order.
        _currentServerVersion = update(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
        _productId = update(changes, "productId", _productId, descriptor.productId);
        _issueId = update(changes, "issueId", _issueId, descriptor.issueId);
        _magazineTitle = update(changes, "magazineTitle", _magazineTitle, descriptor.magazineTitle);
        _folioNumber = update(changes, "folioNumber", _folioNumber, descriptor.folioNumber);
        _description = update(changes, "description", _description, descriptor.description);
        _storeDescription = update(changes, "storeDescription", _storeDescription, descriptor.storeDescription);
        _filter = update(changes, "filter", _filter, descriptor.filter);
        _subpath = update(changes, "subpath", _subpath, descriptor.subpath);
        _price = update(changes, "price", _price, descriptor.price);
        _priceAmountMicros = update(changes, "priceAmountMicros", _priceAmountMicros, descriptor.priceAmountMicros);
        _priceCurrencyCode = update(changes, "priceCurrencyCode", _priceCurrencyCode, descriptor.priceCurrencyCode);
        // Primitive fields are boxed to pass through update and unboxed on return. This works
        // because update never returns null for a field that already had a value.
        _isFree = update(changes, "isFree", _isFree, descriptor.isFree);
        _entitlementType = update(changes, "entitlementType", _entitlementType, descriptor.entitlementType);
        _subscriberId = update(changes, "subscriberId", _subscriberId, descriptor.subscriberId);
        _subscriberType = update(changes, "subscriberType", _subscriberType, descriptor.subscriberType);
        _coverDate = update(changes, "coverDate", _coverDate, descriptor.coverDate);
        _date = update(changes, "date", _date, descriptor.date);
        _lastUpdated = update(changes, "lastUpdated", _lastUpdated, descriptor.lastUpdated);
        _formatVersion = update(changes, "formatVersion", _formatVersion, descriptor.formatVersion);
        _targetViewerVersion = update(changes, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion);
        _targetDimensions = update(changes, "targetDimensions", _targetDimensions, descriptor.targetDimensions);
        _orientation = update(changes, "orientation", _orientation, descriptor.orientation);
        _isRightBinding = update(changes, "isRightBinding", _isRightBinding, descriptor.isRightBinding);
        _hasSections = update(changes, "hasSections", _hasSections, descriptor.hasSections);
        // A value from the descriptor replaces the -1 default. getDownloadSize then returns this
        // value instead of summing the sections.
        _downloadSize = update(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
        _landscapePreviewVersion = update(changes, "landscapePreviewVersion", _landscapePreviewVersion, descriptor.landscapePreviewVersion);
        _portraitPreviewVersion = update(changes, "portraitPreviewVersion", _portraitPreviewVersion, descriptor.portraitPreviewVersion);
    }
    
    /**
     * The value to keep for one field: a null new value keeps the old one, any other value
     * replaces it and, if it differs, records a change under the given name.
     */
    private <V> V update(List<PropertyChange<Folio>> changes, String name, V oldValue, V newValue)
    {
        // Null means the descriptor left this field out. An empty string is not null, so it
        // replaces the old value. For example, old price "1.99" and new "" records a change from
        // "1.99" to "" and stores "".
        if (newValue == null) return oldValue;
        // Objects.equal treats two nulls as equal and accepts a null old value. For example, old
        // null and new "x" records a change whose old value is null.
        if (!Objects.equal(oldValue, newValue)) changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
        return newValue;
    }
    
    /**
     * Creates the part for a descriptor: an article, put into the article list by index, when it
     * has an index, another part otherwise.
     */
    private FolioPart<?> createPart(ArticleDescriptor descriptor, FolioFactory factory)
    {
        // An indexed article is added to _articles here, so callers must hold the write lock or be
        // in the constructor.
        if (descriptor.index == null)
        {
            return factory.createOtherFolioPart(descriptor, this);
        }
        Article article = factory.createArticle(descriptor, this);
        int position = 0;
        while (position < _articles.size() && _articles.get(position).getIndex() <= article.getIndex()) position++;
        _articles.add(position, article);
        return article;
    }
    
    /**
     * Puts the part into the section it names. A part naming no known section stays out of the
     * sections and so is never downloaded.
     */
    private void fileInSection(FolioPart<?> part, String sectionName)
    {
        // A null section name skips the lookup, so such a part is logged below and left out of
        // every section.
        Section section = sectionName != null ? _sections.get(sectionName) : null;
        if (section != null)
        {
            // The part's back reference is set before it joins the section's map.
            part.setSection(section);
            section.addPart(part);
        }
        else
        {
            DpsLog.w(DpsLogCategory.MODEL, "Part [%s] of %s names no known section [%s]", part.getId(), this, sectionName);
        }
    }
    
    public void setViewable(ModificationKey key, boolean isViewable)
    {
        // The folio's own key or the library's key is accepted, because validateKey is overridden
        // below.
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
        List<PropertyChange<Folio>> changes = null;
        _writeLock.lock();
        try
        {
            // Setting the same value does nothing: no persist flag is cleared and no signal fires.
            if (_isViewable != isViewable)
            {
                changes = PropertyChange.createList(this, "isViewable", _isViewable, isViewable);
                _isViewable = isViewable;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
            if (changes != null)
            {
                _changedSignal.dispatch(changes);
            }
        }
    }
    
    /**
     * The entitlement the folio was downloaded under, for analytics.
     */
    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType)
    {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
        List<PropertyChange<Folio>> changes = null;
        _writeLock.lock();
        try
        {
            // Objects.equal allows either value to be null. Setting null over a non-null value
            // records a change to null.
            if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType))
            {
                changes = PropertyChange.createList(this, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType);
                _downloadEntitlementType = downloadEntitlementType;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
            if (changes != null)
            {
                _changedSignal.dispatch(changes);
            }
        }
    }
    
    /**
     * Puts the folio back to not downloaded: its files are deleted, it is no longer installed or
     * viewable and forgets where it was stored; its sections and parts are reset the same way.
     * The sections and parts themselves are kept.
     */
    public void reset(ModificationKey key)
    {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
        // Files are deleted before the lock is taken, so a slow recursive delete never holds the
        // folio's write lock.
        File root = getRoot();
        if (root != null && root.exists())
        {
            _fileUtils.recursiveDelete(root, null);
        }
        
        // Sections are loaded before locking, the same way updateWith does.
        Collection<Section> sections = _getSections().values();
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        Queue<Object> oldProperties = getCalculatedPropertyValues();
        try
        {
            // Change entries are recorded only for flags that actually move. A folio that was
            // never installed produces no entry for them.
            if (_isInstalled) changes.add(new PropertyChange<Folio>(this, "isInstalled", true, false));
            if (_installedVersion != -1) changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1));
            if (_isViewable) changes.add(new PropertyChange<Folio>(this, "isViewable", true, false));
            _isInstalled = false;
            _installedVersion = -1;
            _isViewable = false;
            // The entitlement, root and volume id are cleared without their own change entries.
            // Only the calculated changes below may reflect their effect.
            _downloadEntitlementType = null;
            _root = null;
            _volumeId = null;
            _persisted.set(false);
            changes.addAll(getCalculatedChanges(oldProperties));
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }
        
        // Sections and parts are reset after this folio's lock is released, and each takes its own
        // lock. An article that is also in a section is reset twice, here and in the article loop.
        for (Section section : sections)
        {
            section.setInstalled(key, false);
            section.setInstalledVersion(key, -1);
            for (FolioPart<?> part : section.getPartsMap().values())
            {
                part.reset(key);
            }
        }
        // Also reaches articles that are in no section.
        for (Article article : _getArticles())
        {
            article.reset(key);
        }
    }
    
    /**
     * Runtime only: the size HTML articles are scaled to when they fill the screen.
     */
    public void setScaleHtmlArticlesToFillDimension(Dimension dimension)
    {
        // This value is held only in memory. It needs no key, does not clear the persisted flag
        // and dispatches no signal.
        _writeLock.lock();
        try
        {
            _scaleHtmlArticlesToFillDimension = dimension;
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    // Operations.
    
    /**
     * Each of these creates its operation on the executor and starts it; the future yields the
     * started operation, or fails if it could not be created or started.
     */
    public FutureTask<FolioDownload> download()
    {
        // Both creating and starting the download run on the executor thread, not on the caller's
        // thread.
        return startOnExecutor(new Callable<FolioDownload>()
        {
            @Override
            public FolioDownload call() throws Exception
            {
                FolioDownload download = _operationFactory.createFolioDownload(Folio.this);
                download.start(_executor);
                return download;
            }
        });
    }
    
    public FutureTask<FolioUpdate> update()
    {
        return startOnExecutor(new Callable<FolioUpdate>()
        {
            @Override
            public FolioUpdate call() throws Exception
            {
                FolioUpdate update = _operationFactory.createFolioUpdate(Folio.this);
                update.start(_executor);
                return update;
            }
        });
    }
    
    public FutureTask<FolioArchive> archive()
    {
        return startOnExecutor(new Callable<FolioArchive>()
        {
            @Override
            public FolioArchive call() throws Exception
            {
                FolioArchive archive = _operationFactory.createFolioArchive(Folio.this);
                archive.start(_executor);
                return archive;
            }
        });
    }
    
    /**
     * The receipt is captured for the callable and passed to the operation factory together with
     * this folio.
     */
    public FutureTask<RegisterReceipt> registerReceipt(final Receipt receipt)
    {
        return startOnExecutor(new Callable<RegisterReceipt>()
        {
            @Override
            public RegisterReceipt call() throws Exception
            {
                RegisterReceipt registerReceipt = _operationFactory.createRegisterReceipt(Folio.this, receipt);
                registerReceipt.start(_executor);
                return registerReceipt;
            }
        });
    }
    
    /**
     * The task is submitted at once and returned. get() on it blocks until the operation has been
     * created and started, and an exception from either step surfaces as an ExecutionException.
     */
    private <O> FutureTask<O> startOnExecutor(Callable<O> callable)
    {
        FutureTask<O> task = new FutureTask<O>(callable);
        _executor.execute(task);
        return task;
    }
    
    // Position.
    
    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try
        {
            return _scrollPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Listeners get the old and new position and the sender, so they can skip changes they made
     * themselves. An equal position is dispatched only when forced, e.g. by navigation.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceDispatch)
    {
        // The old value and the change test are captured under the lock, so the message sent after
        // the unlock describes this exact replacement.
        ScrollPosition oldScrollPosition;
        boolean changed;
        _writeLock.lock();
        try
        {
            oldScrollPosition = _scrollPosition;
            // _scrollPosition starts as BEGINNING, so it is non-null unless a null was stored. The
            // new position is stored even when it is equal to the old one.
            changed = !oldScrollPosition.equals(scrollPosition);
            _scrollPosition = scrollPosition;
            if (changed) _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
        // Dispatch happens outside the lock. With forceDispatch, listeners get a message whose old
        // and new values are equal.
        if (changed || forceDispatch)
        {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, scrollPosition, sender));
        }
    }
    
    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
    {
        // This returns null until postConstruct has created the signal.
        return _scrollPositionChangedSignal;
    }
    
    // Structure.
    
    /**
     * The folio's articles, ordered by index. The live list is returned.
     */
    public SignalingArrayList<Article> getArticles()
    {
        // Callers get the live list, so they see later insertions and must not assume a snapshot.
        return _getArticles();
    }
    
    private SignalingArrayList<Article> _getArticles()
    {
        synchronized (_haveLoadedArticles)
        {
            // getAndSet flips the flag before the query runs, so the query runs at most once. If
            // it fails, the error is logged and the list stays as it is with no retry.
            // Synchronizing on the flag makes concurrent first callers wait until the query has
            // finished.
            if (!_haveLoadedArticles.getAndSet(true))
            {
                try
                {
                    // Rows for this folio are appended in ascending index order. In a folio built
                    // from a descriptor the flag is already set, so this never runs.
                    _articles.addAll(Article.getDao().queryBuilder().orderBy("index", true).where().eq("folioId", this).query());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        _readLock.lock();
        try
        {
            // The read lock covers only reading the reference. The list itself is returned live.
            return _articles;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * The folio's sections keyed by name. The live map is returned.
     */
    public SignalingMap<String, Section> getSections()
    {
        return _getSections();
    }
    
    private SignalingHashMap<String, Section> _getSections()
    {
        synchronized (_haveLoadedSections)
        {
            // The same one-shot scheme as the article loader: a failed query is logged and never
            // retried.
            if (!_haveLoadedSections.getAndSet(true))
            {
                try
                {
                    for (Section section : Section.getDao().queryForEq("folioId", this))
                    {
                        // Sections are keyed by name, so two rows with the same name leave only
                        // the one read last.
                        _sections.put(section.getName(), section);
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        _readLock.lock();
        try
        {
            return _sections;
        }
        finally
        {
            _readLock.unlock();
        }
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
    
    public String getProductId()
    {
        _readLock.lock();
        try
        {
            return _productId;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getIssueId()
    {
        _readLock.lock();
        try
        {
            return _issueId;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getMagazineTitle()
    {
        _readLock.lock();
        try
        {
            return _magazineTitle;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getFolioNumber()
    {
        _readLock.lock();
        try
        {
            return _folioNumber;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getDescription()
    {
        _readLock.lock();
        try
        {
            return _description;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getFilter()
    {
        _readLock.lock();
        try
        {
            return _filter;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getSubpath()
    {
        _readLock.lock();
        try
        {
            return _subpath;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getPrice()
    {
        _readLock.lock();
        try
        {
            return _price;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getPriceAmountMicros()
    {
        _readLock.lock();
        try
        {
            return _priceAmountMicros;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getPriceCurrencyCode()
    {
        _readLock.lock();
        try
        {
            return _priceCurrencyCode;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Null while the folio has no entitlement; an empty string once one was cleared.
     */
    public String getEntitlementType()
    {
        _readLock.lock();
        try
        {
            return _entitlementType;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getDownloadEntitlementType()
    {
        _readLock.lock();
        try
        {
            return _downloadEntitlementType;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getSubscriberId()
    {
        _readLock.lock();
        try
        {
            return _subscriberId;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getSubscriberType()
    {
        _readLock.lock();
        try
        {
            return _subscriberType;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public Date getCoverDate()
    {
        _readLock.lock();
        try
        {
            return _coverDate;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public Date getDate()
    {
        _readLock.lock();
        try
        {
            return _date;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public Date getLastUpdated()
    {
        _readLock.lock();
        try
        {
            return _lastUpdated;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public Version getFormatVersion()
    {
        _readLock.lock();
        try
        {
            return _formatVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public Version getTargetViewerVersion()
    {
        _readLock.lock();
        try
        {
            return _targetViewerVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public TargetDimension getTargetDimensions()
    {
        _readLock.lock();
        try
        {
            return _targetDimensions;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public SupportedOrientations getSupportedOrientations()
    {
        _readLock.lock();
        try
        {
            return _orientation;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public int getLandscapePreviewVersion()
    {
        _readLock.lock();
        try
        {
            return _landscapePreviewVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public int getPortraitPreviewVersion()
    {
        _readLock.lock();
        try
        {
            return _portraitPreviewVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * The size the server gives for the whole folio; until it has given one, the sum of the
     * sections.
     */
    @Override
    public long getDownloadSize()
    {
        _readLock.lock();
        try
        {
            // Any value from 0 up counts as given by the server, so 0 is returned as is. Only -1
            // falls through to the sum.
            if (_downloadSize > -1) return _downloadSize;
        }
        finally
        {
            _readLock.unlock();
        }
        // The sum is taken after the read lock is released, with each section reporting its own
        // size. For example, sections of 100 and 250 give 350.
        long downloadSize = 0;
        for (Section section : _getSections().values())
        {
            downloadSize += section.getDownloadSize();
        }
        return downloadSize;
    }
    
    public boolean hasSections()
    {
        _readLock.lock();
        try
        {
            return _hasSections;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isFree()
    {
        _readLock.lock();
        try
        {
            return _isFree;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isRightBinding()
    {
        _readLock.lock();
        try
        {
            return _isRightBinding;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * True once enough of the folio is downloaded to read it.
     */
    public boolean isViewable()
    {
        _readLock.lock();
        try
        {
            return _isViewable;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * A folio can be bought when it has a product id, is not free and carries no entitlement; the
     * store's price, when it has one, is only shown.
     */
    public boolean canPurchase()
    {
        _readLock.lock();
        try
        {
            // An empty entitlement counts as none. For example, a non-free folio with product id
            // "p" and entitlement "" can be bought, while entitlement "x" blocks the purchase.
            return !_isFree && !Strings.isNullOrEmpty(_productId) && Strings.isNullOrEmpty(_entitlementType);
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Whether this viewer can show the folio: its target viewer version is not newer than this
     * viewer's.
     */
    public boolean isCompatible()
    {
        _readLock.lock();
        try
        {
            // A folio that names no target version is treated as compatible. For example, target
            // 2.0 with viewer 2.1 gives a negative compareTo, so it is compatible, while target
            // 3.0 gives a positive one, so it is not.
            return _targetViewerVersion == null || _targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isDownloading()
    {
        // This is true while the current state-changing operation is a BaseFolioDownload of any
        // subtype, and false when there is none.
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }
    
    // Keys.
    
    /**
     * A key is accepted if it is valid for this folio or for the library.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        // The folio's own key is checked first. The library's key is consulted only when that
        // check fails.
        return super.validateKey(key) || _libraryModel.validateKey(key);
    }
    
    // Dao.
    
    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException
    {
        // Every folio returns the same shared DAO from getDao.
        return getDao();
    }
    
    /**
     * Persists the folio, then its sections (which persist their parts) and its articles. Each
     * writes only if it changed.
     */
    @Override
    public void persist() throws SQLException
    {
        super.persist();
        // Sections and articles are iterated over copies, so the live map and list can change
        // while rows are being written. Sections go before articles.
        for (Section section : new ArrayList<Section>(_getSections().values()))
        {
            section.persist();
        }
        for (Article article : new ArrayList<Article>(_getArticles()))
        {
            article.persist();
        }
    }
    
    /**
     * Deletes the folio's row and those of its sections and parts.
     */
    @Override
    public void unpersist() throws SQLException
    {
        // Copies are taken before any row is deleted. Each section's parts are deleted before the
        // section itself.
        List<Section> sections = new ArrayList<Section>(_getSections().values());
        List<Article> articles = new ArrayList<Article>(_getArticles());
        for (Section section : sections)
        {
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(section.getPartsMap().values()))
            {
                part.unpersist();
            }
            section.unpersist();
        }
        for (Article article : articles)
        {
            article.unpersist();
        }
        super.unpersist(); // last: a section loaded from the database looks its folio up by this row
    }
    
    // Object.
    
    @Override
    public String toString()
    {
        // getId takes the read lock, so toString is never called under this folio's write lock
        // here. It can still run while the folio's write lock is held by the same thread, as in
        // the warning log in fileInSection.
        return "[Folio " + getId() + "]";
    }
    
    // Injections.
    
    @Inject
    LibraryModel _libraryModel;
    
    /**
     * Used for sections and parts that updateWith creates. The constructor uses the factory it is
     * passed instead.
     */
    @Inject
    FolioFactory _folioFactory;
    
    /**
     * Creates the four operations started on the executor.
     */
    @Inject
    OperationFactory _operationFactory;
    
    // Private Variables.
    
    private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
    /**
     * Both this map and the article list are final, so the getters can hand out the same live
     * object for the folio's whole lifetime. Each load flag also serves as the monitor for its
     * one-time query.
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
    private final AtomicBoolean _haveLoadedArticles = new AtomicBoolean(false);
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
    
    /**
     * Not a database field. It is created in postConstruct.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    
    @DatabaseField(columnName="id") private String _id = null;
    @DatabaseField(columnName="productId") private String _productId = null;
    @DatabaseField(columnName="issueId") private String _issueId = null;
    @DatabaseField(columnName="magazineTitle") private String _magazineTitle = null;
    @DatabaseField(columnName="folioNumber") private String _folioNumber = null;
    @DatabaseField(columnName="description", dataType=DataType.LONG_STRING) private String _description = null;
    @DatabaseField(columnName="storeDescription", dataType=DataType.LONG_STRING) private String _storeDescription = null;
    @DatabaseField(columnName="filter") private String _filter = null;
    @DatabaseField(columnName="subpath") private String _subpath = null;
    @DatabaseField(columnName="price") private String _price = null;
    @DatabaseField(columnName="priceAmountMicros") private String _priceAmountMicros = null;
    @DatabaseField(columnName="priceCurrencyCode") private String _priceCurrencyCode = null;
    @DatabaseField(columnName="isFree") private boolean _isFree = false;
    @DatabaseField(columnName="entitlementType") private String _entitlementType = null;
    @DatabaseField(columnName="downloadEntitlementType") private String _downloadEntitlementType = null;
    @DatabaseField(columnName="subscriberId") private String _subscriberId = null;
    @DatabaseField(columnName="subscriberType") private String _subscriberType = null;
    @DatabaseField(columnName="coverDate") private Date _coverDate = null;
    @DatabaseField(columnName="date") private Date _date = null;
    @DatabaseField(columnName="lastUpdated") private Date _lastUpdated = null;
    @DatabaseField(columnName="formatVersion", dataType=DataType.SERIALIZABLE) private Version _formatVersion = null;
    @DatabaseField(columnName="targetViewerVersion", dataType=DataType.SERIALIZABLE) private Version _targetViewerVersion = null;
    @DatabaseField(columnName="targetDimensions", dataType=DataType.SERIALIZABLE) private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName="orientation") private SupportedOrientations _orientation = null;
    @DatabaseField(columnName="isRightBinding") private boolean _isRightBinding = false;
    @DatabaseField(columnName="hasSections") private boolean _hasSections = false;
    /**
     * -1 means the server has given no size.
     */
    @DatabaseField(columnName="downloadSize") private long _downloadSize = -1;
    /**
     * -1 means no preview version was given. Descriptors that leave the field out keep it.
     */
    @DatabaseField(columnName="landscapePreviewVersion") private int _landscapePreviewVersion = -1;
    @DatabaseField(columnName="portraitPreviewVersion") private int _portraitPreviewVersion = -1;
    /**
     * The column name differs from the field and getter name, so database queries must use
     * "isInstantViewable".
     */
    @DatabaseField(columnName="isInstantViewable") private boolean _isViewable = false;
    /**
     * The default is BEGINNING, which is non-null. setScrollPosition calls equals on the stored
     * value.
     */
    @DatabaseField(columnName="scrollPosition", dataType=DataType.SERIALIZABLE) private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
}
