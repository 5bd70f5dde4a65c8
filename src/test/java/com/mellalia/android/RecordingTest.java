package com.mellalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellalia.android.host.FolderDocuments;
import com.mellalia.android.host.PhoneAudioInputs;
import com.mellalia.android.host.SystemHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void openScreen() {
        activity = openScreenAndPickFolder();
        prefs = activity.getSharedPreferences("mellalia", 0);
    }

    /** Opens the main screen on the stand-in microphones and picks the stand-in folder. */
    static MainActivity openScreenAndPickFolder() {
        PhoneAudioInputs.install(RuntimeEnvironment.getApplication());
        FolderDocuments.install();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SystemHost.run(activity, 100);
        activity.findViewById(R.id.buttonDirectory).performClick();
        SystemHost.run(activity, 100);
        return activity;
    }

    @Test
    public void folderPickerResultIsPersistedAndShown() {
        assertEquals(FolderDocuments.treeUri().toString(), prefs.getString("tree_uri", null));
        assertEquals("Output tree URI:\n" + FolderDocuments.treeUri(),
                ((TextView) activity.findViewById(R.id.textDirectory)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonStart).isEnabled());
    }

    @Test
    public void streamPairRecordsMicAToLeftAndMicBToRight() throws Exception {
        Wav wav = record(activity, 1_500);
        assertEquals(2, wav.channels);
        assertEquals(48_000, wav.rate);
        assertEquals(0, wav.loudestTone(0));
        assertEquals(1, wav.loudestTone(1));
    }

    @Test
    public void twoDevicesRecordMicAToLeftAndMicBToRight() throws Exception {
        select(R.id.spinnerMicB, 3);
        Wav wav = record(activity, 1_500);
        assertEquals(2, wav.channels);
        assertEquals(0, wav.loudestTone(0));
        assertEquals(2, wav.loudestTone(1));
    }

    @Test
    public void groupedPairRecordsMicAToLeftAndMicBToRight() throws Exception {
        activity.findViewById(R.id.buttonStereoPairs).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SystemHost.run(activity, 200);
        start(activity);
        assertTrue(AppDiagnostics.getRecordingMode().startsWith("single_multichannel_grouped_"));
        Wav wav = stop(activity, 1_500);
        assertEquals(2, wav.channels);
        assertEquals(0, wav.loudestTone(0));
        assertEquals(1, wav.loudestTone(1));
    }

    @Test
    public void aSilentMicBOnTwoDevicesFallsBackToOneMonoFileThatKeepsRecording() throws Exception {
        select(R.id.spinnerMicB, 3);
        PhoneAudioInputs.silence(2);
        start(activity);
        assertTrue(SystemHost.runUntil(activity,
                () -> AppDiagnostics.getRecordingMode().startsWith("mono_fallback"), 5_000));
        Wav wav = stop(activity, 1_000);
        assertEquals(1, wav.channels);
        assertEquals(0, wav.loudestTone(0));
        assertTrue(wav.frames() > 48_000 / 2);
    }

    @Test
    public void startRightAfterAFatalErrorKeepsTheNewSession() {
        select(R.id.spinnerMicB, 3);
        start(activity);
        Object failing = ReflectionHelpers.getField(SystemHost.service(RecorderService.class), "recorder");
        // Holding the failed recorder keeps its cleanup in finalization until the new session runs.
        synchronized (failing) {
            PhoneAudioInputs.unplug(PhoneAudioInputs.USB_MIC);
            assertTrue(SystemHost.runUntil(activity, () -> "ERROR".equals(RecorderService.currentState()), 5_000));
            PhoneAudioInputs.unplug(-1);
            start(activity);
        }
        SystemHost.run(activity, 500);
        RecorderService service = SystemHost.service(RecorderService.class);
        assertNotNull("the new session's service was stopped", service);
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.findViewById(R.id.buttonStop).performClick();
        assertTrue(SystemHost.runUntil(activity, () -> "IDLE".equals(RecorderService.currentState()), 10_000));
    }

    @Test
    public void systemRouteAsMicBRecordsMicAMono() throws Exception {
        select(R.id.spinnerMicB, 4);
        Wav wav = record(activity, 1_000);
        assertEquals(1, wav.channels);
        assertEquals(0, wav.loudestTone(0));
    }

    @Test
    public void at44100TheHeaderAndLengthMatchTheTimeRecorded() throws Exception {
        select(R.id.spinnerSampleRate, 1);
        start(activity);
        long started = System.nanoTime();
        Wav wav = stop(activity, 2_000);
        double seconds = (System.nanoTime() - started) / 1e9;
        assertEquals(44_100, wav.rate);
        assertEquals(wav.samples.length * 2L, wav.headerDataBytes);
        assertEquals(seconds, wav.frames() / 44_100.0, 0.5);
    }

    @Test
    public void checkpointFromTheNotificationRewritesTheHeader() throws Exception {
        start(activity);
        SystemHost.run(activity, 1_000);
        File file = FolderDocuments.FOLDER.listFiles()[0];
        assertEquals(0L, new Wav(Files.readAllBytes(file.toPath())).headerDataBytes);
        Notification notification = shadowOf(SystemHost.service(RecorderService.class))
                .getLastForegroundNotification();
        assertEquals("CHECKPOINT", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        assertTrue(SystemHost.runUntil(activity, () -> prefs.getLong("latest_wav_frames", 0) > 0, 5_000));
        Wav checkpointed = new Wav(Files.readAllBytes(file.toPath()));
        assertTrue(checkpointed.headerDataBytes >= prefs.getLong("latest_wav_frames", 0) * 4);
        assertTrue(RecorderService.isRecording());
        assertFalse(prefs.getBoolean("latest_wav_finalized", true));
        stop(activity, 0);
    }

    @Test
    public void gainAndDspChangesReachTheRunningRecorder() throws Exception {
        start(activity);
        SeekBar gain = activity.findViewById(R.id.seekMasterGain);
        gain.setProgress(60);
        drag(gain);
        ((CheckBox) activity.findViewById(R.id.checkDspNr)).setChecked(true);
        SystemHost.run(activity, 500);
        String debug = RecorderService.peekStatus(activity);
        assertTrue(debug, debug.contains("[MASTER GAIN] Applied " + MasterGain.formatDb(gain.getProgress()) + " live"));
        assertTrue(debug, debug.contains("[VOCAL DSP] Applied") && debug.contains("live"));
        stop(activity, 0);
    }

    @Test
    public void minimizeAndBackMoveTheTaskBackOnlyWhileRecording() throws Exception {
        activity.findViewById(R.id.buttonMinimize).performClick();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals("Start recording before minimizing to the status bar.", ShadowToast.getTextOfLatestToast());
        start(activity);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        stop(activity, 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void relaunchAfterAnInterruptedSessionShowsTheNoticeOnce() {
        prefs.edit().putBoolean("session_active", true).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Previous recording was interrupted"));
        int toasts = ShadowToast.shownToastCount();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void startWithoutRecordAudioAsksForItAndStartsNothing() {
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.buttonStart).performClick();
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());
    }

    /** Picks an item of a spinner and lets the screen take it in. */
    private void select(int spinnerId, int item) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(item);
        SystemHost.run(activity, 200);
    }

    private void drag(SeekBar bar) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 0.4f, y, 0));
    }

    static void start(MainActivity activity) {
        activity.findViewById(R.id.buttonStart).performClick();
        assertTrue(SystemHost.runUntil(activity, RecorderService::isRecording, 10_000));
    }

    static Wav record(MainActivity activity, long millis) throws Exception {
        start(activity);
        return stop(activity, millis);
    }

    static Wav stop(MainActivity activity, long millis) throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("mellalia", 0);
        SystemHost.run(activity, millis);
        activity.findViewById(R.id.buttonStop).performClick();
        assertTrue(SystemHost.runUntil(activity,
                () -> "IDLE".equals(RecorderService.currentState()) && prefs.getBoolean("latest_wav_finalized", false), 10_000));
        File[] files = FolderDocuments.FOLDER.listFiles();
        assertEquals(1, files.length);
        return new Wav(Files.readAllBytes(files[0].toPath()));
    }

    /** A PCM16 WAV as read back from its bytes: format, data and the tone each channel carries. */
    static final class Wav {
        final int channels;
        final int rate;
        final long headerDataBytes;
        final short[] samples;

        Wav(byte[] bytes) {
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int at = 12;
            int channels = 0;
            int rate = 0;
            while (!new String(bytes, at, 4).equals("data")) {
                if (new String(bytes, at, 4).equals("fmt ")) {
                    channels = in.getShort(at + 10);
                    rate = in.getInt(at + 12);
                }
                at += 8 + in.getInt(at + 4);
            }
            this.channels = channels;
            this.rate = rate;
            headerDataBytes = in.getInt(at + 4) & 0xffffffffL;
            samples = new short[(bytes.length - at - 8) / 2];
            in.position(at + 8);
            in.asShortBuffer().get(samples);
        }

        long frames() {
            return samples.length / channels;
        }

        /** The stand-in microphone (0 bottom, 1 back, 2 USB) whose tone is loudest on a channel. */
        int loudestTone(int channel) {
            int best = -1;
            double bestPower = 0;
            for (int microphone = 0; microphone < 3; microphone++) {
                double hz = PhoneAudioInputs.frequencyHz(microphone);
                double re = 0;
                double im = 0;
                for (long frame = frames() / 4; frame < frames(); frame++) {
                    double phase = 2 * Math.PI * hz * frame / rate;
                    re += samples[(int) (frame * channels + channel)] * Math.cos(phase);
                    im += samples[(int) (frame * channels + channel)] * Math.sin(phase);
                }
                if (re * re + im * im > bestPower) {
                    bestPower = re * re + im * im;
                    best = microphone;
                }
            }
            return best;
        }
    }
}
