/*
 * Models a purchased subscription as a database row, identified by product id and start date,
 * whose end date later receipts can move. Instances come either from the database through the
 * no-argument constructor, which marks them as persisted, or from a subscription receipt, which
 * marks them as unpersisted. postConstruct has to run before the change signal or the hash key are
 * used: it caches instances that already have a database id, builds the hash key and creates the
 * signal from the injected factory. Every modification needs a key that the injected library model
 * accepts.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.persistence.ModelObjectCache;
import com.adobe.symp15.persistence.Persistable;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.persistence.PostConstruct;
import com.adobe.symp15.purchasing.Product;
import com.adobe.symp15.purchasing.Receipt;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Subscription implements Persistable, PostConstruct
{
    // Statics.
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Shared by all subscriptions, keyed by the integer id and built on first use;
     * _persistenceManager must be injected before then.
     */
    static Dao<Subscription, Integer> _dao = null;
    
    public static Dao<Subscription, Integer> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Subscription.class, Integer.class);
        }
        return _dao;
    }
    
    // Constructors.
    
    Subscription()
    {
        // A row read from the database already matches storage, so persist skips it.
        _persisted.set(true);
    }
    
    Subscription(Receipt receipt)
    {
        // Only subscription receipts are accepted. The id stays -1 until the row is saved, so
        // postConstruct will not cache this instance.
        if (receipt.type != Product.Type.SUBSCRIPTION) throw new IllegalArgumentException("Subscription receipt needed.");
        _productId = receipt.productId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
        
        _persisted.set(false);
    }
    
    // Post Construct.
    
    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        
        // An id of -1 means the row was never saved, so there is no key to cache it under. The
        // cast requires the DAO's object cache to be a ModelObjectCache.
        if (_id != -1)
        {
            try
            {
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(Subscription.class, _id, this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
            }
        }
        
        // The hash key covers only product id and start date, the two fields updateWith refuses to
        // change, so it stays valid when the end date moves.
        _hashKey = new SubscriptionHashKey(_productId, _startDate);
        _changedSignal = _signalFactory.createSignal();
    }
    
    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }
    
    // Update.
    
    public boolean updateWith(ModificationKey key, Receipt receipt)
    {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
        
        List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
        
        // For example, a receipt with the same product but another start date throws here, before
        // anything changes.
        if (!receipt.productId.equals(_productId) || !receipt.subscriptionStartDate.equals(_startDate))
        {
            throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
        }
        
        // A null end date in the receipt leaves the current one. A later end date gives one
        // endDate change carrying the old and new values, and dispatching it needs the signal made
        // in postConstruct.
        if (receipt.subscriptionEndDate != null && !receipt.subscriptionEndDate.equals(_endDate))
        {
            changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
            _endDate = receipt.subscriptionEndDate;
        }
        
        boolean dispatch = false;
        if (changes.size() > 0)
        {
            dispatch = true;
            _changedSignal.dispatch(changes);
        }
        
        return dispatch;
    }
    
    // Getters.
    
    public Date getEndDate()
    {
        return _endDate;
    }
    
    // Internal Getters.
    
    public SubscriptionHashKey getHashKey()
    {
        return _hashKey;
    }
    
    // Signals.
    
    public Signal<List<PropertyChange<Subscription>>> getChangedSignal()
    {
        return _changedSignal;
    }
    
    // Object.
    
    @Override
    public String toString()
    {
        return com.google.common.base.MoreObjects.toStringHelper(this)
                .add("productId", _productId)
                .add("startDate", _startDate)
                .add("endDate", _endDate)
            .toString();
    }
    
    @Override
    public int hashCode()
    {
        // The hash and equals include the end date, unlike SubscriptionHashKey, so two objects for
        // the same subscription with different end dates are not equal.
        return Objects.hashCode(_productId, _startDate, _endDate);
    }
    
    @Override
    public boolean equals(Object other)
    {
        boolean equals = false;
        if (other instanceof Subscription)
        {
            Subscription otherSubscription = (Subscription)other;
            equals = Objects.equal(_productId, otherSubscription._productId) &&
              Objects.equal(_startDate, otherSubscription._startDate) &&
              Objects.equal(_endDate, otherSubscription._endDate);
        }
        
        return equals;
    }
    
    // Dao.
    
    public void persist() throws SQLException
    {
        // The flag is set before the write, so only the first call after a change writes the row.
        // If createOrUpdate throws, the flag stays true and a later call does not retry.
        if (!_persisted.getAndSet(true))
        {
            synchronized (_persistenceLock)
            {
                getDao().createOrUpdate(this);
            }
        }
    }
    
    public void unpersist() throws SQLException
    {
        // Uses the same lock as persist, so a delete and a write for this instance never overlap.
        synchronized (_persistenceLock)
        {
            getDao().delete(this);
        }
    }
    
    public boolean validateKey(ModificationKey key)
    {
        return _libraryModel.validateKey(key);
    }
    
    // Inner Types.
    
    public static class SubscriptionHashKey
    {
        /**
         * Identifies a subscription by product and start date alone; equality uses null-safe
         * comparison of both fields.
         */
        public SubscriptionHashKey(String productId, Date startDate)
        {
            _productId = productId;
            _startDate = startDate;
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hashCode(_productId, _startDate);
        }
        
        @Override
        public boolean equals(Object other)
        {
            boolean equals = false;
            if (other instanceof SubscriptionHashKey)
            {
                SubscriptionHashKey otherKey = (SubscriptionHashKey)other;
                equals = Objects.equal(_productId, otherKey._productId) &&
                    Objects.equal(_startDate, otherKey._startDate);
            }
            
            return equals;
        }
        
        /**
         * Both fields are final, so the hash value cannot change while the key sits in a
         * hash-based collection.
         */
        protected final String _productId;
        protected final Date _startDate;
    }
    
    // Injections.
    
    @Inject @SuppressWarnings("unused")
    LibraryModel _libraryModel;
    
    @Inject @SuppressWarnings("unused")
    SignalFactory _signalFactory;
    
    // Private Variables.
    
    @DatabaseField(generatedId=true) private int _id = -1;
    
    private final Object _persistenceLock = new Object();
    
    /**
     * True when the stored row matches this object; persist writes only while it is false.
     */
    protected AtomicBoolean _persisted = new AtomicBoolean(false);
    
    private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
    
    private SubscriptionHashKey _hashKey;
    
    /**
     * Set by postConstruct, so shouldPostConstruct returns false after the first run.
     */
    private boolean _hasPostConstructed = false;
    
    /**
     * Product id and start date form a unique combination in the table, matching the fields of the
     * hash key.
     */
    @DatabaseField(columnName="productId", uniqueCombo=true) protected String _productId;
    @DatabaseField(columnName="startDate", uniqueCombo=true) protected Date _startDate;
    @DatabaseField(columnName="endDate") protected Date _endDate;
}
