package com.adobe.symp15.folioview.model;

import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.VideoOverlay;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.ChangeSignalMessage;
import com.adobe.symp15.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Central model for the current folio and its overlay view models.
 * Folio changes are dispatched through a change signal.
 */
@Singleton
public class FolioViewModel {
    /**
     * Volatile fields, but every accessor except getOrientationToRequest also synchronizes on
     * this.
     */
    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1;
    private volatile Orientation _currentOrientation = null;
    /**
     * Guarded by its own monitor, not by this, so getOverlay can run without holding the
     * FolioViewModel lock.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    private OverlayBindingActionService _bindingService;
    /**
     * Dispatched when the current folio changes.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * Sets the current folio. When the folio changes, the scroll position listeners and overlay models
     * of the previous folio are dropped and the change signal is dispatched.
     */
    public synchronized void setCurrentFolio(Folio folio) {
        // The binding service is updated on every call, even when the folio is unchanged.
        _bindingService.setCurrentFolio(folio);
        // If the folio changes, drop the models and listeners of the previous folio.
        synchronized (_currentOverlays) {
            // Listeners and cached overlay models are dropped only on a real change, so setting
            // the same folio again keeps them.
            if (_currentFolio != null && _currentFolio != folio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }
                _currentOverlays.clear();
            }
        }
        ChangeSignalMessage<Folio> msg = null;
        // Built before the field is replaced, so the message carries the previous folio as old
        // value.
        if(_currentFolio != folio){
            msg = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
        }
        _currentFolio = folio;
        // The anchor scale goes back to 1 on every call, even if the folio is the same.
        _currentFolioAnchorScale = 1;
        // Dispatched while still holding this lock; listeners calling back into synchronized
        // methods on another thread would block until it returns.
        if(msg != null) {
            // Signal propagation for the change of the folio
            _currentFolioChangedSignal.dispatch(msg);
        }

    }

    /**
     * Getter for the currently active folio.
     */
    public synchronized Folio getCurrentFolio() { return _currentFolio; }
    /**
     * Setter for the anchor scale of the folio.
     */
    public synchronized void setCurrentFolioAnchorScale(float scale){
        _currentFolioAnchorScale = scale;
    }
    /**
     * Getter for the anchor scale of the folio.
     */
    public synchronized float getCurrentFolioAnchorScale(){
        return _currentFolioAnchorScale;
    }

    /**
     * Sets the current device orientation.
     */
    public synchronized void setCurrentOrientation(Orientation orientation) {
        _currentOrientation = orientation;
    }

    /**
     * Returns the current device orientation.
     */
    public synchronized Orientation getCurrentOrientation() { return _currentOrientation; }

    /**
     * Returns the view model for the overlay. Creates one for video overlays if none exists yet.
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        synchronized (_currentOverlays) {
            ContentViewModel<?> vm = _currentOverlays.get(overlay);
            // Only video overlays get a model created on demand; other overlay types return null
            // unless one was put in the map.
            if (vm == null && overlay instanceof VideoOverlay) {
                vm = new VideoOverlayViewModel((VideoOverlay) overlay, article);
                _currentOverlays.put(overlay, vm);
            }
            return vm;
        }
    }

    /**
     * Sets which overlay is currently showing full screen video.
     *
     * @param videoOverlay null when no video is in full screen
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlay) {
        _fullscreenVideoOverlay = videoOverlay;
    }

    /**
     * returns the currently displayed fullscreen video overlay.
     */
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() { return _fullscreenVideoOverlay; }

    /**
     * The supported orientations of the current folio.
     */
    public SupportedOrientations getOrientationToRequest() {
        // Throws NullPointerException if no folio has been set.
        return _currentFolio.getSupportedOrientations();
    }

    /**
     * Signal dispatched when the current folio changes.
     */
    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }

}
