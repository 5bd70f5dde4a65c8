/*
 * Wraps Android calls whose availability or signature depends on the OS release. Each method
 * checks Build.VERSION.SDK_INT and calls the matching ApiNN helper only on versions that provide
 * the newer API. Otherwise it uses the older call or does nothing. Callers can invoke every method
 * unconditionally on any supported release.
 */
package com.mellalia.android;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class PlatformCompat {
    private PlatformCompat() { }

    static boolean hasPermission(Context context, String permission) {
        // Below API 23 it always returns true without any check; from 23 it asks the helper.
        return android.os.Build.VERSION.SDK_INT < 23
                || Api23Platform.hasPermission(context, permission);
    }

    static void requestPermission(Activity activity, String permission, int requestCode) {
        // Below 23 nothing is requested, which is consistent with hasPermission returning true
        // there.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            Api23Platform.requestPermission(activity, permission, requestCode);
        }
    }

    static void startForegroundCapableService(Context context, Intent intent) {
        // From API 26 a service that will go foreground is started through the helper; earlier
        // releases use plain startService.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            Api26Platform.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    static int updateCurrentPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Adds the helper's immutable flag to FLAG_UPDATE_CURRENT from API 23; earlier releases
        // get FLAG_UPDATE_CURRENT alone.
        return android.os.Build.VERSION.SDK_INT >= 23
                ? flags | Api23Platform.immutableFlag() : flags;
    }

    static Notification.Builder notificationBuilder(Context context, String channelId) {
        // From 26 the builder is tied to channelId; before that channelId is ignored, and
        // createLowNotificationChannel likewise does nothing below 26.
        return android.os.Build.VERSION.SDK_INT >= 26
                ? Api26Platform.notificationBuilder(context, channelId)
                : new Notification.Builder(context);
    }

    static void createLowNotificationChannel(Context context, String channelId,
                                             CharSequence name, String description) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            Api26Platform.createLowNotificationChannel(context, channelId, name, description);
        }
    }

    static void startForegroundMicrophone(Service service, int id, Notification notification) {
        // From 29 the helper is used; earlier releases use the two-argument startForeground, which
        // takes no service type.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            Api29Platform.startForegroundMicrophone(service, id, notification);
        } else {
            service.startForeground(id, notification);
        }
    }

    static void startForegroundDataSync(Service service, int id, Notification notification) {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            Api29Platform.startForegroundDataSync(service, id, notification);
        } else {
            service.startForeground(id, notification);
        }
    }

    static void stopForegroundRemove(Service service) {
        // From 24 the helper is used; earlier releases use the boolean stopForeground, where true
        // removes the notification and false in stopForegroundDetach keeps it.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Api24Platform.stopForegroundRemove(service);
        } else {
            service.stopForeground(true);
        }
    }

    static void stopForegroundDetach(Service service) {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Api24Platform.stopForegroundDetach(service);
        } else {
            service.stopForeground(false);
        }
    }

    static void setImmediateForegroundBehavior(Notification.Builder builder) {
        // Below API 31 the builder is left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            Api31Platform.setImmediateForegroundBehavior(builder);
        }
    }
}
