/*
 * Runs an M4A conversion as a foreground service on a worker thread, reporting progress through a
 * notification and static status fields other code can read. startExport claims a static queued
 * flag and starts the service; onStartCommand takes the exporter's exclusive lock, clears the flag
 * and launches runExport. runExport reports progress through a throttled listener, stores the
 * result in shared preferences, and always releases the lock, the foreground state and the
 * service. The flag and the lock together keep a second export from being queued while one is
 * pending or running.
 */
package com.mellalia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class M4aExportService extends Service {
    static final String ACTION_EXPORT = "com.mellalia.android.action.EXPORT_M4A";
    private static final String CHANNEL_ID = "mellalia_m4a_export";
    private static final int NOTIFICATION_ID = 4102;
    private static final int REQUEST_OPEN = 5101;
    private static final String EXTRA_SOURCE_URI = "source_uri";
    private static final String EXTRA_SOURCE_FILE = "source_file";
    private static final String EXTRA_DESTINATION_URI = "destination_uri";
    private static final String EXTRA_DISPLAY_NAME = "display_name";

    /**
     * True from startExport until onStartCommand accepts or rejects the command; static so it is
     * shared by all callers and service instances.
     */
    private static final AtomicBoolean START_QUEUED = new AtomicBoolean(false);
    /**
     * Volatile because the worker thread writes it while currentStatus reads it from other
     * threads.
     */
    private static volatile String status = "IDLE";
    private static volatile int progressPercent = 0;

    static boolean isRunning() {
        // Covers both the gap between the start request and the lock, and the export itself.
        return START_QUEUED.get() || M4aSaveAsExporter.isExportRunning();
    }

    static String currentStatus() {
        return status;
    }

    static void startExport(Context context, Uri sourceUri, File sourceFile,
            Uri destination, String displayName) {
        // compareAndSet checks and claims in one atomic step, so a second caller gets
        // IllegalStateException instead of queuing another export, as it does while one encodes.
        if (M4aSaveAsExporter.isExportRunning() || !START_QUEUED.compareAndSet(false, true)) {
            throw new IllegalStateException("An M4A export is already queued or running");
        }
        Intent intent = new Intent(context, M4aExportService.class)
                .setAction(ACTION_EXPORT)
                .putExtra(EXTRA_DESTINATION_URI, destination.toString())
                .putExtra(EXTRA_DISPLAY_NAME, displayName);
        // Either source may be absent; runExport uses the URI when present and the file otherwise.
        if (sourceUri != null) intent.putExtra(EXTRA_SOURCE_URI, sourceUri.toString());
        if (sourceFile != null) intent.putExtra(EXTRA_SOURCE_FILE, sourceFile.getAbsolutePath());
        try {
            PlatformCompat.startForegroundCapableService(context, intent);
        } catch (Throwable startError) {
            START_QUEUED.set(false);
            throw startError;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or foreign action clears the flag and stops without touching the exporter
        // lock.
        if (intent == null || !ACTION_EXPORT.equals(intent.getAction())) {
            START_QUEUED.set(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The queued flag is held until this command has accepted or rejected the export.
        if (!M4aSaveAsExporter.beginExclusiveExport()) {
            // The lock is held by the export running in this service, which stops the service when
            // it ends. This command only releases its queued claim and keeps the service in
            // foreground with that export's progress.
            START_QUEUED.set(false);
            AppDiagnostics.log("SAVE AS M4A", "Duplicate export command ignored");
            startForegroundForExport(buildNotification(status, progressPercent, false, true));
            return START_NOT_STICKY;
        }
        // Safe to clear here because isRunning now reports the export through the exporter lock.
        START_QUEUED.set(false);
        String sourceUriText = intent.getStringExtra(EXTRA_SOURCE_URI);
        String sourceFileText = intent.getStringExtra(EXTRA_SOURCE_FILE);
        String destinationText = intent.getStringExtra(EXTRA_DESTINATION_URI);
        String displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
        // This path runs before foreground starts; finishFailure releases the lock and the flag
        // itself.
        if (destinationText == null) {
            finishFailure(startId, displayName, new IllegalArgumentException("destination missing"));
            return START_NOT_STICKY;
        }
        Uri sourceUri = sourceUriText == null ? null : Uri.parse(sourceUriText);
        File sourceFile = sourceFileText == null ? null : new File(sourceFileText);
        Uri destination = Uri.parse(destinationText);
        // A null or blank name falls back to a fixed default; otherwise surrounding whitespace is
        // removed.
        String safeDisplayName = displayName == null || displayName.trim().isEmpty()
                ? "mellaLia_export.m4a" : displayName.trim();
        status = "PREPARING " + safeDisplayName;
        progressPercent = 0;
        AppDiagnostics.setM4aStatus(status);
        // Foreground starts with an indeterminate, ongoing notification before the worker begins,
        // so the service is foreground while encoding runs.
        startForegroundForExport(buildNotification(status, 0, true, true));
        // Encoding runs off the main thread; onStartCommand returns immediately.
        Thread worker = new Thread(() -> runExport(startId, sourceUri, sourceFile, destination, safeDisplayName),
                "mellaLia-m4a-export-service");
        worker.start();
        return START_NOT_STICKY;
    }

    private void runExport(int startId, Uri sourceUri, File sourceFile,
            Uri destination, String displayName) {
        try {
            long exportStartedMs = SystemClock.elapsedRealtime();
            // Single-element arrays give the listener lambda mutable state; they are touched only
            // inside listener callbacks.
            final long[] lastNotificationMs = new long[]{0L};
            final int[] lastNotificationPercent = new int[]{-1};
            M4aSaveAsExporter.ProgressListener listener =
                    (percent, written, sourceBytes) -> {
                        long nowMs = SystemClock.elapsedRealtime();
                        long elapsedMs = Math.max(1L, nowMs - exportStartedMs);
                        // Linear extrapolation from bytes written so far: 25 of 100 bytes in 30 s
                        // gives 75 × 30 / 25 = 90 s remaining.
                        long etaMs = written > 0 && sourceBytes > written
                                ? Math.max(0L, (sourceBytes - written) * elapsedMs / written)
                                : 0L;
                        String detail = "ENCODING " + percent + "% • elapsed "
                                + formatDuration(elapsedMs)
                                + (written > 0 && sourceBytes > written
                                ? " • ETA " + formatDuration(etaMs) : " • finalizing");
                        status = detail;
                        progressPercent = percent;
                        AppDiagnostics.setM4aStatus(detail + " destination=" + destination);
                        // Throttles updates: only a changed percent, and only at 100, after a rise
                        // of at least 2, or 1.5 s after the last update; 10 to 11 within one
                        // second is skipped.
                        if (percent != lastNotificationPercent[0]
                                && (percent == 100 || percent - lastNotificationPercent[0] >= 2
                                || nowMs - lastNotificationMs[0] >= 1500L)) {
                            lastNotificationPercent[0] = percent;
                            lastNotificationMs[0] = nowMs;
                            notifyExport(buildNotification(detail, percent, false, true));
                        }
                    };
            M4aSaveAsExporter.Result result = sourceUri != null
                    ? M4aSaveAsExporter.export(this, sourceUri, destination, listener)
                    : M4aSaveAsExporter.export(this, sourceFile, destination, listener);
            // Remembers the latest output; apply writes the preferences asynchronously.
            getSharedPreferences("mellalia", MODE_PRIVATE)
                    .edit()
                    .putString("latest_m4a_uri", result.destination.toString())
                    .putString("latest_m4a_name", displayName)
                    .putLong("latest_m4a_bytes", result.m4aBytes)
                    .apply();
            status = "COMPLETED " + displayName + " • " + result.m4aBytes + " bytes";
            progressPercent = 100;
            AppDiagnostics.setM4aStatus(status + " uri=" + result.destination
                    + " mode=" + result.outputMode);
            AppDiagnostics.log("SAVE AS M4A COMPLETE", result.summary());
            notifyExport(buildNotification(status, 100, false, false));
        } catch (Throwable exportError) {
            // Failure text uses the exception's simple class name and message; its notification is
            // not ongoing, so the user can dismiss it.
            status = "FAILED " + exportError.getClass().getSimpleName()
                    + ": " + exportError.getMessage();
            AppDiagnostics.setM4aStatus(status);
            AppDiagnostics.logError("SAVE AS M4A FAILED", exportError);
            notifyExport(buildNotification(status, 0, false, false));
        } finally {
            // Runs on success and failure alike: releases the lock and flag, and detaches
            // foreground so the final notification stays visible after the service stops.
            M4aSaveAsExporter.endExclusiveExport();
            START_QUEUED.set(false);
            PlatformCompat.stopForegroundDetach(this);
            stopSelf();
        }
    }

    /**
     * Used for failures before the worker starts; sets status and releases the same state as
     * runExport's finally block, without any notification.
     */
    private void finishFailure(int startId, String displayName, Throwable exportError) {
        status = "FAILED " + (displayName == null ? "M4A" : displayName)
                + ": " + exportError.getMessage();
        AppDiagnostics.setM4aStatus(status);
        AppDiagnostics.logError("SAVE AS M4A FAILED", exportError);
        M4aSaveAsExporter.endExclusiveExport();
        START_QUEUED.set(false);
        stopSelf();
    }

    private void startForegroundForExport(Notification notification) {
        PlatformCompat.startForegroundDataSync(this, NOTIFICATION_ID, notification);
    }

    private void notifyExport(Notification notification) {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) mgr.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Ongoing notifications cannot be dismissed; finished ones auto-cancel when tapped. Percent is
     * clamped to 0..100 before it reaches the progress bar.
     */
    private Notification buildNotification(String detail, int percent,
            boolean indeterminate, boolean ongoing) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                this, REQUEST_OPEN, open, PlatformCompat.updateCurrentPendingIntentFlags());
        Notification.Builder builder = PlatformCompat.notificationBuilder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mellalia)
                .setContentTitle("mellaLia Save As M4A")
                .setContentText(detail)
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setProgress(100, Math.max(0, Math.min(100, percent)), indeterminate);
        // Applied only to ongoing notifications, which are the ones shown while the export runs.
        if (ongoing) PlatformCompat.setImmediateForegroundBehavior(builder);
        return builder.build();
    }

    private void createChannel() {
        PlatformCompat.createLowNotificationChannel(
                this,
                CHANNEL_ID,
                "mellaLia M4A export",
                "Progress and completion status for AAC-LC/M4A conversion");
    }

    /**
     * 3725000 ms formats as 1:02:05, and 65000 ms as 1:05; negative input shows 0:00.
     */
    private static String formatDuration(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
