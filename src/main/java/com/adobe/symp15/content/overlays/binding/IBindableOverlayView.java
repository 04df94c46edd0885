package com.adobe.symp15.content.overlays.binding;

import com.adobe.symp15.content.overlays.IOverlayView;
import com.adobe.symp15.foliomodel.MatchOverlayBinding;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.signal.Signal;

/**
 * Defines a view that can be a target for overlay bindings.
 * 
 */
public interface IBindableOverlayView extends IOverlayView
{
    /**
     * Payload sent on the event signal; names the view the event happened on and which event type
     * occurred.
     */
    public static final class Event
    {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }

    /**
     * Payload sent on the property change signal; carries the view plus the changed property's
     * name and new value, both as strings.
     */
    public static final class PropertyChange
    {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }

    /**
     * Signal that is fired whenever an event occurs on this view.
     * 
     * @return The signal for events of this view.
     */
    Signal<Event> getEventSignal();

    /**
     * Signal that is fired whenever a property of this view changes.
     * 
     * @return The signal for this property change.
     */
    Signal<PropertyChange> getPropertyChangeSignal();

    /**
     * Given the binding that raised the match and the result, execute the
     * binding's actions if a match occurred, or not if the match did not occur.
     * 
     * @param binding
     *            The binding that has caused this match event.
     * @param didMatch
     *            Whether an actual match occurred for the given binding.
     */
    void handleMatch(MatchOverlayBinding binding, boolean didMatch);

    /**
     * Called when action and event signals should be monitored, e.g. when the
     * overlay is added to a viewport of a page.
     * 
     * @param actionService
     *            The overlay service responsible for binding execution on this
     *            doc.
     */
    void registerChildrenForBinding(OverlayBindingActionService actionService);

    /**
     * Called when action and event signals are no longer interesting, e.g. when
     * the overlay is removed from a page's viewport.
     * 
     * @param actionService
     *            The overlay service responsible for binding execution on this
     *            doc.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService actionService);
}
