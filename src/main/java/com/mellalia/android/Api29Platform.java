/*
 * Starts a service in the foreground with an explicit service type, either microphone or data
 * sync. The caller supplies the notification id and the notification that goes with that type.
 */
package com.mellalia.android;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

final class Api29Platform {
    private Api29Platform() {
    }

    static void startForegroundMicrophone(Service service, int notificationId, Notification notification) {
        service.startForeground(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        );
    }

    static void startForegroundDataSync(Service service, int notificationId, Notification notification) {
        service.startForeground(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );
    }
}
