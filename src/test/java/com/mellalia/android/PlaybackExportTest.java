package com.mellalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.mellalia.android.host.FolderDocuments;
import com.mellalia.android.host.SystemHost;
import com.mellalia.android.host.WavMediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackExportTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void recordOneTake() throws Exception {
        WavMediaPlayer.install();
        activity = RecordingTest.openScreenAndPickFolder();
        prefs = activity.getSharedPreferences("mellalia", 0);
        RecordingTest.record(activity, 1_000);
    }

    @Test
    public void playPlaysTheLatestWavToItsEnd() {
        click(R.id.buttonPlay);
        assertTrue(SystemHost.runUntil(activity, () -> debug().contains("[PLAY] Prepared"), 2_000));
        assertFalse(debug().contains("[PLAY] Completed"));
        long frames = prefs.getLong("latest_wav_frames", 0);
        assertTrue(SystemHost.runUntil(activity, () -> debug().contains("[PLAY] Completed"),
                frames * 1000 / 48_000 + 2_000));
    }

    @Test
    public void playIsRefusedWhileRecording() {
        RecordingTest.start(activity);
        click(R.id.buttonPlay);
        assertEquals("STOP recording before PLAY to avoid acoustic feedback", ShadowToast.getTextOfLatestToast());
        click(R.id.buttonStop);
        assertTrue(SystemHost.runUntil(activity, () -> "IDLE".equals(RecorderService.currentState()), 10_000));
    }

    @Test
    public void saveAsM4aWritesTheChosenDocument() throws Exception {
        click(R.id.buttonSave);
        SystemHost.run(activity, 50);
        assertTrue(M4aExportService.isRunning());
        click(R.id.buttonSave);
        assertEquals("An M4A export is already running in the status bar", ShadowToast.getTextOfLatestToast());
        assertTrue(SystemHost.runUntil(activity, () -> !M4aExportService.isRunning(), 20_000));
        File m4a = new File(FolderDocuments.FOLDER, prefs.getString("latest_m4a_name", "?"));
        assertTrue(prefs.getString("latest_m4a_uri", "").endsWith(m4a.getName()));
        assertEquals(m4a.length(), prefs.getLong("latest_m4a_bytes", 0));
        String boxes = "";
        try (RandomAccessFile in = new RandomAccessFile(m4a, "r")) {
            for (long at = 0; at < in.length(); at += in.readInt()) {
                in.seek(at);
                byte[] type = new byte[4];
                in.seek(at + 4);
                in.readFully(type);
                boxes += new String(type) + " ";
                in.seek(at);
            }
        }
        assertEquals("ftyp mdat moov ", boxes);
        boolean finished = false;
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            finished |= String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("COMPLETED");
        }
        assertTrue(finished);
    }

    @Test
    public void anExportRequestWhileOneEncodesIsRefusedAndLeavesItsServiceRunning() {
        Uri destination = Uri.fromFile(new File(FolderDocuments.FOLDER, "second.m4a"));
        assertTrue(M4aSaveAsExporter.beginExclusiveExport());
        try {
            try {
                M4aExportService.startExport(activity, null, new File("take.wav"), destination, "second.m4a");
                throw new AssertionError("second export accepted");
            } catch (IllegalStateException expected) {
                assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());
            }
            M4aExportService service = Robolectric.buildService(M4aExportService.class).create().get();
            service.onStartCommand(new Intent(M4aExportService.ACTION_EXPORT)
                    .putExtra("destination_uri", destination.toString()), 0, 2);
            assertFalse(shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        } finally {
            M4aSaveAsExporter.endExclusiveExport();
        }
    }

    @Test
    public void copyDebugTextPutsTheFullDiagnosticsOnTheClipboard() {
        click(R.id.buttonCopyDebug);
        String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("latest_saved=" + prefs.getString("latest_name", "?")));
        assertTrue(copied.contains("CAPTURE DEVICE CATALOG\nroute_id=10 type=BUILTIN_MIC"));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String debug() {
        return RecorderService.peekStatus(activity);
    }
}
