/*
 * Turns the Android application's activity lifecycle callbacks into signals that other code can
 * subscribe to. The constructor registers an inner listener with the application and creates one
 * signal per lifecycle event. Each callback then dispatches its activity; for creation and state
 * saving it dispatches an ActivityBundle that pairs the activity with its Bundle.
 */
package com.adobe.symp15.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService
{
    /**
     * Creation and save-state events carry an ActivityBundle because those callbacks also supply a
     * Bundle.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
    {
        // Registered with the application, so the lifecycle of every activity reaches this
        // listener. The listener reads the signal fields when a callback arrives, not when it is
        // registered.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityResumedSignal()
    {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal()
    {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal()
    {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal()
    {
        return _activityDestroyedSignal;
    }

    /**
     * An inner, non-static class, so that each callback can reach the enclosing service's signal
     * fields.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // savedInstanceState is null when the activity starts without saved state, so the
            // bundle in the payload may be null.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // Both signals fire for one resume. The post-resumed dispatch starts only after the
            // resumed dispatch call has returned, which gives subscribers a second, later hook.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * An immutable pair of an activity and the Bundle passed with its callback.
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle)
        {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
