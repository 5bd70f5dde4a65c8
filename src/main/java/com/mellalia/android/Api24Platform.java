/*
 * Thin wrappers that end foreground state, either removing the service's notification or detaching
 * it so it stays shown.
 */
package com.mellalia.android;

import android.app.Service;

final class Api24Platform {
    private Api24Platform() {
    }

    static void stopForegroundRemove(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
    static void stopForegroundDetach(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_DETACH);
    }
}
