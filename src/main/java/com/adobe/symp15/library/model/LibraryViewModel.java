package com.adobe.symp15.library.model;

import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.SignalFactory.SignalImpl;
import com.adobe.symp15.signal.collection.SignalingMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The library's folios as the library screen shows them: every folio of the library model, newest
 * first by date. The changed signal fires whenever that list changes; each change hands out a new
 * list, so a list already handed out never changes.
 */
@Singleton
public class LibraryViewModel {

    private final LibraryModel _libraryModel;
    private final SignalImpl<Void> _changedSignal;
    private List<Folio> _displayableFolios = Collections.emptyList();

    /**
     * Newest date first; folios without a date go last, ties in id order.
     */
    private static final Comparator<Folio> NEWEST_FIRST = new Comparator<Folio>() {
        @Override
        public int compare(Folio a, Folio b) {
            Date aDate = a.getDate();
            Date bDate = b.getDate();
            // Unequal dates decide first; equal or both-missing dates fall through to the id. This
            // makes the order total, so the same folios always sort the same way and the equals
            // check in updateDisplayableFolios does not fire for nothing.
            if (aDate != null && bDate != null && !aDate.equals(bDate)) return bDate.compareTo(aDate);
            if (aDate != null && bDate == null) return -1;
            if (aDate == null && bDate != null) return 1;
            // A null id sorts like an empty one, ahead of every non-empty id.
            String aId = a.getId() == null ? "" : a.getId();
            String bId = b.getId() == null ? "" : b.getId();
            return aId.compareTo(bId);
        }
    };

    /**
     * One instance is shared by every folio, so the remove in _foliosRemovedHandler detaches
     * exactly what was added.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            updateDisplayableFolios();
        }
    };

    private final Signal.Handler<List<Folio>> _foliosAddedHandler = new Signal.Handler<List<Folio>>() {
        @Override
        public void onDispatch(List<Folio> folios) {
            for (Folio folio : folios) {
                // Subscribes before the rebuild, so later changes to a new folio also refresh the
                // list.
                folio.getChangedSignal().add(_folioChangedHandler);
            }
            updateDisplayableFolios();
        }
    };

    private final Signal.Handler<List<Folio>> _foliosRemovedHandler = new Signal.Handler<List<Folio>>() {
        @Override
        public void onDispatch(List<Folio> folios) {
            for (Folio folio : folios) {
                folio.getChangedSignal().remove(_folioChangedHandler);
            }
            updateDisplayableFolios();
        }
    };

    @Inject
    public LibraryViewModel(LibraryModel libraryModel, SignalFactory signalFactory) {
        _libraryModel = libraryModel;
        _changedSignal = signalFactory.createSignal();

        SignalingMap<String, Folio> folios = _libraryModel.getFolios();
        // Listeners go on before the first build, so no add, remove or change made in between is
        // lost.
        folios.getAddSignal().add(_foliosAddedHandler);
        folios.getRemoveSignal().add(_foliosRemovedHandler);
        for (Folio folio : folios.values()) {
            folio.getChangedSignal().add(_folioChangedHandler);
        }
        updateDisplayableFolios();
    }

    public Signal<Void> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Synchronized to pair with the swap in updateDisplayableFolios; callers get a list that never
     * changes.
     */
    public synchronized List<Folio> getDisplayableFolios() {
        return _displayableFolios;
    }

    /**
     * Rebuilds the list from the library model; dispatches the changed signal only if the list
     * differs. Safe to call from any thread.
     */
    public void updateDisplayableFolios() {
        SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
        List<Folio> folios;
        // The library model changes its folios while holding its own monitor.
        synchronized (_libraryModel) {
            // Copied under the model's monitor so the copy never sees a half-done change; sorting
            // happens after the lock is released.
            folios = new ArrayList<Folio>(libraryFolios.values());
        }
        Collections.sort(folios, NEWEST_FIRST);
        boolean changed;
        synchronized (this) {
            // Compares folio by folio in order. The same folios in the same order mean no
            // dispatch.
            changed = !folios.equals(_displayableFolios);
            if (changed) {
                _displayableFolios = Collections.unmodifiableList(folios);
            }
        }
        if (changed) {
            // Dispatched outside this monitor, so handlers may call back into this class freely.
            _changedSignal.dispatch(null);
        }
    }
}
