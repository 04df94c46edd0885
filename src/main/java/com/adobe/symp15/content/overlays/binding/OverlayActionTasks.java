/*
 * Turns overlay action models into Runnables and defines how those Runnables execute.
 * createTaskForAction builds a tree: parallel and sequence groups recursively build child tasks,
 * sleeps become a single timed wait, open-link actions are handled on the UI thread, and any other
 * action is delivered to a target view through IOverlayActionTarget.executeAction. Actions inside
 * a group get a BlockingDelegate, so such a child does not finish until the target calls done or
 * cancel, which lets a sequence wait for each step. Top-level actions get a no-op delegate and
 * return right after dispatch. Interruption and cancellation surface as CancellationException,
 * which the group tasks catch to end their loops.
 */
package com.adobe.symp15.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.analytics.UrlDestination;
import com.adobe.symp15.content.overlays.IOverlayView;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.BaseOverlayAction;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.OpenLinkAction;
import com.adobe.symp15.foliomodel.OverlayAction;
import com.adobe.symp15.foliomodel.OverlayActionGroup;
import com.adobe.symp15.foliomodel.SleepOverlayAction;
import com.adobe.symp15.foliomodel.parser.OverlayType;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.UriUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Helpers for creating and manipulating tasks that execute overlay actions.
 * 
 */
public class OverlayActionTasks
{
    // Defines an interface we can use both internally and deliver to callers as parameters
    // for performing actions.
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
    {
        /**
         * Wait until the delegate calls done(). If this is interrupted, this method throws a CancellationException.
         * 
         * @throws CancellationException
         *             If the wait is interrupted.
         */
        void await();

        /**
         * Check whether this delegate has been canceled.
         * 
         * @return True if the delegate has been marked canceled, false otherwise.
         */
        boolean isCanceled();
    }

    /**
     * Dispatches on the runtime type of action and returns null, after logging, for a null action,
     * an unrecognised type, or a group whose type is neither PARALLEL nor SEQUENCE. forGroup is
     * false for the top-level call and true for tasks built as members of a group.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event, final OverlayBindingActionService _bindingService, boolean forGroup)
    {
        Runnable result = null;

        if (action instanceof OverlayActionGroup)
        {
            final OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL)
            {
                // A parallel group with exactly one member needs no latch or executor, so that
                // member's task is returned directly with the same forGroup flag. A null or empty
                // list still gets a ParallelActionTask, which does nothing when run.
                if (group.actions == null || group.actions.size() != 1)
                {
                    result = new ParallelActionTask(group, sender, overlayId, event, _bindingService);
                }
                else
                {
                    return internalCreateTaskForAction(group.actions.get(0), sender, overlayId, event, _bindingService, forGroup);
                }
            }
            else if (group.type == OverlayActionGroup.Type.SEQUENCE)
            {
                result = new SequenceActionTask(group, sender, overlayId, event, _bindingService);
            }
        }
        else if (action instanceof SleepOverlayAction)
        {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // A loop count of zero or below is treated as one pass, and the loops are merged into
            // one sleep: 500 ms with loopCount 3 gives a single 1500 ms wait.
            int loops = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            result = new SleepActionTask(sleepAction.timeInMs * loops);
        }
        else if (action instanceof OpenLinkAction)
        {
            // The task is built at creation time, so a scheme-less link is resolved against the
            // folio that is current now, not when the task runs.
            result = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
        }
        else if (action instanceof OverlayAction)
        {
            // Tested after the specific action types, so only an OverlayAction that is not a sleep
            // or open-link action reaches the generic target dispatch.
            result = new SimpleActionTask((OverlayAction) action, sender, event, _bindingService, forGroup);
        }

        // Log actions for which no task could be created.
        if (result == null)
        {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
        }

        return result;
    }

    /**
     * Create the runnable objects for the given action.
     * 
     * @param action
     *            The action to be executed.
     * @param sender
     *            The sender for this action.
     * @param overlayId
     *            The ID of the overlay that is creating this action.
     * @param event
     *            The event which triggered this action.
     * @param _bindingService the binding service being used when executing the action.
     * @return The runnable that represents this action.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event, final OverlayBindingActionService _bindingService)
    {
        // Top-level entry: passes forGroup false so a lone simple action does not wait for its
        // target to finish.
        return internalCreateTaskForAction(action, sender, overlayId, event, _bindingService, false);
    }

    // Runnable that handles the OverlayActionGroup sub-type parallel. This runnable queues
    // up the series of actions in the group to be executed in parallel on a secondary
    // thread pool.
    public static class ParallelActionTask implements Runnable
    {
        @Inject
        BackgroundExecutor _backgroundExecutor;

        final private List<Runnable> _tasks = new ArrayList<Runnable>();
        final private OverlayActionGroup _group;

        ParallelActionTask(OverlayActionGroup group, final IOverlayView sender, final String overlayId,
                final OnEventOverlayBinding.Type event, final OverlayBindingActionService _bindingService)
        {

            // Injection must come first because runActions relies on _backgroundExecutor.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            // A null action list is treated as empty.
            for (BaseOverlayAction action : group.actions != null ? group.actions : new ArrayList<BaseOverlayAction>())
            {
                // Members are built with forGroup true, so each simple action blocks its executor
                // thread until the target reports done or cancel, which keeps the latch from
                // releasing early. Members with no supported task are dropped instead of failing
                // the group.
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, _bindingService, true);
                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            // With no members nothing is submitted and the group finishes at once, which also
            // keeps a negative loop count from spinning on empty rounds.
            if (!_tasks.isEmpty())
            {
                try
                {
                    // A negative loopCount repeats forever, and the loop is left only when
                    // runActions throws CancellationException because this thread was interrupted.
                    // loopCount 0 runs nothing; loopCount 2 runs two full rounds.
                    if (_group.loopCount < 0)
                    {
                        do
                        {
                            runActions();
                        }
                        while (true);
                    }
                    else
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException e)
                {
                    // no-op
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Submits each task and waits until all of them have finished, so each loop pass starts
         * only after the previous round. Cancelling this task does not stop work that was already
         * submitted.
         */
        private void runActions() throws CancellationException
        {
            // Counted down once per submitted wrapper, so await returns only when every member of
            // this round has ended.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            for (final Runnable task : _tasks)
            {
                _backgroundExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            task.run();
                        }
                        finally
                        {
                            // In a finally block so that a member that throws still counts down
                            // and the round cannot hang.
                            latch.countDown();
                        }
                    }
                });
            }
            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                // Turns an interrupt, such as one from cancelling the scheduled future, into the
                // exception that run catches to stop looping.
                throw new CancellationException();
            }
        }
    }

    // Runnable that handles the OverlayActionGroup sub-type sequence. This runnable
    // runs the actions in the group one after another on the calling thread.
    private static class SequenceActionTask implements Runnable
    {
        final private List<Runnable> _tasks = new ArrayList<Runnable>();
        final private OverlayActionGroup _group;

        SequenceActionTask(OverlayActionGroup group, final IOverlayView sender, final String overlayId, final OnEventOverlayBinding.Type event,
                final OverlayBindingActionService _bindingService)
        {
            // No injection is needed because the members run on the calling thread.
            _group = group;
            // A null action list is treated as empty.
            for (BaseOverlayAction action : group.actions != null ? group.actions : new ArrayList<BaseOverlayAction>())
            {
                // Same member construction as ParallelActionTask: forGroup true makes each simple
                // action wait for its target, so the next member starts only after the previous
                // one has reported done.
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, _bindingService, true);
                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // Loop rules match ParallelActionTask. In addition, any CancellationException
                    // from a member, such as an interrupted sleep or a target that called cancel,
                    // ends the whole group including the remaining loops.
                    if (_group.loopCount < 0)
                    {
                        do
                        {
                            runActions();
                        }
                        while (true);
                    }
                    else
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException e)
                {
                    // no-op
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException
        {
            for (final Runnable task : _tasks)
            {
                // Runs on this thread in list order. An open-link member returns once it has
                // posted to the UI thread, so it does not hold up the next member.
                task.run();
            }
        }
    }

    // Runnable that handles the OpenLinkAction type. This processes a given URI action
    // to determine the best course for invoking the URI then ultimately invokes the class
    // responsible for that.
    public static class OpenLinkActionTask implements Runnable
    {
        @Inject
        ExternalIntentHandler _externalIntentHandler;
        @Inject
        FileUtils _fileUtils;
        @Inject
        FolioViewModel _folioViewModel;
        @Inject
        NavigationController _navigationController;
        @Inject
        ThreadUtils _threadUtils;
        @Inject
        TrackerService _trackerService;

        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        /**
         * A current folio is needed whenever the action's URI has no scheme.
         */
        OpenLinkActionTask(OpenLinkAction action, String overlayId)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            
            // massage the URI.
            if (action.uri != null && action.uri.getScheme() == null)
            {
                File magazine = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + magazine.getAbsolutePath()));
            }
            else
            {
                _uri = action.uri;
            }
            
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;

            _overlayId = overlayId;
        }

        @Override
        public void run()
        {
            // All work is posted to the UI thread because it may show a dialog and navigate. run
            // itself returns straight away, so the scheduler slot or group step is released before
            // the link is handled.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // _uri may be null when the action had no URI; the scheme is then null too.
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    if (scheme == null)
                    {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    }
                    else
                        if (scheme.equalsIgnoreCase("navto"))
                        {
                            // navto and goto are matched case-insensitively and lead to in-folio
                            // navigation. Every branch except a missing scheme records the overlay
                            // as started.
                            _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                            _navigationController.handleNavToUri(_uri);
                        }
                        else
                            if (scheme.equalsIgnoreCase("goto"))
                            {
                                _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                                _navigationController.handleGoToUri(_uri);
                            }
                            else
                            {
                                _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                                // Track URL clicks
                                if (UriUtils.isHttpUri(_uri))
                                {
                                    // Only URIs that UriUtils.isHttpUri accepts are also counted
                                    // as URL clicks. They are recorded before any confirmation, so
                                    // a click the user then cancels is still tracked.
                                    _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                                }

                                // Confirmation is asked only for links leaving the app; when
                                // openInApp is true the flag is ignored.
                                if (!_openInApp && _requestConfirmation)
                                {
                                    // pop up dialog.
                                    Activity activity = MainApplication.getCurrentActivity();
                                    if (activity != null)
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(R.string.external_link_confirmation_title);
                                        builder.setMessage(R.string.external_link_confirmation_message);
                                        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                openUri();
                                            }
                                        });
                                        // With a null listener, Cancel just dismisses the dialog
                                        // and the link is not opened.
                                        builder.setNegativeButton(R.string.generic_cancel, null);
                                        builder.create().show();
                                    }
                                    else
                                    {
                                        // Without a current activity no dialog can be shown, so
                                        // the link is dropped instead of being opened unconfirmed.
                                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                                    }
                                }
                                else
                                {
                                    openUri();
                                }
                            }
                }
            });
        }

        private void openUri()
        {
            // Passes openInApp on to the navigation controller, which decides where the URI is
            // opened.
            _navigationController.handleUri(_uri, _openInApp);
        }
    };

    // Runnable that handles the SleepOverlayAction type. This runnable simply waits for
    // the specified time, to be combined with the loop count on the runnable.
    private static class SleepActionTask implements Runnable
    {
        private int _timeInMs;

        SleepActionTask(int inTimeInMs)
        {
            _timeInMs = inTimeInMs;
        }

        @Override
        public void run()
        {
            try
            {
                // Interruption, for example from cancelling the scheduled future, becomes a
                // CancellationException that ends an enclosing sequence.
                Thread.sleep(_timeInMs);
            }
            catch (InterruptedException e)
            {
                throw new CancellationException();
            }
        }
    }

    // Runnable that handles a single action to be run. At this point, the action type
    // can be anything.
    private static class SimpleActionTask implements Runnable
    {
        private final OverlayBindingActionService _bindingService;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(final OverlayAction action, final IOverlayView sender, final OnEventOverlayBinding.Type event,
                final OverlayBindingActionService _bindingService, boolean forGroup)
        {
            this._bindingService = _bindingService;
            this._action = action;
            this._sender = sender;
            this._forGroup = forGroup;
            this._event = event;
        }

        /**
         * When no target can be resolved, the action is skipped without logging.
         */
        @Override
        public void run() // In background executor
        {
            IOverlayActionTarget target = resolveTarget();
            if (target != null)
            {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target)
        {
            ActionTaskDelegate delegate;
            if (_forGroup)
            {
                // Inside a group the task must not return until the target reports completion; at
                // top level the dispatch is fire-and-forget.
                delegate = new BlockingDelegate();
            }
            else
            {
                delegate = new NonBlockingDelegate();
            }

            // The target must eventually call done or cancel on a blocking delegate, otherwise
            // this thread waits until it is interrupted.
            target.executeAction(_action, delegate, _event);
            delegate.await(); // may block

            // A cancel from the target is rethrown so that an enclosing sequence or loop stops;
            // the non-blocking delegate never reports one.
            if (delegate.isCanceled())
            {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget()
        {
            IOverlayActionTarget target = null;

            // Figure out which overlay should handle the action
            if (_sender.getArticle() != null && _action.target != null)
            {
                // The action's target id is looked up among the overlays of the sender's article;
                // a missing overlay, or one that cannot take actions, leaves the target null.
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (view instanceof IOverlayActionTarget)
                {
                    target = (IOverlayActionTarget) view;
                }
            }
            else
            // If no target is specified, the sender handles the action itself
                if (_sender instanceof IOverlayActionTarget)
                {
                    // When the sender has no article or the action names no target, the sender
                    // handles the action itself, provided it implements IOverlayActionTarget.
                    target = (IOverlayActionTarget) _sender;
                }

            return target;
        }
    }

    /**
     * Used for top-level actions: every method is a no-op, so the target's done and cancel calls
     * are ignored and await returns at once.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate
    {
        @Override
        public void done()
        {
        }

        @Override
        public void await()
        {
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public boolean isCanceled()
        {
            return false;
        }
    }

    private static final class BlockingDelegate implements ActionTaskDelegate
    {
        /**
         * Volatile, and also written and read under the object's lock.
         */
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done()
        {
            _flag.countDown();
        }

        @Override
        public void await()
        {
            try
            {
                // Blocks until done or cancel. An interrupt becomes a CancellationException, so
                // group tasks treat it like a cancel.
                _flag.await();
            }
            catch (InterruptedException e)
            {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel()
        {
            // Setting the flag and releasing the latch together under the lock means a thread
            // woken from await always sees canceled as true when it checks isCanceled. A done
            // after cancel, or a second cancel, leaves the latch, already at zero, unchanged.
            synchronized (this)
            {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled()
        {
            return _canceled;
        }
    }
}
