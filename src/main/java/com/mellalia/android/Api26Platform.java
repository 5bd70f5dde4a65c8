/*
 * Small wrappers over calls that need the newer notification and foreground-service APIs. They
 * start a foreground service, build a notification on a named channel, and create a quiet
 * low-importance channel. The channel must exist before notifications built for its id are posted.
 */
package com.mellalia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

final class Api26Platform {
    private Api26Platform() {
    }

    static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Creates a channel with no badge, vibration or sound, and a private lock-screen view. It
     * silently does nothing when no NotificationManager is available.
     */
    static void createLowNotificationChannel(
        Context context,
        String channelId,
        CharSequence name,
        String description
    ) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel =
            new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }
}
