/*
 * Thin wrappers over the runtime-permission calls and the immutable PendingIntent flag that arrived
 * with API 23.
 */
package com.mellalia.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

final class Api23Platform {
    private Api23Platform() {
    }

    static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void requestPermission(Activity activity, String permission, int requestCode) {
        activity.requestPermissions(new String[] {permission}, requestCode);
    }

    static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
