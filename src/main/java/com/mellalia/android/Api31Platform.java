/*
 * Marks a notification builder so its foreground-service notification is shown immediately instead
 * of possibly being deferred.
 */
package com.mellalia.android;

import android.app.Notification;

final class Api31Platform {
    private Api31Platform() {
    }

    static void setImmediateForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
