/*
 * Keeps the library's in-memory state, folios keyed by id and subscriptions keyed by hash key, and
 * loads each map lazily from the database on first access. Changes are gated by a ModificationKey:
 * registerOperation hands the current key to the one registered state-changing operation, and
 * operationComplete replaces the key so that operation's copy stops validating. Sign-in, sign-out,
 * subscription and state-changing operation changes are announced as PropertyChange lists on one
 * changed signal. The constructor receives only the signal factory and authentication provider;
 * the remaining collaborators are assigned to fields by member injection after construction.
 * Locking uses the two AtomicBoolean load flags as monitors plus the instance monitor.
 */
package com.adobe.symp15.library.model;

import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.operation.LibraryUpdate;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.Operation.DoubleStartException;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.library.operation.OperationOwner;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.library.operation.SignOut;
import com.adobe.symp15.library.operation.Subscribe;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.model.Subscription;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.purchasing.PurchasingService;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.Signal.Handler;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.SignalFactory.SignalImpl;
import com.adobe.symp15.signal.collection.SignalingHashMap;
import com.adobe.symp15.signal.collection.SignalingMap;
import com.adobe.symp15.utils.AssetUtils;
import com.adobe.symp15.utils.ModificationKey;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel implements OperationOwner {

    /**
     * Used both as the "loaded" flag and as the lock for the subscription load. It is set to true
     * before the load runs, so a load that fails with SQLException is not retried later.
     */
    protected AtomicBoolean _haveLoadedSubscriptions;
    /**
     * Compared by identity in validateKey. It is never null, because it is set in the constructor
     * and replaced with a new instance in operationComplete.
     */
    protected ModificationKey _modificationKey;
    /**
     * At most one at a time. While it is non-null, update, signIn, subscribe and _signOut start
     * nothing and return null.
     */
    protected Operation<?> _currentStateChangingOperation;

    /**
     * The injected fields below are assigned by member injection after the constructor returns, so
     * the constructor must not use them.
     */
    @Inject
    AssetUtils _assetUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    FolioFactory _folioFactory;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Holds every registered operation, state-changing or not, keyed by operation id. Entries
     * leave only through operationComplete.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations;

    private final SignalingHashMap<String, Folio> _folios;
    /**
     * Same role for folios as _haveLoadedSubscriptions has for subscriptions: it is the one-shot
     * load flag and the lock for the load.
     */
    private AtomicBoolean _haveLoadedFolios;
    /**
     * Created from the constructor's signalFactory parameter, because the injected _signalFactory
     * field is still unset when the constructor runs.
     */
    private final SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions;
    /**
     * Null until set through the key-checked setter. Reads and writes both go through the instance
     * monitor.
     */
    private String _serverLastModifiedDate;
    /**
     * The subscription chosen by refreshIsCurrentlySubscribed. The model listens to its changed
     * signal only while it stays active.
     */
    private Subscription _activeSubscription;

    /**
     * Attached with addOnce to a cancelled LibraryUpdate's removed signal. When it fires it calls
     * _signOut, which still starts nothing if a state-changing operation is registered at that
     * moment.
     */
    private final Handler<Operation<Void>> _chainedSignOutHandler = new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> object) {
            _signOut();
        }
    };

    /**
     * Only endDate matters, because the active subscription is chosen by having a null end date;
     * any other property change is ignored.
     */
    private final Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Handler<List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> signalParam) {
            for (PropertyChange<Subscription> spc : signalParam)
                if (spc.getPropertyName().equals("endDate"))
                    refreshIsCurrentlySubscribed();
        }
    };

    /**
     * Re-emits the provider's authentication change as an isSignedIn change. The old value is
     * taken as the negation of the new one, not read from earlier state.
     */
    private final Handler<Boolean> _authenticationChangedHandler = new Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isAuthenticated) {
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isAuthenticated, isAuthenticated));
        }

    };
    /**
     * Also read by isSignedIn, so that value always comes live from the provider.
     */
    final AuthenticationProvider _authenticationProvider;

    /**
     * The handler fields are already set when this body runs, because field initializers execute
     * before the constructor body. Registering the authentication handler here makes the model
     * report sign-in changes from the moment it is built.
     */
    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        _currentStateChangingOperation = null;
        _haveLoadedFolios = new AtomicBoolean(false);
        _haveLoadedSubscriptions = new AtomicBoolean(false);
        _modificationKey = new ModificationKey();
        _folios = new SignalingHashMap<String, Folio>();
        _currentOperations = new SignalingHashMap<String, Operation<?>>();
        _serverLastModifiedDate = null;
        _activeSubscription = null;
        _changedSignal = signalFactory.<List<PropertyChange<LibraryModel>>> createSignal();
        _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }


    /**
     * Both paths return the same _folios instance, since _getFolios returns that field. A database
     * failure therefore yields the live map, possibly empty or partly filled.
     */
    public SignalingMap<String, Folio> getFolios() {
        SignalingHashMap<String, Folio> result = _folios;
        try {
            result = _getFolios();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
        return result;

    }

    /**
     * The flag monitor makes concurrent first callers wait until the single load finishes, so none
     * of them sees a half-filled map. The inner lock on this keeps the load's puts apart from the
     * key-checked mutators, which lock this too.
     */
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        synchronized (_haveLoadedFolios) {
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {
                        // Load the persisted Folio objects
                        final Iterator<Folio> folioIterator = Folio.getDao().iterator();
                        while (folioIterator.hasNext()) {
                            Folio folio = folioIterator.next();
                            // A folio is kept if it is marked for persisting or has an installed
                            // version above -1, so version 0 counts as installed. For example,
                            // shouldPersist false with version -1 means the folio is unpersisted
                            // and left out of the map.
                            if (folio.shouldPersist()) {
                                _folios.put(folio.getId(), folio);
                            } else if (folio.getInstalledVersion() > -1) {
                                _folios.put(folio.getId(), folio);
                            } else {
                                // neither marked for persisting nor installed, so it is dropped from the database
                                folio.unpersist();
                            }
                        }
                    } catch (SQLException e) {
                        // The flag is already true, so the map keeps whatever was read before the
                        // error and the load is not attempted again.
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }

    /**
     * @return Subscriptions for this user, both current and expired
     */
    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    /**
     * @return the live map of subscriptions, loading the subscriptions out of the database
     * if they haven't been loaded already.
     */
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        // Same one-shot pattern as _getFolios, with both the reads and the refresh inside the
        // instance lock.
        synchronized (_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    synchronized (this) {
                        // Load the persisted Subscription objects
                        final Iterator<Subscription> subscriptionIterator = Subscription.getDao().iterator();
                        while (subscriptionIterator.hasNext()) {
                            Subscription sub = subscriptionIterator.next();
                            _subscriptions.put(sub.getHashKey(), sub);
                        }
                        // refreshIsCurrentlySubscribed calls back into this method. Because the
                        // flag is already true and both monitors are reentrant, that call just
                        // returns the map.
                        refreshIsCurrentlySubscribed();
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }

    /**
     * Listeners receive lists of PropertyChange describing isSignedIn, isCurrentlySubscribed or
     * currentStateChangingOperation transitions.
     */
    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Adds folios to this model.
     *
     * @param modificationKey the key to allow changes to be made to the Model
     * @param folios          the folios to add, keyed by their id
     */
    public void addFolios(ModificationKey modificationKey, List<Folio> folios) {
        // Only the exact key instance currently held by the model passes; an earlier operation's
        // key is rejected.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        try {
            // create the FoliosHashMap
            Map<String, Folio> temp = new HashMap<String, Folio>();
            for (Folio f : folios) {
                temp.put(f.getId(), f);
            }

            // The persisted folios are loaded before the putAll, so a persisted folio with the
            // same id cannot later overwrite a newly added one.
            SignalingHashMap<String, Folio> foliosMap = _getFolios();
            synchronized (this) {
                foliosMap.putAll(temp);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }


    /**
     * Removes folios from this model. Allowed with the model's key, or when every folio
     * accepts the given key.
     *
     * @param modificationKey the key to allow changes to be made to the Model
     */
    public void removeFolios(ModificationKey modificationKey, List<Folio> folios) {
        // The call passes with the model's key, or when every listed folio accepts the key. With a
        // wrong key and an empty list the loop never runs, so the method throws. With three folios
        // where the second rejects the key, the loop stops there and the method throws.
        boolean hasKey = validateKey(modificationKey);
        if (!hasKey) {
            for (Folio f : folios) {
                hasKey = f.validateKey(modificationKey);
                if (!hasKey) {
                    break;
                }
            }
        }
        if (!hasKey) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            List<String> keysToRemove = new ArrayList<String>();
            for (Folio f : folios) {
                keysToRemove.add(f.getId());
            }
            SignalingHashMap<String, Folio> foliosMap = _getFolios();
            synchronized (this) {
                foliosMap.removeAll(keysToRemove);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }

    /**
     * Adds subscriptions to this model.
     *
     * @param modificationKey the key to allow changes to be made to the Model
     */
    public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
        // Same key rule as addFolios. Unlike removeFolios, there is no per-item key fallback here.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // create the subscriptions map
        Map<Subscription.SubscriptionHashKey, Subscription> temp = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription s : subscriptions) {
            temp.put(s.getHashKey(), s);
        }

        // Loading first keeps persisted subscriptions from replacing the added ones. Refreshing
        // inside the same lock means the active subscription is re-chosen right after the map
        // changes.
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subsMap = _getSubscriptions();
        synchronized (this) {
            subsMap.putAll(temp);
            refreshIsCurrentlySubscribed();
        }
    }


    /**
     * @param modificationKey the key to allow changes to be made to the Model
     */
    public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
        // Only the model's current key is accepted here.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<Subscription.SubscriptionHashKey> keysToRemove = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription f : subscriptions) {
            keysToRemove.add(f.getHashKey());
        }
        // Removing the active subscription's key makes the following refresh pick another
        // subscription with no end date, or clear the active one.
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subsMap = _getSubscriptions();
        synchronized (this) {
            subsMap.removeAll(keysToRemove);
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * Kicks off the process of updating the library from the Server.  The update is
     * executed asynchronously.
     *
     * @return the Operation that has been started, null if already running
     */
    public LibraryUpdate update() {
        // The method returns null both when a state-changing operation is registered and when
        // start throws DoubleStartException, which is logged as a warning.
        if (getCurrentStateChangingOperation() == null) {
            LibraryUpdate libUpdate = _operationFactory.createUpdate(this);
            try {
                libUpdate.start(_executor);
                return libUpdate;
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Kicks off the process of signing in a user.  The sign in is executed asynchronously.
     *
     * @return the Operation that has been started, null if already running
     */
    public SignIn signIn(String userId, String password) {
        // Same guard and null-return rules as update.
        if (getCurrentStateChangingOperation() == null) {
            SignIn signIn = _operationFactory.createSignIn(userId, password, null);
            try {
                signIn.start(_executor);
                return signIn;
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Kicks off the process of signing out a user.  If a Library Update is running, it is
     * cancelled and the sign out is started once the update has been removed.
     * <p/>
     * The sign out is executed asynchronously.
     *
     * @return the Operation that has been started, null if already running or will run in the future
     */
    public SignOut signOut() {
        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        // With nothing running, sign-out starts now. Otherwise the running operation decides
        // whether sign-out is chained or simply refused.
        return currentStateChangingOperation == null ? _signOut() : handleSignOutWhileRunning(currentStateChangingOperation);
    }

    private SignOut handleSignOutWhileRunning(final Operation<?> currentStateChangingOperation) {
        // Only a LibraryUpdate is cancelled and chained. Any other state-changing operation makes
        // sign-out return null and schedules nothing.
        if (currentStateChangingOperation instanceof LibraryUpdate) {
            ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);
            // The handler is attached before cancel, so a removal dispatched during cancel is
            // still caught.
            currentStateChangingOperation.cancel();
        }
        return null;
    }

    private SignOut _signOut() {
        // This is checked again because the method also runs from the chained handler, after some
        // time has passed.
        if (getCurrentStateChangingOperation() == null) {
            SignOut signOut = _operationFactory.createSignOut();
            try {
                signOut.start(_executor);
                return signOut;
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Kicks off the processed of subscribing a user to a product.
     *
     * @param productIdentifier the SKU or product identifier to purchase
     * @param responseOwner     the handler for the Purchasing Service response
     * @return the Operation that has been created, null if another one is already running
     */
    public Subscribe subscribe(String productIdentifier, PurchasingService.PurchaseResponse responseOwner) {
        // Unlike update, signIn and _signOut, this returns the created operation even when start
        // threw DoubleStartException.
        if (getCurrentStateChangingOperation() == null) {
            Subscribe subscribe = _operationFactory.createSubscribe(this, productIdentifier, responseOwner);
            try {
                subscribe.start(_executor);
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
            return subscribe;
        }
        return null;
    }

    /**
     * Identity comparison, so an equal but different key fails. Null always fails because the
     * field is never null.
     */
    public synchronized boolean validateKey(ModificationKey modificationKey) {
        return modificationKey == _modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /**
     * Calling this for a state-changing operation while one is registered throws. The signal is
     * dispatched after the put, while the model's monitor is still held.
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> signalParam = null;

        if (operation.isStateChanging()) {
            if (_currentStateChangingOperation != null) {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }

            _currentStateChangingOperation = operation;
            // Handing over the current key is what allows the operation's callbacks to pass
            // validateKey in the mutators.
            _currentStateChangingOperation.provideKey(_modificationKey);
            signalParam = PropertyChange.createList(this, "currentStateChangingOperation",
                    null, _currentStateChangingOperation);
        }

        // Operations that are not state-changing are recorded here too, but they receive no key
        // and cause no dispatch.
        this._currentOperations.put(operation.getId(), operation);
        if (null != signalParam) {
            _changedSignal.dispatch(signalParam);
        }
    }


    /**
     * A new key is made only when the finished operation is the state-changing one, which
     * invalidates the key it was given. Other completions only leave the map.
     */
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        this._currentOperations.remove(operation.getId());
        if (_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> signalParam = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(signalParam);
        }
    }

    /**
     * @return the serverLastModifiedDate
     */
    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    /**
     * @param serverLastModifiedDate the serverLastModifiedDate to set
     */
    public void setServerLastModifiedDate(ModificationKey modificationKey, String serverLastModifiedDate) {
        // The key is checked outside the lock, and the write happens under the same monitor the
        // synchronized getter uses.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized (this) {
            this._serverLastModifiedDate = serverLastModifiedDate;
        }
    }

    /**
     * Always read live from the provider; the model caches no sign-in state.
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Triggers the lazy load when needed, so the answer reflects persisted subscriptions even if
     * nothing has read the map yet.
     */
    public boolean isCurrentlySubscribed() {
        if (!_haveLoadedSubscriptions.get()) {
            this._getSubscriptions(); //Will load all the subscriptions from the DB and refreshIsCurrentlySubscribed()
        }
        return _activeSubscription != null;
    }

    /**
     * Picks the first subscription without an end date as the active one and dispatches
     * an "isCurrentlySubscribed" change when the active subscription changed.
     */
    private void refreshIsCurrentlySubscribed() {
        // The active subscription is the first one with a null end date in the map's iteration
        // order. For example, a map whose only subscription has an end date moves the active
        // subscription from some value to null, which dispatches isCurrentlySubscribed from true
        // to false.
        boolean is_currently_subscribed = false;
        boolean subscription_changed = false;
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subsMap = _getSubscriptions();
        synchronized (this) {
            for (Subscription subscription : subsMap.values()) {
                if (null == subscription.getEndDate()) {
                    is_currently_subscribed = true;

                    // The change flag is set only when the identity changes, so re-finding the
                    // same subscription dispatches nothing. The handler moves from the old
                    // subscription to the new one.
                    if (_activeSubscription != subscription) {
                        subscription_changed = true;
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }
            if (!is_currently_subscribed) {
                if (_activeSubscription != null) {
                    subscription_changed = true;
                    _activeSubscription = null;
                }
            }
        }
        // The dispatch happens after the synchronized block, so listeners do not run under this
        // method's own lock.
        if (subscription_changed) {
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !is_currently_subscribed, is_currently_subscribed));
        }
    }

    /**
     * Causes the model to be persisted to the database, persisting every subscription and folio.
     */
    public void persist() {
        // Both maps are loaded before being persisted, so this also performs the lazy load. An
        // SQLException from any subscription stops the loop, and no folio is then persisted.
        try {
            SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subsMap = this._getSubscriptions();
            for (Subscription s : subsMap.values()) {
                s.persist();
            }
            SignalingHashMap<String, Folio> folios = this._getFolios();
            for (Folio f : folios.values()) {
                f.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
