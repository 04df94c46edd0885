package com.adobe.symp15.folioview.model;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base class for the data models associated with an overlay in an article.
 * Instances of specific subclasses are returned by {@link FolioViewModel#getOverlay}.
 */
public abstract class ContentViewModel<T> {

    /**
     * Subclasses guard their state fields with these locks; listeners are notified outside them.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    /**
     * Whether a change should be dispatched to the signal listeners.
     */
    public enum DispatchChange {
        /**
         * Dispatch the change.
         */
        YES,
        /**
         * Do not dispatch the change.
         */
        NO
    }

    /**
     * The overlay description that corresponds to this model.
     */
    public final T model;

    /**
     * The article that contains the overlay.
     */
    public final Article article;

    @Inject
    SignalFactory _signalFactory;

    public ContentViewModel(T model, Article article) {
        // The model is required, but the article may be null.
        if (model == null) throw new IllegalArgumentException("Overlay must not be null");
        this.model = model;
        this.article = article;

        // Fills the injected _signalFactory here, so subclass field initializers that use it run
        // after this line and can rely on it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

}
