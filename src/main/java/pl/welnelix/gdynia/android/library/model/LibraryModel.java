package pl.welnelix.gdynia.android.library.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.LibraryUpdate;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.library.operation.OperationOwner;
import pl.welnelix.gdynia.android.library.operation.SignIn;
import pl.welnelix.gdynia.android.library.operation.SignOut;
import pl.welnelix.gdynia.android.library.operation.Subscribe;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.model.Subscription;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.purchasing.PurchasingService;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.AssetUtils;
import pl.welnelix.gdynia.android.utils.ModificationKey;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * The class represents an entity of the EDITIONS LIBRARY. It is a singleton class and you never can create more than one object.
 *
 */
@Singleton
public class LibraryModel implements OperationOwner {

    /**
     * Field injection runs only after the constructor returns, so none of these fields may be used
     * from the constructor or from the handlers it registers before injection completes.
     */
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    AssetUtils _assetUtils;
    @Inject
    SettingsService _settingsService;

    /**
     * Operations registered with this model keyed by operation id; a second registration with the
     * same id replaces the first entry.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
    /**
     * At most one state changing operation at a time; while it is set, update, signIn, signOut and
     * subscribe start nothing new. Guarded by the instance lock.
     */
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * Identity token handed only to the current state changing operation; replaced on its
     * completion so a finished operation can no longer modify the model.
     */
    protected ModificationKey _modificationKey = new ModificationKey();

    /**
     * Get the state changing operation that currently holds this LibraryModel
     * @return the current state changing operation, or null if there is none
     */
    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /**
     * Also used as the lock that serializes the one-time database load of folios.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
    private String _serverLastModifiedDate = null;
    private Subscription _activeSubscription = null;

    /**
     * Runs the sign out once a cancelled library update has been removed; registered with addOnce
     * so it fires a single time per signOut call.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            _signOut();
        }
    };

    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> changes) {
            for (PropertyChange<Subscription> change : changes) {
                // Only an end date change can move a subscription in or out of the active state,
                // so other property changes are ignored.
                if (change.getPropertyName().equals("endDate")) {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isAuthenticated) {
            // The old value is assumed to be the negation of the new one, so a repeated
            // notification with the same state still dispatches a change.
            List<PropertyChange<LibraryModel>> changeList = PropertyChange.createList(
                    LibraryModel.this, "isSignedIn", !isAuthenticated, isAuthenticated);
            _changedSignal.dispatch(changeList);
        }
    };

    /**
     * The signal to inform, that the object has been changed
     */
    final private SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;


    /**
     * The provider that manages the sign-in status of the user.
     */
    final AuthenticationProvider _authenticationProvider;

    /**
     * Constructor used by injection.
     * It register a signal to inform about the change in the authentication for the user.
     * @param signalFactory The signal factory for informing that the object has been changed.
     * @param authenticationProvider The provider of the user's authentication state
     */
    @Inject
    public LibraryModel(SignalFactory signalFactory,
                        AuthenticationProvider authenticationProvider) {
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // Registered before field injection, so an authentication change arriving this early only
        // dispatches on the already created signal.
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * This method is for getting a hash map of objects of Folio class.
     * If there was a SQLException the folio map as currently held is returned.
     * @return Hash map of object of Folio class. This is a map object supporting signaling.
     */
    public SignalingMap<String, Folio> getFolios() {
        try {
            return _getFolios();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            return _folios;
        }
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        // Lock order is the load flag first, then the instance; taking them in the reverse order
        // elsewhere could deadlock.
        synchronized (_haveLoadedFolios) {
            // The flag is set before loading, so a failed database read is never retried and the
            // map stays empty or partly filled.
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {
                        for (Folio folio : Folio.getDao()) {
                            _folios.put(folio.getId(), folio);
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    /**
     * Loads subscriptions from the database on first use only and then recomputes the active
     * subscription; a read failure is logged and not retried.
     */
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    synchronized (LibraryModel.this) {
                        for (Subscription subscription : Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // Re-enters _getSubscriptions, which returns at once because the flag is
                        // already set and this thread holds both locks.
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
     * Get the signal to inform that the object has been changed
     * @return Signal
     */
    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * This adds a list of folios to the hash map of all folios using unique IDs as keys.
     * @param key The thread modification key
     * @param folios The list of folios to be added to the library model folios
     */
    public void addFolios(ModificationKey key, List<Folio> folios) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        try {
            // Built outside the lock so the shared map is changed in one putAll; with duplicate
            // ids in the list the last folio wins.
            Map<String, Folio> foliosMap = new HashMap<String, Folio>();
            for (Folio folio : folios) {
                foliosMap.put(folio.getId(), folio);
            }
            SignalingHashMap<String, Folio> modelFolios = _getFolios();
            synchronized(LibraryModel.this){ //Ensure that the folios are not modified when inside of a synchronized block
                modelFolios.putAll(foliosMap);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }

    /**
     * This removes the list of folios from the hash map of all folios using unique IDs as keys.
     * The key must be valid for this model, or else for every one of the given folios.
     * @param key The thread modification key
     * @param folios The list of folios to be removed to the library model folios
     */
    public void removeFolios(ModificationKey key, List<Folio> folios) {
        boolean isGiven = validateKey(key);
        if (!isGiven) {
            for (Folio folio : folios) {
                isGiven = folio.validateKey(key);
                if (!isGiven) {
                    break;
                }
            }
        }
        if (!isGiven) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        try {
            List<String> foliosIds = new ArrayList<String>();
            for (Folio folio : folios) {
                foliosIds.add(folio.getId());
            }
            SignalingHashMap<String, Folio> modelFolios = _getFolios();
            synchronized(LibraryModel.this){ //Ensure that the folios are not modified when inside of a synchronized block
                modelFolios.removeAll(foliosIds);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }

    /**
     * This adds a list of subscriptions to the hash map of all subscriptions
     * @param key The thread modification key
     * @param subscriptions The list of subscriptions to be added to the library model subscriptions
     */
    public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions){
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription subscription : subscriptions) {
            subscriptionsMap.put(subscription.getHashKey(), subscription);
        }

        // Called before taking the instance lock to keep the lock order of load flag, then
        // instance.
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> modelSubscriptions = _getSubscriptions();
        synchronized(LibraryModel.this){ //Ensure that the subscriptions are not modified when inside of a synchronized block
            modelSubscriptions.putAll(subscriptionsMap);
            // Recomputed while still holding the lock, so the active subscription matches the map
            // that was just changed.
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * This removes the list of subscriptions from the list of all of them
     * @param key The thread modification key
     * @param subscriptions The list of subscriptions to be removed from the library model subscriptions
     */
    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<Subscription.SubscriptionHashKey> subscriptionsHashes = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription subscription : subscriptions) {
            subscriptionsHashes.add(subscription.getHashKey());
        }

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> modelSubscriptions = _getSubscriptions();
        synchronized(LibraryModel.this){ //Ensure that the subscriptions are not modified when inside of a synchronized block
            modelSubscriptions.removeAll(subscriptionsHashes);
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * This starts an update of the library.
     * @return the started update, or null if a state changing operation is running or the start failed
     */
    public LibraryUpdate update() {
        // Check and start are not atomic; if another operation registers in between,
        // registerOperation throws IllegalArgumentException.
        if( getCurrentStateChangingOperation() == null ) {
            LibraryUpdate update = _operationFactory.createUpdate(this);
            try {
                update.start(_executor);
                return update;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * This starts signing the user in.
     * @param username - the user's login
     * @param password - the user's password
     * @return the started operation, or null if a state changing operation is running or the start failed
     */
    public SignIn signIn(String username, String password) {
        if (getCurrentStateChangingOperation() == null  ) {
            SignIn operation = _operationFactory.createSignIn(username, password, null);
            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * If a library update is running, it is cancelled and the sign out starts once it is removed.
     * @return the object of the SignOut class, operation when signing out is taken place
     */
    public SignOut signOut() {
        Operation<?> currentOperation = getCurrentStateChangingOperation();
        if (currentOperation == null) {
            // Nothing is running, so sign out starts immediately; a running operation other than a
            // library update makes this return null without signing out.
            return _signOut();
        } else if (currentOperation instanceof LibraryUpdate) {
            LibraryUpdate update = (LibraryUpdate) currentOperation;
            // Handler is attached before cancelling so the removal signal cannot be missed.
            update.getRemovedSignal().addOnce(_chainedSignOutHandler);
            currentOperation.cancel();
        }
        return null;
    }

    private SignOut _signOut() {
        if ( getCurrentStateChangingOperation() == null ) {
            SignOut signOut = _operationFactory.createSignOut();
            try {
                signOut.start(_executor);
                return signOut;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * This starts subscribing to the given product.
     * @param product_id - the newly subscribed product id
     * @param response - PurchaseResponse object used in adding a new active subscription
     */
    public Subscribe subscribe(String product_id, PurchasingService.PurchaseResponse response) {
        if( getCurrentStateChangingOperation() == null ) {
            Subscribe operation = _operationFactory.createSubscribe(this, product_id, response);
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
            // Unlike the other starters, the operation is returned even when its start failed.
            return operation;
        }
        return null;
    }

    /**
     * Validates the provided ModificationKey
     * @param key ModificationKey to validate
     * @return true if the given key is valid, false otherwise
     */
    public synchronized boolean validateKey(ModificationKey key) {
        // Identity comparison: only the exact key object handed out by registerOperation is valid,
        // never an equal copy.
        return key == _modificationKey;
    }

    /**
     * Registers the given operation. If the provided operation is StateChanging, it will lock the
     * LibraryModel until it completes. This is thread safe
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changeList = null;

        // The key is only handed to a state changing operation; the change is dispatched after the
        // map update and while still holding the lock.
        if( operation.isStateChanging() ) {
            if(_currentStateChangingOperation != null){
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            _currentStateChangingOperation = operation;
            operation.provideKey(_modificationKey);
            changeList = PropertyChange.createList(this, "currentStateChangingOperation",
                    null, _currentStateChangingOperation);
        }

        _currentOperations.put(operation.getId(), operation);

        if (changeList != null) {
            _changedSignal.dispatch(changeList);
        }
    }

    /**
     * Marks the given Operation as done. If the provided operation is StateChanging, it will unlock
     * the LibraryModel and provide a new modification key
     */
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        _currentOperations.remove(operation.getId());

        // Only the holder of the state changing slot unlocks it; completing any other operation
        // just removes it from the map.
        if(_currentStateChangingOperation == operation){
            _currentStateChangingOperation = null;
            // A fresh key invalidates the one held by the finished operation.
            _modificationKey = new ModificationKey();

            List<PropertyChange<LibraryModel>> changeList = PropertyChange.createList(
                    this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(changeList);
        }
    }

    /**
     * Get the last update date
     * @return String with the date of the last modification
     */
    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    /**
     * Set the last update date
     * @param key the thread modification key
     * @param serverLastModifiedDate - the date when the last modification took place
     * @throws java.lang.IllegalArgumentException
     */
    public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate){
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        synchronized (LibraryModel.this){
            _serverLastModifiedDate = serverLastModifiedDate;
        }
    }

    /**
     * Information about if the user is signed in
     * @return boolean explain the authentication state of the use
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Information about if the user has an active subscription
     * @return boolean explain the subscription state of the use
     */
    public boolean isCurrentlySubscribed() {
        // Forces the lazy load so the first query reflects stored subscriptions rather than an
        // unset active subscription.
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        return _activeSubscription != null;
    }

    /**
     * Check whether the user has an active subscription
     */
    private void refreshIsCurrentlySubscribed() {
        // Fetched before the instance lock to keep the lock order used by the lazy load.
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        boolean hadSubscription = false;
        boolean performedChange = false;

        synchronized (LibraryModel.this) {
            for (Subscription subscription : subscriptions.values()) {
                // A subscription with no end date counts as active; the first one found in map
                // iteration order is chosen, so with several the pick is unspecified.
                if (subscription.getEndDate() == null) {
                    hadSubscription = true;
                    if (_activeSubscription != subscription) {
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        // Listens to the new active subscription so setting its end date triggers
                        // a recheck.
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                        performedChange = true;
                    }
                    break;
                }
            }
            //If there is no valid active subscription
            if (!hadSubscription && _activeSubscription != null) {
                // The handler stays on the dropped subscription; once its end date changes it
                // still triggers a recheck, which is harmless.
                _activeSubscription = null;
                performedChange = true;
            }
        }

        if (performedChange) {
            boolean newIsCurrentlySubscribed = hadSubscription;
            // The previous value is derived, not stored: a change to a different active
            // subscription reports false to true even though it was already true.
            boolean prevIsCurrentlySubscribed = !newIsCurrentlySubscribed;
            List<PropertyChange<LibraryModel>> changeList =
                    PropertyChange.createList(this, "isCurrentlySubscribed", prevIsCurrentlySubscribed, newIsCurrentlySubscribed);
            _changedSignal.dispatch(changeList);
        }

    }

    /**
     * Persist all subscriptions and folios of the library model into the database.
     */
    public void persist() {
        try {
            for (Subscription subscription : _getSubscriptions().values()) {
                subscription.persist();
            }
            for (Folio folio : _getFolios().values()) {
                folio.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }

}
