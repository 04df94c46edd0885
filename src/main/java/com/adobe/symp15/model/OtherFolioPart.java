package com.adobe.symp15.model;

import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A folio part that is not an article, such as the resources shared by the folio's HTML.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart>
{
    // Statics.
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Created on the first getDao call and reused afterwards.
     */
    static Dao<OtherFolioPart, String> _dao = null;
    
    public static Dao<OtherFolioPart, String> getDao() throws SQLException
    {
        // _persistenceManager must be injected before the first call, otherwise this throws
        // NullPointerException.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }
    
    // Constructors.
    
    OtherFolioPart() {}
    
    OtherFolioPart(ArticleDescriptor descriptor, Folio folio)
    {
        super(descriptor, folio);
    }
    
    // Post Construct.
    
    @Override
    public void postConstruct()
    {
        // The part is added to the cache under this class before the shared post-construct steps
        // run.
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }
    
    // Dao.
    
    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException
    {
        // This lets the shared ContentImpl code save and load through the same dao that getDao
        // returns.
        return getDao();
    }
}
