package com.adobe.symp15.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.adobe.symp15.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for wrapping certain access to system notification services.
 */
@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        // The manager is fetched once at construction, so the application context has to be
        // available before this singleton is first injected.
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Return a new Notification.Builder for MainApplication context.
     * 
     * @return Notification.Builder
     */
    @SuppressLint("NewApi")
    public Notification.Builder getNewBuilder() {
        // Built on the application context, so notifications from this builder do not hold a
        // reference to any activity.
        return new Notification.Builder(MainApplication.getAppContext());
    }

    /**
     * Call notify() on the notification manager instance with given parameters
     * 
     * @param id
     *            int
     * @param notification
     *            Notification
     */
    public void managerNotify(int id, Notification notification) {
        _notificationManager.notify(id, notification);
    }

    /**
     * Call cancel() on the notification manager instance with given parameter
     * 
     * @param id
     *            int
     */
    public void managerCancel(int id) {
        _notificationManager.cancel(id);
    }
}
