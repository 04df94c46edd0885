package com.adobe.symp15.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.overlays.IOverlayView;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.BaseOverlayAction;
import com.adobe.symp15.foliomodel.BindableOverlay;
import com.adobe.symp15.foliomodel.IOverlayBinding;
import com.adobe.symp15.foliomodel.MatchOverlayBinding;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class maintains the mapping between current overlays in the folio and their viewports.
 * In addition, we hookup bindings that are associated with a given overlay. When a binding
 * becomes active, the action associated with the binding is scheduled and executed in
 * a background task.
 *
 */
@Singleton
public class OverlayBindingActionService {
    /**
     * This simple class maintains a cache for mapping overlays described by an article and an
     * id to their corresponding views that are dynamically created during article scrolling.
     */
    public static class OverlayHashKey {
        /**
         * Built by makeId as "overlayId@articleIndex", so the same overlay id in two articles
         * gives two distinct keys.
         */
        private final String _key;

        /**
         * Reads overlay.id directly, so a null overlay throws here.
         */
        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }

        /**
         * Hashes the composite string, so this stays consistent with equals and the key works in
         * the HashMap and HashSet fields.
         */
        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        /** Override equals to perform string id comparison */
        @Override
        public boolean equals(Object other) {
            // Only another OverlayHashKey can be equal; a bare id string never matches, even one
            // with the same text.
            if (other instanceof OverlayHashKey) {
                OverlayHashKey otherKey = (OverlayHashKey) other;
                return _key.equals(otherKey._key);
            }

            return false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }

    /** Reference to dependencies injected by dagger */
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * In-memory map of all overlays present in current folio. This map holds a mapping between
     * a combination of the overlay id/article index and its current viewport. These viewports are
     * associated with its overlay (model) and are dynamically created/re-used/destroyed during
     * article scrolling.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();

    /**
     * In-memory map of target overlays that are (for whatever reason) not yet present when their
     * bindings are being processed. This scenario occurs when an overlay bound to another
     * overlay is processed before its target. For example, overlay X has a match binding with
     * overlay Y. The viewport for X is created / registered prior to the viewport for Y.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();

    /**
     * In-memory map of registered handlers. These are the explicit event hookups that we have
     * delegated to the service. This is necessary to provide a simple way to remove
     * event listeners when an overlay is unregistered.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();

    /**
     * In-memory map of registered handlers. These are the explicit change hookups that we have
     * delegated to the service. This is necessary to provide a simple way to remove
     * change listeners when an overlay is unregistered.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();

    /**
     * Takes each handler off the signal of its binding's target, keyed by the overlay that owns
     * the binding, so unregistering that overlay detaches the handlers it added to other overlays.
     */
    private Map<OverlayHashKey, List<Runnable>> _handlerRemovals = new HashMap<OverlayHashKey, List<Runnable>>();

    /** Reference to the current folio (which is the parent of all contained overlays) */
    private Folio _currentFolio;

    /** Maintains state whether or not the Activity running the binding service is in the background */
    private boolean _isActivityInForeground = true;

    /** Generic task scheduler that will take actions and execute them */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * On pause, foreground state is cleared and queued tasks are cancelled under the scheduler
     * lock, so scheduleAction cannot slip a task in between the two steps.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if( activity instanceof FolioActivity ) {
                synchronized(_taskScheduler) {
                    _isActivityInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * A destroyed FolioActivity drops every overlay, listener and pending hookup; registrations
     * must be redone for the next activity.
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                OverlayBindingActionService.this.reset();
            }
        }
    };

    /**
     * Resume only re-enables scheduling; tasks cancelled on pause are not restored.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if( activity instanceof FolioActivity ) {
                synchronized(_taskScheduler) {
                    _isActivityInForeground = true;
                }
            }
        }
    };

    /** Package-scoped constructor taking the task scheduler to use */
    OverlayBindingActionService(OverlayActionTaskScheduler scheduler) {
        // Injection must run first, because the lines below read _activityLifecycleService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = scheduler;

        // Handlers added here are never removed in the shown code, so the service listens for as
        // long as the signal keeps them.
        _activityLifecycleService.getActivityPausedSignal().add( _activityPausedHandler );
        _activityLifecycleService.getActivityDestroyedSignal().add( _activityDestroyedHandler );
        _activityLifecycleService.getActivityResumedSignal().add( _activityResumedHandler );
    }

    /** Default injectable constructor. */
    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        // The 10 is passed straight through to the scheduler.
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    /**
     * Updates the folio associated with the binding service. Note that this should be called
     * whenever a new folio is brought into focus.
     *
     * @param folio The folio to use for binding operations
     */
    public void setCurrentFolio(Folio folio) {
        // Compared by reference, so passing the same folio again keeps all registrations, while
        // any different instance clears them.
        if (folio != _currentFolio) {
            _currentFolio = folio;
            reset();
        }
    }

    /**
     * This caches the given view, its model and the associated article/index. This is used
     * when performing lookups to process binding hookups.
     *
     * @param article The article instance that this overlay resides on
     * @param overlay The overlay that will be registered
     * @param viewport The viewport created for the associated overlay
     */
    public void registerOverlay(Article article, Overlay overlay, View viewport) {
        // The viewport passed in must implement the IOverlayView interface
        if (viewport instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            // A second register for the same article and id is ignored, so a new viewport for an
            // already registered key is not picked up until the old one is unregistered.
            if (_overlays.containsKey(key) == false) {
                IOverlayView overlayView = (IOverlayView) viewport;
                DpsLog.d( DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id );

                // Must be in the map before hookupListeners runs, so that a binding whose target
                // is the overlay itself, or a pending hookup that targets it, can resolve it.
                _overlays.put( key, (IOverlayView) viewport );
                // A null target id processes every binding of this overlay, not just those for one
                // target.
                hookupListeners(article, overlayView, null);

                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView) overlayView).registerChildrenForBinding(this);
                }
            }
            else {
                DpsLog.d( DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id );
            }
        }
        else {
            // Views that do not implement IOverlayView take no part in bindings at all.
            DpsLog.w( DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?" );
        }
    }

    /**
     * Removes the viewport cache mapping associated with the given overlay.
     *
     * @param article The article instance that this overlay resides on
     * @param overlay The overlay to unregister
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d( DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id );

        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // May be null if the overlay was never registered; removeListeners and the null check
        // below allow for that.
        IOverlayView overlayView = _overlays.remove(key);

        // Listeners are removed from this overlay's own signals, so handlers that other overlays
        // attached to it are dropped too. Pending hookups that wait on this overlay, or that it is
        // waiting in, are kept.
        removeListeners(overlayView);
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);
        List<Runnable> removals = _handlerRemovals.remove(key);
        if (removals != null) {
            for (Runnable removal : removals) {
                removal.run();
            }
        }

        // Dynamically created content can have children that are overlays
        if ((overlayView != null) && (overlayView instanceof IBindableOverlayView)) {
            ((IBindableOverlayView) overlayView).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Resets the binding service and clears all state. This includes clearing out all
     * references to article overlays, bindings, and pending tasks.
     */
    public void reset() {
        DpsLog.d( DpsLogCategory.OVERLAYS, "Resetting binding service" );

        // Cancelling before the maps are cleared keeps queued tasks from running against overlays
        // that are being discarded.
        _taskScheduler.cancelAll();
        for (IOverlayView overlay : _overlays.values()) {
            removeListeners(overlay);
        }

        // Clearing the maps alone leaves the overlays' own signals intact; that is why listeners
        // were removed above.
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
        _handlerRemovals.clear();
    }

    /** Records how to take the given handler off its target's signal when the owner is unregistered */
    private <T> void addHandlerRemoval(OverlayHashKey ownerKey, final Signal<T> signal, final Signal.Handler<T> handler) {
        List<Runnable> removals = _handlerRemovals.get(ownerKey);
        if (removals == null) {
            removals = new ArrayList<Runnable>();
            _handlerRemovals.put(ownerKey, removals);
        }
        removals.add(new Runnable() {
            @Override
            public void run() {
                signal.remove(handler);
            }
        });
    }

    /**
     * Retrieves the viewport instance that was created for the given overlay for the article.
     *
     * @param article The article instance that the overlay resides on
     * @param overlayId The unique id for the overlay
     * @return The matching viewport or null if not found
     */
    public synchronized View getOverlayById(Article article, String overlayId) {
        // Built from a plain id, so it matches keys built from an Overlay with the same id and
        // article index.
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        IOverlayView iOverlayView = _overlays.get(key);
        // Returns null both when the id is unknown and when the registered view is not a View.
        return (iOverlayView instanceof View) ? (View) iOverlayView : null;
    }

    /** Support method allowing cancelation of existing event tasks */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
        // The task id has the same "overlayId@index" form used when scheduling, so this only
        // reaches tasks of that article.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), type);
    }

    /**
     * This causes the binding service to schedule the given action for execution. In general,
     * this method will be called by the hookup'd event handler associated with an OnEvent binding.
     */
    private void scheduleAction(BaseOverlayAction action, IOverlayView overlayView, Article article, Overlay overlay, OnEventOverlayBinding.Type eventType) {
        synchronized(_taskScheduler) {
            // Actions raised while paused are dropped, not queued for later.
            if (_isActivityInForeground == false) {
                DpsLog.d( DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background" );

            }
            else {
                String overlayId = overlay.id;
                // A null task means the action produced nothing to run, and nothing is scheduled
                // or cancelled.
                Runnable task = OverlayActionTasks.createTaskForAction(action, overlayView, overlayId, eventType, this);
                if (task != null) {
                    String taskId = makeId(article, overlayId);

                    // Since this is for event binding action tasks, ensure that any tasks associated
                    // with the overlay id are canceled before scheduling this task. This ensures
                    // only one task operation per overlay executes at any given moment.
                    _taskScheduler.cancelTasksById(taskId);
                    // The task is filed under the binding owner's id, not the id of the overlay
                    // that raised the event.
                    _taskScheduler.schedule(task, taskId, eventType);
                }
            }
        }
    }

    /** Removes all existing listeners for the given overlay */
    private void removeListeners(IOverlayView overlayView) {
        if( overlayView instanceof IBindableOverlayView ) {
            IBindableOverlayView bindingSupportedView = (IBindableOverlayView) overlayView;
            // removeAll clears every handler on the signal, including ones not added by this
            // service.
            bindingSupportedView.getEventSignal().removeAll();
            bindingSupportedView.getPropertyChangeSignal().removeAll();
        }
    }

    /** Saves the given handler in our mapping of overlays to event handlers */
    private void registerEventHandler(Article article, String overlayId, Signal.Handler<IBindableOverlayView.Event> handler) {
        // Keyed by the target overlay, the one whose signal holds the handler, so unregistering
        // that target forgets it.
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }

        handlers.add(handler);
    }

    /** Saves the given handler in our mapping of overlays to change handlers */
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }

        handlers.add(handler);
    }

    /**
     * Stores overlayView under the id of the target it is waiting for. A set is used, so the same
     * waiting view is only stored once.
     */
    private void addPendingHookup( Article article, String targetId, IOverlayView overlayView )  {
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        Set<IOverlayView> pendingHookups = _pendingHookups.get(key);
        if (pendingHookups == null) {
            pendingHookups = new HashSet<IOverlayView>();
            _pendingHookups.put(key, pendingHookups);
        }

        pendingHookups.add(overlayView);
    }

    /** Hooks up bindings for a specific overlay (or all overlays) */
    private void hookupListeners(Article article, IOverlayView overlayView, String targetOverlayId) {
        // Note that only bindable overlays support actions
        Overlay overlay = overlayView.getData();
        String overlayId = overlay.id;
        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindableOverlay = (BindableOverlay) overlay;
            if (bindableOverlay.bindings != null) {
                // Each binding runs with the same targetOverlayId filter. In catch-up mode,
                // bindings that point at other targets are skipped so they are not attached twice.
                for (IOverlayBinding binding : bindableOverlay.bindings) {
                    processBinding(article, binding, overlayView, targetOverlayId);
                }
            }
        }

        // For non-bound targets, we need to handle the case where a pending hookup was
        // registered prior to the given overlay being registered.
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        // Removing before iterating means every waiting view is replayed only once. Any binding
        // that still lacks its target re-adds a fresh entry under that other target.
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(key);
        if (pendingHookups != null) {
            for (IOverlayView pending : pendingHookups) {
                // Recurses with this overlay's id as the filter, so only the waiting view's
                // bindings aimed at this overlay get attached now.
                hookupListeners(article, pending, overlayId);
            }
        }
    }

    /** Hooks up a specific binding */
    private void processBinding(final Article article, IOverlayBinding binding, final IOverlayView overlayView, String targetOverlayId) {
        IOverlayView targetOverlay;
        if (binding instanceof MatchOverlayBinding) {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;
            // For match bindings, we check to make sure that the passed-in targetOverlayId
            // matches the target of the action. This will be null in the case
            // when hookups are processed for the overlay as a whole (instead of as the
            // pending hookup catch-up scenario).
            if ((targetOverlayId == null) || targetOverlayId.equals(matchBinding.target)) {
                // A null target makes the binding watch the overlay's own property changes.
                targetOverlay = (matchBinding.target != null) ? _overlays.get(new OverlayHashKey(article, matchBinding.target)) : overlayView;
                if (targetOverlay != null) {
                    // Note that this binding type only accepts change handlers
                    if ((targetOverlay instanceof IBindableOverlayView) && (overlayView instanceof IBindableOverlayView)) {
                        IBindableOverlayView targetBindableOverlayView = (IBindableOverlayView) targetOverlay;
                        final IBindableOverlayView hookupView = (IBindableOverlayView) overlayView;
                        Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange change) {
                                // attributeToMatch is dereferenced here, so a null attribute
                                // throws while a change is being dispatched.
                                if (matchBinding.attributeToMatch.equals(change.name)) {
                                    if (matchBinding.valueToMatch != null) {
                                        // Reports a true or false match on every change of the
                                        // watched attribute, not only on equality.
                                        hookupView.handleMatch(matchBinding, (matchBinding.valueToMatch.equals(change.value)));
                                    }
                                    else {
                                        DpsLog.e( DpsLogCategory.OVERLAYS, "Null match binding value to match" );
                                    }
                                }
                            }
                        };

                        // Filed under the target's key, matching the signal it is added to, so
                        // unregistering the target removes it.
                        registerChangeHandler(article, targetOverlay.getData(), handler);
                        addHandlerRemoval(new OverlayHashKey(article, overlayView.getData()), targetBindableOverlayView.getPropertyChangeSignal(), handler);
                        targetBindableOverlayView.getPropertyChangeSignal().add(handler);
                    }
                }
                else {
                    // The target is not registered yet, so defer the hookup until it is.
                    addPendingHookup(article, matchBinding.target, overlayView);
                }
            }
        }
        else if (binding instanceof OnEventOverlayBinding) {
            final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            // For event bindings, we check to make sure that the passed-in targetOverlayId
            // matches the target of the action. This will be null in the case
            // when hookups are processed for the overlay as a whole (instead of as the
            // pending hookup catch-up scenario).
            if ((targetOverlayId == null) || targetOverlayId.equals(eventBinding.target)) {
                targetOverlay = (eventBinding.target != null) ? _overlays.get(new OverlayHashKey(article, eventBinding.target)) : overlayView;
                if (targetOverlay != null) {
                    addEventHandler(article, targetOverlay, overlayView, eventBinding);
                }
                else {
                    // The target is not registered yet, so defer the hookup until it is.
                    addPendingHookup(article, eventBinding.target, overlayView);
                }
            }
        }
    }

    /** Hooks up an event handler for a specific target/event binding combination */
    private void addEventHandler(final Article article, IOverlayView targetOverlayView, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {
        // Note that this binding type only accepts event handlers
        if (targetOverlayView instanceof IBindableOverlayView) {
            IBindableOverlayView targetBindableOverlayView = (IBindableOverlayView) targetOverlayView;
            Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event event) {
                    Overlay overlay = bindingOwner.getData();
                    // Every event from the target reaches this handler; only the type named by the
                    // binding schedules an action.
                    if (eventBinding.type == event.type) {
                        // Runs on whatever thread dispatches the event. scheduleAction takes the
                        // scheduler lock itself.
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, event.type);
                    }
                }
            };

            targetBindableOverlayView.getEventSignal().add(eventHandler);
            registerEventHandler(article, targetOverlayView.getData().id, eventHandler);
            addHandlerRemoval(new OverlayHashKey(article, bindingOwner.getData()), targetBindableOverlayView.getEventSignal(), eventHandler);
        }
    }

    /** Generates a unique id based on the given article and overlay id */
    static String makeId(Article article, String overlayId) {
        // For example, overlay "btn1" in the article with index 3 gives "btn1@3". An id that
        // itself contains "@" could collide with another pair.
        return overlayId + "@" + article.getIndex();
    }
}
