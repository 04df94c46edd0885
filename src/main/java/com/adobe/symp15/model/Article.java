/*
 * Metadata goes through applyFields: each descriptor field passes through update, which returns
 * the value to keep and gathers PropertyChange entries for the change signal. Reads take _readLock
 * and writes take _writeLock. Change signals are dispatched only after the write lock is released,
 * so handlers never run while this article's write lock is held. The scroll position has its own
 * signal, created in postConstruct. Rows are read and written through a single static Dao, which
 * is built from the statically injected PersistenceManager.
 */
package com.adobe.symp15.model;

import android.net.Uri;

import com.adobe.symp15.foliomodel.LayoutType;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ModificationKey;
import com.adobe.symp15.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * One article of a folio, in reading order by index. Metadata and the reading position are stored;
 * tiles and layout policies come from the article's own manifest, which is parsed again each run
 * (isArticleManifestLoaded tells whether that happened).
 */
@DatabaseTable
public class Article extends FolioPart<Article>
{
    // Statics.
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Created on the first getDao call and reused afterwards.
     */
    static Dao<Article, String> _dao = null;
    
    /**
     * The static _persistenceManager must already be injected before the first call, or createDao
     * is called on null.
     */
    public static Dao<Article, String> getDao() throws SQLException
    {
        // All Article instances share one Dao; later calls return the cached one.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }
    
    // Constructors.
    
    Article() {}
    
    /**
     * Fields are applied here, after super returns, because Article's field initializers (such as
     * _index = -1) run only then and would reset any value set before them.
     */
    Article(ArticleDescriptor descriptor, Folio folio)
    {
        super(descriptor, folio);
        // Nobody listens yet, so the changes are dropped.
        applyFields(descriptor, new ArrayList<PropertyChange<Article>>());
    }
    
    // Post Construct.
    
    @Override
    public void postConstruct()
    {
        // Order matters: the article is registered before the part's own postConstruct runs, and
        // the scroll signal is created last.
        addToCache(Article.class);
        super.postConstruct();
        // Until this runs, _scrollPositionChangedSignal is null, so a setScrollPosition that
        // changes the position or forces a dispatch would fail when it dispatches.
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }
    
    // Update.
    
    /**
     * Adds the article's own fields to the part's fields; a null field leaves the value as it is.
     * This covers both the server's metadata and the parsed article manifest.
     */
    @Override
    protected void applyFields(ArticleDescriptor descriptor, List<PropertyChange<Article>> changes)
    {
        // The part's fields are applied first, so their changes come first in the list, ahead of
        // the article's own.
        super.applyFields(descriptor, changes);
        // Each field takes whatever update returns; changes collects what update reports, so one
        // dispatch of the list can cover the whole descriptor.
        _index = update(changes, "index", _index, descriptor.index);
        _title = update(changes, "title", _title, descriptor.title);
        _description = update(changes, "description", _description, descriptor.description);
        _author = update(changes, "author", _author, descriptor.author);
        _kicker = update(changes, "kicker", _kicker, descriptor.kicker);
        _hasPhoto = update(changes, "hasPhoto", _hasPhoto, descriptor.hasPhoto);
        _hasVideo = update(changes, "hasVideo", _hasVideo, descriptor.hasVideo);
        _hasAudio = update(changes, "hasAudio", _hasAudio, descriptor.hasAudio);
        _hasSlideshow = update(changes, "hasSlideshow", _hasSlideshow, descriptor.hasSlideshow);
        _isAdvertisement = update(changes, "isAdvertisement", _isAdvertisement, descriptor.isAdvertisement);
        _hideFromToc = update(changes, "hideFromToc", _hideFromToc, descriptor.hideFromToc);
        _isTrustedContent = update(changes, "isTrustedContent", _isTrustedContent, descriptor.isTrustedContent);
        _orientations = update(changes, "orientations", _orientations, descriptor.orientations);
        _portraitPages = update(changes, "portraitPages", _portraitPages, descriptor.portraitPages);
        _landscapePages = update(changes, "landscapePages", _landscapePages, descriptor.landscapePages);
        _isPortraitSmoothscrolling = update(changes, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, descriptor.isPortraitSmoothscrolling);
        _isLandscapeSmoothscrolling = update(changes, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, descriptor.isLandscapeSmoothscrolling);
        _portraitLayoutPolicy = update(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, descriptor.portraitLayoutPolicy);
        _landscapeLayoutPolicy = update(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, descriptor.landscapeLayoutPolicy);
        _portraitTiles = update(changes, "portraitTiles", _portraitTiles, descriptor.portraitTiles);
        _landscapeTiles = update(changes, "landscapeTiles", _landscapeTiles, descriptor.landscapeTiles);
        _targetDimensions = update(changes, "targetDimensions", _targetDimensions, descriptor.targetDimensions);
        _formatVersion = update(changes, "formatVersion", _formatVersion, descriptor.formatVersion);
        _targetViewerVersion = update(changes, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion);
        _portraitThumbnail = update(changes, "portraitThumbnail", _portraitThumbnail, descriptor.portraitThumbnail);
        _landscapeThumbnail = update(changes, "landscapeThumbnail", _landscapeThumbnail, descriptor.landscapeThumbnail);
        _tocThumbnail = update(changes, "tocThumbnail", _tocThumbnail, descriptor.tocThumbnail);
        _lastUpdated = update(changes, "lastUpdated", _lastUpdated, descriptor.lastUpdated);
        _alwaysDisplayOverlays = update(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, descriptor.alwaysDisplayOverlays);
        _enableZooming = update(changes, "enableZooming", _enableZooming, descriptor.enableZooming);
    }
    
    /**
     * Marks the article's manifest as parsed (or not); listeners read the tiles and layout on the
     * "isArticleManifestLoaded" change.
     */
    public void setArticleManifestLoaded(ModificationKey key, boolean isArticleManifestLoaded)
    {
        // The key is checked before the lock is taken; a wrong key throws and leaves the flag and
        // listeners untouched.
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
        List<PropertyChange<Article>> changes = null;
        _writeLock.lock();
        try
        {
            // Setting the value the article already has builds no change list, so nothing is
            // dispatched.
            if (_isArticleManifestLoaded != isArticleManifestLoaded)
            {
                changes = PropertyChange.createList(this, "isArticleManifestLoaded", _isArticleManifestLoaded, isArticleManifestLoaded);
                _isArticleManifestLoaded = isArticleManifestLoaded;
            }
        }
        finally
        {
            // The lock is released before the dispatch, so handlers that call the getters run
            // without this article's write lock held.
            _writeLock.unlock();
            if (changes != null)
            {
                _changedSignal.dispatch(changes);
            }
        }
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
     * themselves. An equal position is dispatched only when forced, e.g. to carry its options.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceDispatch)
    {
        // The old value is captured under the same lock as the write, so listeners get the exact
        // pair that was swapped.
        ScrollPosition oldScrollPosition;
        boolean changed;
        _writeLock.lock();
        try
        {
            oldScrollPosition = _scrollPosition;
            // Equality decides both persistence and dispatch. For example, BEGINNING set again
            // with forceDispatch false stores the new instance but changes and announces nothing.
            changed = !oldScrollPosition.equals(scrollPosition);
            // The new instance is stored even when it equals the old one, so the caller's object
            // is the one kept.
            _scrollPosition = scrollPosition;
            // Only a real change clears _persisted, so a forced dispatch of an equal position does
            // not mark the row for saving.
            if (changed) _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
        // The dispatch happens outside the lock, with the sender passed on, so a handler can tell
        // its own updates from others.
        if (changed || forceDispatch)
        {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, scrollPosition, sender));
        }
    }
    
    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
    {
        return _scrollPositionChangedSignal;
    }
    
    /**
     * The anchor an HTML article should open at; it is handed out once.
     */
    public void setNamedAnchor(String namedAnchor)
    {
        // Setting replaces any anchor that has not been handed out yet.
        _writeLock.lock();
        try
        {
            _namedAnchor = namedAnchor;
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    public String getAndResetNamedAnchor()
    {
        // The write lock makes the read and the clear one step. After setNamedAnchor("a"), the
        // first call returns "a" and any later call returns null until the next set.
        _writeLock.lock();
        try
        {
            String namedAnchor = _namedAnchor;
            _namedAnchor = null;
            return namedAnchor;
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    /**
     * The live set of page numbers viewed in this run; whoever sets a bit calls
     * pagesViewedWasModified.
     */
    public BitSet getPagesViewed()
    {
        return _pagesViewed;
    }
    
    public void pagesViewedWasModified()
    {
        // The old value is null because the set is changed in place and no earlier copy exists;
        // the new value is the live set itself.
        _changedSignal.dispatch(PropertyChange.<Article>createList(this, "pagesViewed", null, _pagesViewed));
    }
    
    // Getters.
    
    public int getIndex()
    {
        // Each getter holds the read lock only for its single field, so values read by two
        // separate getters may come from different updates.
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getTitle()
    {
        _readLock.lock();
        try
        {
            return _title;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getKicker()
    {
        _readLock.lock();
        try
        {
            return _kicker;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * A file Uri for the TOC thumbnail, which lies in the article's folder; null when there is
     * none.
     */
    public Uri getTocThumbnail()
    {
        // Only the file name is copied under the lock; the root lookup and the file creation run
        // outside it.
        String tocThumbnail;
        _readLock.lock();
        try
        {
            tocThumbnail = _tocThumbnail;
        }
        finally
        {
            _readLock.unlock();
        }
        File root = getRoot();
        // With no thumbnail name or no root folder, there is no file to point at, so the result is
        // null rather than an error.
        if (tocThumbnail == null || root == null) return null;
        // The stored name is resolved against the article's root, so moving the folder changes the
        // Uri without a database change.
        return Uri.fromFile(_fileUtils.createFile(root, tocThumbnail));
    }
    
    public boolean hideFromToc()
    {
        _readLock.lock();
        try
        {
            return _hideFromToc;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isAdvertisement()
    {
        _readLock.lock();
        try
        {
            return _isAdvertisement;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isTrustedContent()
    {
        _readLock.lock();
        try
        {
            return _isTrustedContent;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Listeners that care about the manifest can check this before reading the tiles or layout
     * policies, which stay null until then.
     */
    public boolean isArticleManifestLoaded()
    {
        _readLock.lock();
        try
        {
            return _isArticleManifestLoaded;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public SupportedOrientations getOrientations()
    {
        _readLock.lock();
        try
        {
            return _orientations;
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
    
    /**
     * -1 until the manifest sets it; then the tile count is used.
     */
    public int getPortraitPages()
    {
        // After the manifest is parsed, a value of -1 here still means the manifest gave no page
        // count.
        _readLock.lock();
        try
        {
            return _portraitPages;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public int getLandscapePages()
    {
        _readLock.lock();
        try
        {
            return _landscapePages;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isPortraitSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return _isPortraitSmoothscrolling;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isLandscapeSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return _isLandscapeSmoothscrolling;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isZoomingEnabled()
    {
        _readLock.lock();
        try
        {
            return _enableZooming;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Null until the manifest is parsed.
     */
    public LayoutType getPortraitLayoutPolicy()
    {
        // A null result has to be handled by callers that run before the manifest is parsed.
        _readLock.lock();
        try
        {
            return _portraitLayoutPolicy;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public LayoutType getLandscapeLayoutPolicy()
    {
        _readLock.lock();
        try
        {
            return _landscapeLayoutPolicy;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Null until the manifest is parsed.
     */
    public List<Tile> getPortraitTiles()
    {
        _readLock.lock();
        try
        {
            return _portraitTiles;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public List<Tile> getLandscapeTiles()
    {
        _readLock.lock();
        try
        {
            return _landscapeTiles;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    // Dao.
    
    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException
    {
        // FolioPart reaches this class's shared static Dao through this method.
        return getDao();
    }
    
    // Private Variables.
    
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    
    /**
     * The fields up to _pagesViewed have no DatabaseField, so they start at these values each time
     * an article is loaded from the database.
     */
    private boolean _isArticleManifestLoaded = false;
    private List<Tile> _portraitTiles = null;
    private List<Tile> _landscapeTiles = null;
    private LayoutType _portraitLayoutPolicy = null;
    private LayoutType _landscapeLayoutPolicy = null;
    /**
     * Not stored: a pending anchor does not survive a reload.
     */
    private String _namedAnchor = null;
    /**
     * Final, so getPagesViewed always returns this same set; it is never stored and starts empty.
     */
    private final BitSet _pagesViewed = new BitSet();
    
    /**
     * SERIALIZABLE columns hold the object's Java serialized form, so changing the serialized form
     * of ScrollPosition, TargetDimension or Version affects reading rows already stored.
     */
    @DatabaseField(columnName="articleScrollPosition", dataType=DataType.SERIALIZABLE) private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
    @DatabaseField(columnName="orientations") private SupportedOrientations _orientations = null;
    @DatabaseField(columnName="title") private String _title = null;
    @DatabaseField(columnName="description", dataType=DataType.LONG_STRING) private String _description = null;
    @DatabaseField(columnName="author") private String _author = null;
    @DatabaseField(columnName="kicker") private String _kicker = null;
    @DatabaseField(columnName="hasPhoto") private boolean _hasPhoto = false;
    @DatabaseField(columnName="hasVideo") private boolean _hasVideo = false;
    @DatabaseField(columnName="hasAudio") private boolean _hasAudio = false;
    @DatabaseField(columnName="hasSlideshow") private boolean _hasSlideshow = false;
    @DatabaseField(columnName="isAdvertisement") private boolean _isAdvertisement = false;
    @DatabaseField(columnName="hideFromToc") private boolean _hideFromToc = false;
    /**
     * -1 is the "not set" value that getPortraitPages hands out until the manifest provides a
     * count.
     */
    @DatabaseField(columnName="portraitPages") private int _portraitPages = -1;
    @DatabaseField(columnName="landscapePages") private int _landscapePages = -1;
    /**
     * Column names are the stored keys and differ from the field names here; a field can be
     * renamed freely, but renaming a column cuts it off from existing rows.
     */
    @DatabaseField(columnName="portraitSmoothScrolling") private boolean _isPortraitSmoothscrolling = false;
    @DatabaseField(columnName="landscapeSmoothScrolling") private boolean _isLandscapeSmoothscrolling = false;
    @DatabaseField(columnName="targetDimensions", dataType=DataType.SERIALIZABLE) private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName="formatVersion", dataType=DataType.SERIALIZABLE) private Version _formatVersion = null;
    @DatabaseField(columnName="targetViewerVersion", dataType=DataType.SERIALIZABLE) private Version _targetViewerVersion = null;
    /**
     * Thumbnail columns hold names relative to the article's root, as getTocThumbnail resolves
     * them.
     */
    @DatabaseField(columnName="portraitThumbnail") private String _portraitThumbnail = null;
    @DatabaseField(columnName="landscapeThumbnail") private String _landscapeThumbnail = null;
    @DatabaseField(columnName="tocThumbnail") private String _tocThumbnail = null;
    @DatabaseField(columnName="lastUpdated") private Date _lastUpdated = null;
    @DatabaseField(columnName="alwaysDisplayOverlays") private boolean _alwaysDisplayOverlays = false;
    @DatabaseField(columnName="enableZooming") private boolean _enableZooming = false;
    /**
     * -1 until a descriptor gives an index, so an article that has never been updated sorts before
     * index 0.
     */
    @DatabaseField(columnName="index") private int _index = -1;
    @DatabaseField(columnName="isTrustedContent") private boolean _isTrustedContent = false;
}
