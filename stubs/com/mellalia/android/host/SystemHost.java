/*
 * Stand-in for the parts of the phone's system that Robolectric leaves out: time that passes on
 * its own (the main looper and SystemClock move along with wall time), a user who allows each
 * permission prompt, the pickers (answered by FolderDocuments), and the system's part in running
 * services (each service that the app starts is created once per class, handed its intents, and
 * destroyed once it has called stopSelf).
 */
package com.mellalia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class SystemHost {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static ShadowActivity.PermissionsRequest answered;
    private static Application application;
    private static int startId;

    private SystemHost() { }

    /** Lets the given wall time pass; the activity, if any, gets its permission prompts allowed. */
    public static void run(Activity activity, long millis) {
        runUntil(activity, () -> false, millis);
    }

    /** Lets time pass until the condition holds or the wall time runs out; returns the condition. */
    public static boolean runUntil(Activity activity, BooleanSupplier condition, long millis) {
        long last = System.nanoTime();
        long end = last + millis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (last >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (activity != null) {
                allowPermissionPrompt(activity);
                FolderDocuments.answerPicker(activity);
            }
            runServices();
        }
        return true;
    }

    /** The running instance of a service class, or null when none runs. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = SERVICES.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    private static void allowPermissionPrompt(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        Application application = activity.getApplication();
        shadowOf(application).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @SuppressWarnings("unchecked")
    private static void runServices() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            SERVICES.clear();
        }
        SERVICES.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = SERVICES.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                SERVICES.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }
}
