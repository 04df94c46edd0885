package com.adobe.symp15.content.overlays.binding;

import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OverlayAction;

/**
 * Defines an object that can be the target of an overlay action.
 * 
 */
public interface IOverlayActionTarget
{
    /**
     * Define an interface that callers can use to get notification
     * that an action has completed. Invariably this will be used when doing
     * parallel or sequential actions.
     */
    public interface ExecutionDelegate
    {
        /**
         * Signal that the action that defined this delegate has been canceled.
         */
        void cancel();

        /**
         * Signal that the action that defined this delegate is complete.
         * If the delegate defines an await() method, it is invoked to block until the action is complete.
         */
        void done();
    }

    /**
     * Execute the given action on the receiver.
     * 
     * @param action
     *            The action to be executed.
     * @param delegate
     *            The delegate which is notified when the action is complete.
     * @param type
     *            The event which trigger this action.
     */
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type);
}
