/*
 * Runs microphone capture as a foreground service that is driven by intent actions: start,
 * checkpoint, set gain, set DSP and stop. onStartCommand dispatches each action on the main
 * thread. START hands microphone setup to an init thread that builds and starts a
 * DualMicrophoneRecorder; STOP and fatal errors hand teardown to their own threads. Every path
 * ends in finishStopped or failStartOrCommand, which drop the wake lock and the foreground
 * notification and stop the service. A static session generation counter and stop flag let a slow
 * start find out that it was cancelled. Shared preferences hold settings, the latest output file
 * and a session marker with heartbeats, which is read later to report an unclean end.
 */
package com.mellalia.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class RecorderService extends Service {
  /**
   * These action strings are the whole command interface; the notification's CHECKPOINT and STOP
   * buttons send ACTION_SAVE and ACTION_STOP back to this same service.
   */
  public static final String ACTION_START = "com.mellalia.android.START";
  public static final String ACTION_SAVE = "com.mellalia.android.SAVE";
  public static final String ACTION_STOP = "com.mellalia.android.STOP";
  public static final String ACTION_SET_GAIN = "com.mellalia.android.SET_GAIN";
  public static final String ACTION_SET_DSP = "com.mellalia.android.SET_DSP";

  public static final String EXTRA_MIC_A = "mic_a";
  public static final String EXTRA_MIC_B = "mic_b";
  public static final String EXTRA_MIC_A_CHANNEL = "mic_a_channel";
  public static final String EXTRA_MIC_B_CHANNEL = "mic_b_channel";
  public static final String EXTRA_SAMPLE_RATE = "sample_rate";
  public static final String EXTRA_TREE_URI = "tree_uri";
  public static final String EXTRA_ALLOW_MONO_FALLBACK = "allow_mono_fallback";
  /**
   * An integer gain value; every path in this class passes it through MasterGain.clampTenthsDb
   * before storing or applying it.
   */
  public static final String EXTRA_MASTER_GAIN_TENTHS_DB = "master_gain_tenths_db";
  public static final String EXTRA_DSP_HP_ENABLED = "dsp_hp_enabled";
  public static final String EXTRA_DSP_LP_ENABLED = "dsp_lp_enabled";
  public static final String EXTRA_DSP_NR_ENABLED = "dsp_nr_enabled";
  public static final String EXTRA_DSP_HP_HZ = "dsp_hp_hz";
  public static final String EXTRA_DSP_LP_HZ = "dsp_lp_hz";
  public static final String EXTRA_DSP_NR_STRENGTH = "dsp_nr_strength";
  public static final String EXTRA_DSP_NR_AVERAGE_MS = "dsp_nr_average_ms";

  /**
   * All keys live in one private preferences file. A few keys are written as bare literals further
   * down ("latest_wav_frames", "latest_wav_finalized", "session_total_frames"), so renaming one
   * means changing both the writer and the readers.
   */
  static final String PREFS = "mellalia";
  static final String PREF_LATEST_M4A_URI = "latest_m4a_uri";
  static final String PREF_TREE_URI = "tree_uri";
  static final String PREF_SESSION_ACTIVE = "session_active";
  static final String PREF_SESSION_STARTED_WALL = "session_started_wall_ms";
  static final String PREF_SESSION_HEARTBEAT_WALL = "session_heartbeat_wall_ms";
  static final String PREF_SESSION_MODE = "session_mode";
  static final String PREF_SESSION_STOP_REASON = "session_stop_reason";
  static final String PREF_MASTER_GAIN_TENTHS_DB = "master_gain_tenths_db";
  static final String PREF_DSP_HP_ENABLED = "dsp_hp_enabled";
  static final String PREF_DSP_LP_ENABLED = "dsp_lp_enabled";
  static final String PREF_DSP_NR_ENABLED = "dsp_nr_enabled";
  static final String PREF_DSP_HP_HZ = "dsp_hp_hz";
  static final String PREF_DSP_LP_HZ = "dsp_lp_hz";
  static final String PREF_DSP_NR_STRENGTH = "dsp_nr_strength";
  static final String PREF_DSP_NR_AVERAGE_MS = "dsp_nr_average_ms";
  static final String PREF_LATEST_NAME = "latest_name";
  static final String PREF_LATEST_URI = "latest_uri";
  static final String PREF_LATEST_M4A_NAME = "latest_m4a_name";
  static final String PREF_LATEST_M4A_BYTES = "latest_m4a_bytes";
  static final String PREF_LATEST_CACHE = "latest_cache";
  static final String PREF_MIC_A = "mic_a";
  static final String PREF_MIC_B = "mic_b";
  static final String PREF_MIC_A_KEY = "mic_a_key";
  static final String PREF_MIC_B_KEY = "mic_b_key";
  static final String PREF_RATE = "rate";

  private static final String CHANNEL_ID = "mellalia_recording";
  /**
   * One id is shared by startForeground and every later notify call, so each update replaces the
   * foreground notification instead of adding a new one.
   */
  private static final int NOTIFICATION_ID = 7001;
  /**
   * Distinct request codes keep the open, checkpoint and stop PendingIntents from collapsing into
   * one.
   */
  private static final int REQUEST_OPEN = 7101;
  private static final int REQUEST_CHECKPOINT = 7102;
  private static final int REQUEST_STOP = 7103;
  private static final long NOTIFICATION_MIN_INTERVAL_MS = 1_000L;
  private static final long WATCHDOG_INTERVAL_MS = 5_000L;
  /**
   * The watchdog only checks on its 5 s ticks, so a stall is reported between 30 and 35 s after
   * the last PCM heartbeat.
   */
  private static final long CAPTURE_STALL_TIMEOUT_MS = 30_000L;
  private static final long MEMORY_CHECKPOINT_MIN_INTERVAL_MS = 60_000L;

  /**
   * Static so the static status helpers and consumeInterruptedSessionNotice can read it without a
   * service instance. Volatile because the init, stopper and main threads all write it. It becomes
   * true only after a start that succeeded and was not cancelled.
   */
  private static volatile boolean recording;
  /**
   * Incremented by every start, stop and fatal error. The init thread compares its captured value
   * after start() returns, and a mismatch means the session it was building is no longer current.
   */
  private static final AtomicLong SESSION_GENERATION = new AtomicLong();
  private static final AtomicBoolean STOP_REQUESTED = new AtomicBoolean(false);
  /**
   * Guards only the writes to recorder; every reader takes a single volatile snapshot into a local
   * and works with that.
   */
  private final Object lifecycleLock = new Object();
  private volatile DualMicrophoneRecorder recorder;
  private PowerManager.WakeLock wakeLock;
  private final Handler serviceHandler = new Handler(Looper.getMainLooper());
  /**
   * Makes sure a watchdog-detected failure reaches handleFatal at most once per session; it is
   * reset in beginStartCommand.
   */
  private final AtomicBoolean watchdogFatalIssued = new AtomicBoolean(false);
  private long lastNotificationElapsedMs;
  private String lastNotificationText = "";
  private long lastMemoryCheckpointElapsedMs;
  private long sessionStartWallMs;
  /**
   * Zeroed at each start, so the first watchdog tick writes a heartbeat, because elapsed time
   * since boot is normally already past 15 s.
   */
  private long lastPersistedHeartbeatElapsedMs;
  /**
   * SET_GAIN and SET_DSP write these on the main thread while an init thread may be reading them,
   * so they must stay volatile.
   */
  private volatile int liveMasterGainTenthsDb;
  private volatile VoiceDspSettings liveDspSettings = VoiceDspSettings.defaults();

  /**
   * Kept as one instance so removeCallbacks can cancel whichever tick is pending.
   */
  private final Runnable watchdogRunnable = new Runnable() {
    @Override public void run() { runWatchdogTick(); }
  };

  @Override public void onCreate() {
    super.onCreate();
    createNotificationChannel();
    // The stored gain is loaded at creation so that the notification summary and diagnostics show
    // it before any START arrives.
    int gain = MasterGain.clampTenthsDb(getSharedPreferences(PREFS, MODE_PRIVATE)
        .getInt(PREF_MASTER_GAIN_TENTHS_DB, 0));
    liveMasterGainTenthsDb = gain;
    liveDspSettings = readDspSettings(getSharedPreferences(PREFS, MODE_PRIVATE));
    AppDiagnostics.setMasterGainTenthsDb(gain);
    AppDiagnostics.log("SERVICE", "Created version=API22_COMPAT_FIX18_VOCAL_DSP"
        + " master_gain=" + MasterGain.formatDb(gain));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a missing action is treated as a redelivered command. Capture is not
    // resumed: the service just stops itself.
    if (intent == null || intent.getAction() == null) {
      AppDiagnostics.log("SERVICE", "Null/redelivered command ignored; microphone capture is never silently restarted after process death");
      stopSelf();
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    // Any throwable from a handler ends in failStartOrCommand, which sets state ERROR and stops
    // the service, whatever the action was.
    try {
      if (ACTION_START.equals(action)) {
        beginStartCommand(intent);
      } else if (ACTION_SAVE.equals(action)) {
        requestSave();
      } else if (ACTION_SET_GAIN.equals(action)) {
        requestSetGain(intent);
      } else if (ACTION_SET_DSP.equals(action)) {
        requestSetDsp(intent);
      } else if (ACTION_STOP.equals(action)) {
        requestStop("STOP requested from app/notification");
      } else {
        AppDiagnostics.log("SERVICE", "Ignored unknown action=" + action);
      }
    } catch (Throwable error) {
      failStartOrCommand("Service command failed", error);
    }
    // Not sticky for every action, so the system does not recreate the service with a null intent
    // after killing it.
    return START_NOT_STICKY;
  }

  private void beginStartCommand(Intent intent) {
    String currentState = AppDiagnostics.getState();
    // A repeated START while a session is starting, recording or stopping only refreshes the
    // notification. IDLE and ERROR allow a new start.
    if ("STARTING".equals(currentState) || "RECORDING".equals(currentState) || "STOPPING".equals(currentState)) {
      AppDiagnostics.log("START", "Ignored because state=" + currentState);
      notifyForegroundStatus(notificationSummary(), true);
      return;
    }

    // DSP settings are reloaded at every start, so values stored while idle through SET_DSP take
    // effect.
    liveDspSettings = readDspSettings(getSharedPreferences(PREFS, MODE_PRIVATE));
    // A missing mic id defaults to -1, which initializeRecorder rejects; a START without mic
    // extras therefore fails on the init thread, not here.
    final int micA = intent.getIntExtra(EXTRA_MIC_A, -1);
    final int micB = intent.getIntExtra(EXTRA_MIC_B, -1);
    final int micAChannel = intent.getIntExtra(EXTRA_MIC_A_CHANNEL, 0);
    final int micBChannel = intent.getIntExtra(EXTRA_MIC_B_CHANNEL, 0);
    final int rate = intent.getIntExtra(EXTRA_SAMPLE_RATE, 48_000);
    final String tree = intent.getStringExtra(EXTRA_TREE_URI);
    final boolean allowMonoFallback = intent.getBooleanExtra(EXTRA_ALLOW_MONO_FALLBACK, false);
    // Precedence is the intent extra, then the stored preference, then 0, and the result is
    // clamped. With no extra and a stored 35, the gain is 35 if that lies within the clamp range.
    int intentMasterGain = intent.getIntExtra(EXTRA_MASTER_GAIN_TENTHS_DB,
        getSharedPreferences(PREFS, MODE_PRIVATE).getInt(PREF_MASTER_GAIN_TENTHS_DB, 0));
    final int masterGainTenthsDb = MasterGain.clampTenthsDb(intentMasterGain);
    liveMasterGainTenthsDb = masterGainTenthsDb;
    AppDiagnostics.setMasterGainTenthsDb(masterGainTenthsDb);

    // The generation is bumped before the init thread is created, which invalidates any earlier
    // init still running. Clearing STOP_REQUESTED means only a stop that arrives after this point
    // cancels this start.
    final long generation = SESSION_GENERATION.incrementAndGet();
    STOP_REQUESTED.set(false);
    watchdogFatalIssued.set(false);
    recording = false;
    sessionStartWallMs = System.currentTimeMillis();
    lastPersistedHeartbeatElapsedMs = 0L;
    AppDiagnostics.resetMeters();
    AppDiagnostics.setRecordingMode("negotiating_true_stereo_or_mono_fallback");
    AppDiagnostics.setState("STARTING");
    setStatus("STARTING\nOpening selected microphones and validating the first PCM block..."
        + "\nMic A ID=" + micA + "\nMic B ID=" + micB + "\nrate=" + rate + " Hz"
        + "\nmono_fallback_authorized=" + allowMonoFallback
        + "\nmaster_gain=" + MasterGain.formatDb(masterGainTenthsDb));
    AppDiagnostics.log("START", "generation=" + generation + " micA=" + micA + " micB=" + micB
        + " rate=" + rate + " tree=" + tree + " allow_mono_fallback=" + allowMonoFallback
        + " master_gain=" + MasterGain.formatDb(masterGainTenthsDb));

    // Foreground state is entered synchronously in onStartCommand, before the slower microphone
    // setup starts on its own thread.
    startForegroundForMicrophone("Preparing microphones");
    Thread init = new Thread(() -> initializeRecorder(generation, micA, micAChannel,
        micB, micBChannel, rate, tree, allowMonoFallback, masterGainTenthsDb), "mellaLia-recorder-init");
    init.start();
  }

  private void initializeRecorder(long generation, int micA, int micAChannel,
      int micB, int micBChannel, int rate,
      String tree, boolean allowMonoFallback, int masterGainTenthsDb) {
    DualMicrophoneRecorder created = null;
    try {
      if (!PlatformCompat.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
        throw new SecurityException("RECORD_AUDIO permission is not granted");
      }
      // The legacy default device id is the one negative microphone id accepted as a valid
      // selection.
      if ((micA < 0 && micA != MicrophoneCatalog.LEGACY_DEFAULT_DEVICE_ID)
          || (micB < 0 && micB != MicrophoneCatalog.LEGACY_DEFAULT_DEVICE_ID)
          || micAChannel < 0
          || tree == null || tree.isEmpty()) {
        throw new IllegalArgumentException("Missing microphone or output-directory selection");
      }
      // Only these two exact rates are accepted. For example, 32000 throws here, and the catch
      // reports it as START FAILED.
      if (rate != 44_100 && rate != 48_000) {
        throw new IllegalArgumentException("Unsupported exact capture rate " + rate);
      }
      // The wake lock is taken only after validation. Any later failure releases it through
      // failStartOrCommand.
      acquireWakeLock();
      // This snapshot goes to the constructor. Gain and DSP are applied again from the live fields
      // after the recorder is published, because SET commands that arrive before publication see a
      // null recorder and only update the fields.
      final int liveMasterGain = liveMasterGainTenthsDb;
      final Uri treeUri = Uri.parse(tree);
      DualMicrophoneRecorder.Listener listener = new DualMicrophoneRecorder.Listener() {
        @Override public void onStatus(final String status) { setStatus(status); }
        @Override public void onMeters(final double meterA, final double meterB) {
          AppDiagnostics.updateMeters(meterA, meterB);
        }
        @Override public void onOutputFileState(final Uri uri, final String displayName,
            final long validFrames, final boolean finalized) {
          // Called by the recorder for each output-file change. A null uri leaves the previously
          // stored latest URI in place.
          SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit()
              .putString(PREF_LATEST_NAME, displayName)
              .putLong("latest_wav_frames", validFrames)
              .putBoolean("latest_wav_finalized", finalized);
          if (uri != null) editor.putString(PREF_LATEST_URI, uri.toString());
          editor.apply();
          if (finalized) {
            // Duration is frames divided by rate; for example, 480000 frames at 48000 Hz logs
            // 10.000 s.
            double seconds = validFrames / (double) rate;
            AppDiagnostics.log("SAVED", String.format(Locale.US,
                "%s %.3f s uri=%s", displayName, seconds, uri));
          } else if (validFrames == 0L) {
            AppDiagnostics.log("OUTPUT", "Continuous WAV opened name=" + displayName + " uri=" + uri);
          }
        }
        @Override public void onFatal(Throwable error) { handleFatal(error); }
      };
      created = new DualMicrophoneRecorder(this, micA, micAChannel, micB, micBChannel,
          rate, allowMonoFallback, liveMasterGain, treeUri, listener);
      // Published under the lock so that clearRecorder's compare-and-clear cannot interleave with
      // this assignment.
      synchronized (lifecycleLock) {
        recorder = created;
      }
      created.setMasterGainTenthsDb(liveMasterGainTenthsDb);
      created.setVoiceDspSettings(liveDspSettings);
      created.start();
      // A STOP or fatal error during start() sets the flag or bumps the generation. This thread
      // then stops its own recorder and finishes as stopped instead of entering RECORDING.
      if (STOP_REQUESTED.get() || generation != SESSION_GENERATION.get()) {
        AppDiagnostics.log("START", "Start completed after cancellation; stopping");
        created.stop();
        clearRecorder(created);
        finishStopped("Start cancelled before capture became active");
        return;
      }
      recording = true;
      AppDiagnostics.setState("RECORDING");
      // Device selection, rate, gain and tree are remembered only after capture has actually
      // started.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .putInt(PREF_MIC_A, micA)
          .putInt(PREF_MIC_B, micB)
          .putString(PREF_MIC_A_KEY, micA + ":" + micAChannel)
          .putString(PREF_MIC_B_KEY, micB + ":" + micBChannel)
          .putInt(PREF_RATE, rate)
          .putInt(PREF_MASTER_GAIN_TENTHS_DB, liveMasterGainTenthsDb)
          .putString(PREF_TREE_URI, tree)
          .apply();
      // markSessionActive writes synchronously, so the marker is on disk before capture is
      // reported active.
      markSessionActive();
      // Posting through the main-looper handler is allowed from this init thread, and the ticks
      // then run on the main thread.
      startWatchdog();
      AppDiagnostics.log("START", "Capture is active and first PCM probe succeeded mode="
          + AppDiagnostics.getRecordingMode());
      notifyForegroundStatus(notificationSummary(), true);
    } catch (Throwable error) {
      // A recorder that was already created is stopped, and its stop error is attached as
      // suppressed. It is cleared only if it is still the published one.
      if (created != null) {
        try { created.stop(); } catch (Throwable stopError) { error.addSuppressed(stopError); }
        clearRecorder(created);
      }
      failStartOrCommand("START FAILED", error);
    }
  }


  /**
   * Each key that is missing falls back to the matching field of VoiceDspSettings.defaults(), so
   * empty preferences yield exactly the defaults.
   */
  static VoiceDspSettings readDspSettings(SharedPreferences p) {
    VoiceDspSettings d = VoiceDspSettings.defaults();
    return new VoiceDspSettings(
        p.getBoolean(PREF_DSP_HP_ENABLED, d.highPass), p.getBoolean(PREF_DSP_LP_ENABLED, d.lowPass),
        p.getBoolean(PREF_DSP_NR_ENABLED, d.noiseReduction), p.getInt(PREF_DSP_HP_HZ, d.highPassHz),
        p.getInt(PREF_DSP_LP_HZ, d.lowPassHz), p.getInt(PREF_DSP_NR_STRENGTH, d.noiseStrength),
        p.getInt(PREF_DSP_NR_AVERAGE_MS, d.averagingMs));
  }

  /**
   * Merges with the stored settings: each absent extra keeps its stored value, so an intent
   * carrying only dsp_nr_strength changes that field alone. The result is stored, and it is also
   * applied live when a recorder exists.
   */
  private void requestSetDsp(Intent intent) {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    VoiceDspSettings before = readDspSettings(prefs);
    VoiceDspSettings next = new VoiceDspSettings(
        intent.getBooleanExtra(EXTRA_DSP_HP_ENABLED, before.highPass),
        intent.getBooleanExtra(EXTRA_DSP_LP_ENABLED, before.lowPass),
        intent.getBooleanExtra(EXTRA_DSP_NR_ENABLED, before.noiseReduction),
        intent.getIntExtra(EXTRA_DSP_HP_HZ, before.highPassHz),
        intent.getIntExtra(EXTRA_DSP_LP_HZ, before.lowPassHz),
        intent.getIntExtra(EXTRA_DSP_NR_STRENGTH, before.noiseStrength),
        intent.getIntExtra(EXTRA_DSP_NR_AVERAGE_MS, before.averagingMs));
    liveDspSettings = next;
    prefs.edit()
        .putBoolean(PREF_DSP_HP_ENABLED, next.highPass)
        .putBoolean(PREF_DSP_LP_ENABLED, next.lowPass)
        .putBoolean(PREF_DSP_NR_ENABLED, next.noiseReduction)
        .putInt(PREF_DSP_HP_HZ, next.highPassHz)
        .putInt(PREF_DSP_LP_HZ, next.lowPassHz)
        .putInt(PREF_DSP_NR_STRENGTH, next.noiseStrength)
        .putInt(PREF_DSP_NR_AVERAGE_MS, next.averagingMs)
        .apply();
    DualMicrophoneRecorder current = recorder;
    if (current != null) current.setVoiceDspSettings(next);
    AppDiagnostics.logChanged("dsp-command", "VOCAL DSP", "Applied " + next.summary()
        + (current != null ? " live" : " (stored)"));
  }

  private void requestSetGain(Intent intent) {
    // An absent extra here means 0, not the stored value, so SET_GAIN always has to carry the
    // gain.
    int gain = MasterGain.clampTenthsDb(intent.getIntExtra(EXTRA_MASTER_GAIN_TENTHS_DB, 0));
    liveMasterGainTenthsDb = gain;
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(PREF_MASTER_GAIN_TENTHS_DB, gain).apply();
    AppDiagnostics.setMasterGainTenthsDb(gain);
    DualMicrophoneRecorder current = recorder;
    if (current != null) current.setMasterGainTenthsDb(gain);
    AppDiagnostics.logChanged("master-gain-service", "MASTER GAIN",
        "Applied " + MasterGain.formatDb(gain) + (current != null ? " live" : " (stored for next recording)"));
    // Immediate, so a gain change shows in the notification even within the throttle window.
    if (recording) notifyForegroundStatus(notificationSummary(), true);
  }

  private void requestSave() {
    DualMicrophoneRecorder current = recorder;
    // Forwarded only to a recorder that is actively running. Otherwise the request is logged and
    // shown as ignored.
    if (!recording || current == null || !current.isRunning()) {
      AppDiagnostics.log("SAVE", "Ignored because state=" + AppDiagnostics.getState());
      setStatus("SAVE ignored: recorder is not active. state=" + AppDiagnostics.getState());
      return;
    }
    current.requestSaveNow();
    AppDiagnostics.log("SAVE", "Manual continuous-file checkpoint requested");
    setStatus(AppDiagnostics.getStatus() + "\nManual CHECKPOINT requested; updating the same WAV header at the next PCM block.");
    notifyForegroundStatus("Checkpointing current WAV", true);
  }

  /**
   * From IDLE or ERROR there is nothing to finalize, and the service just stops itself. Otherwise
   * the watchdog is cancelled first, so that a tick does not see the recorder shutting down and
   * raise a fatal error.
   */
  private void requestStop(String reason) {
    String state = AppDiagnostics.getState();
    if (!"STARTING".equals(state) && !"RECORDING".equals(state) && !"STOPPING".equals(state)) {
      AppDiagnostics.log("STOP", "Ignored because state=" + state);
      setStatus("STOP ignored: recorder is not active. state=" + state);
      stopSelf();
      return;
    }
    stopWatchdog();
    // The flag and the generation bump cancel an init thread that is still inside start().
    STOP_REQUESTED.set(true);
    SESSION_GENERATION.incrementAndGet();
    recording = false;
    AppDiagnostics.setState("STOPPING");
    setStatus(reason + "\nFinalizing the continuous WAV file and its RF64/RIFF header...");
    notifyForegroundStatus("Finalizing continuous WAV", true);
    AppDiagnostics.log("STOP", reason);

    // If init has not yet published its recorder, this snapshot is null and the stopper goes
    // straight to finishStopped. The init thread then sees STOP_REQUESTED and stops its own
    // recorder.
    DualMicrophoneRecorder current = recorder;
    // Finalization runs off the main thread, and a stop failure is reported as STOP/FINALIZE
    // FAILED instead of a clean stop.
    Thread stopper = new Thread(() -> {
      Throwable failure = null;
      if (current != null) {
        try { current.stop(); } catch (Throwable error) { failure = error; }
        clearRecorder(current);
      }
      if (failure != null) {
        failStartOrCommand("STOP/FINALIZE FAILED", failure);
      } else {
        finishStopped("STOPPED\nContinuous WAV file finalized.");
      }
    }, "mellaLia-recorder-stop");
    stopper.start();
  }

  /**
   * Reached from the recorder's onFatal or the watchdog, possibly on a non-main thread. A null
   * error is replaced so that the log and status always have an exception.
   */
  private void handleFatal(Throwable error) {
    Throwable fatal = error != null ? error
        : new IllegalStateException("Unknown recorder failure");
    stopWatchdog();
    recording = false;
    STOP_REQUESTED.set(true);
    final long fatalGeneration = SESSION_GENERATION.incrementAndGet();
    AppDiagnostics.setState("ERROR");
    AppDiagnostics.logError("FATAL RECORDING ERROR", fatal);
    setStatus("FATAL RECORDING ERROR\n" + fullThrowable(fatal));
    notifyForegroundStatus("Recording stopped by an error", true);
    DualMicrophoneRecorder current = recorder;
    // The recorder is stopped before the marker is cleared, the wake lock released and the
    // foreground dropped, so finalization still runs while the lock is held. A START during
    // finalization begins a newer generation, which then owns the marker, lock and foreground.
    Thread cleanup = new Thread(() -> {
      if (current != null) {
        try { current.stop(); } catch (Throwable stopError) { AppDiagnostics.logError("FATAL CLEANUP", stopError); }
        clearRecorder(current);
      }
      if (fatalGeneration != SESSION_GENERATION.get()) return;
      markSessionInactive("fatal_error=" + fatal.getClass().getSimpleName());
      releaseWakeLock();
      PlatformCompat.stopForegroundRemove(this);
      stopSelf();
    }, "mellaLia-fatal-cleanup");
    cleanup.start();
  }

  /**
   * Does not stop a recorder or bump the generation; callers that own a recorder stop it first.
   * Foreground-removal errors are swallowed so that stopSelf is still reached.
   */
  private void failStartOrCommand(String heading, Throwable error) {
    stopWatchdog();
    recording = false;
    STOP_REQUESTED.set(true);
    AppDiagnostics.setState("ERROR");
    AppDiagnostics.logError(heading, error);
    setStatus(heading + "\n" + fullThrowable(error));
    markSessionInactive(heading);
    releaseWakeLock();
    try { PlatformCompat.stopForegroundRemove(this); } catch (Throwable ignored) { }
    stopSelf();
  }

  /**
   * State is set to IDLE before setStatus, so with recording false setStatus posts no notification
   * just before the foreground is removed.
   */
  private void finishStopped(String message) {
    stopWatchdog();
    recording = false;
    AppDiagnostics.resetMeters();
    AppDiagnostics.setState("IDLE");
    setStatus(message);
    markSessionInactive(message);
    releaseWakeLock();
    PlatformCompat.stopForegroundRemove(this);
    stopSelf();
  }

  /**
   * Compare-and-clear: late cleanup for an older session cannot null out the recorder of a newer
   * one.
   */
  private void clearRecorder(DualMicrophoneRecorder expected) {
    synchronized (lifecycleLock) {
      if (recorder == expected) recorder = null;
    }
  }

  private void startForegroundForMicrophone(String text) {
    Notification notification = buildNotification(text);
    PlatformCompat.startForegroundMicrophone(this, NOTIFICATION_ID, notification);
    // Records time and text so that the notification throttle counts this foreground notification.
    lastNotificationElapsedMs = SystemClock.elapsedRealtime();
    lastNotificationText = text;
  }

  /**
   * The lock is not reference-counted, so a single release drops it however many times it was
   * acquired. Acquire and release are synchronized against each other.
   */
  private synchronized void acquireWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) return;
    PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
    if (manager == null) {
      AppDiagnostics.log("WAKELOCK", "PowerManager unavailable");
      return;
    }
    wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mellaLia:Recorder");
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
    AppDiagnostics.log("WAKELOCK", "Acquired");
  }

  private synchronized void ensureWakeLockHeld() {
    // Only while recording; called by each healthy watchdog tick to recover a lock that was
    // dropped.
    if (!recording) return;
    if (wakeLock == null || !wakeLock.isHeld()) {
      AppDiagnostics.log("WAKELOCK", "Unexpectedly not held; reacquiring");
      acquireWakeLock();
    }
  }

  private synchronized void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
      AppDiagnostics.log("WAKELOCK", "Released");
    }
    wakeLock = null;
  }

  private void setStatus(String status) {
    AppDiagnostics.setStatus(status);
    // The notification is refreshed only during an active session, and it goes through the
    // throttle.
    if (recording || "STARTING".equals(AppDiagnostics.getState())
        || "STOPPING".equals(AppDiagnostics.getState())) {
      notifyForegroundStatus(notificationSummary(), false);
    }
  }

  /**
   * Non-immediate updates are dropped within 1000 ms of the last post. For example, posts at 10.0
   * s and 10.4 s drop the second one. Immediate updates always post, and null or empty text
   * becomes "Recording".
   */
  private synchronized void notifyForegroundStatus(String text, boolean immediate) {
    long now = SystemClock.elapsedRealtime();
    String safeText = text == null || text.isEmpty() ? "Recording" : text;
    if (!immediate && safeText.equals(lastNotificationText)
        && now - lastNotificationElapsedMs < NOTIFICATION_MIN_INTERVAL_MS) {
      return;
    }
    if (!immediate && now - lastNotificationElapsedMs < NOTIFICATION_MIN_INTERVAL_MS) {
      return;
    }
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.notify(NOTIFICATION_ID, buildNotification(safeText));
      // The throttle state advances only when a notification was actually posted.
      lastNotificationElapsedMs = now;
      lastNotificationText = safeText;
    }
  }

  private String notificationSummary() {
    String state = AppDiagnostics.getState();
    if ("STARTING".equals(state)) return "Preparing microphones";
    if ("STOPPING".equals(state)) return "Finalizing continuous WAV";
    if ("ERROR".equals(state)) return "Recording stopped by an error";
    if (recording) {
      String mode = AppDiagnostics.getRecordingMode();
      // A recording mode starting with mono_fallback shows as Mono; anything else, including null,
      // shows as Stereo.
      String channels = mode != null && mode.startsWith("mono_fallback")
          ? "Mono" : "Stereo";
      return channels + " recording \u2022 "
          + MasterGain.formatDb(AppDiagnostics.getMasterGainTenthsDb()) + " \u2022 tap to open";
    }
    // When idle, the summary falls back to the first line of the multi-line status.
    return firstLine(AppDiagnostics.getStatus());
  }

  private Notification buildNotification(String text) {
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openPending = PendingIntent.getActivity(this, REQUEST_OPEN, open,
        PlatformCompat.updateCurrentPendingIntentFlags());
    Intent save = new Intent(this, RecorderService.class).setAction(ACTION_SAVE);
    PendingIntent savePending = PendingIntent.getService(this, REQUEST_CHECKPOINT, save,
        PlatformCompat.updateCurrentPendingIntentFlags());
    Intent stop = new Intent(this, RecorderService.class).setAction(ACTION_STOP);
    PendingIntent stopPending = PendingIntent.getService(this, REQUEST_STOP, stop,
        PlatformCompat.updateCurrentPendingIntentFlags());
    Notification.Builder builder = PlatformCompat.notificationBuilder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_mellalia)
        .setContentTitle("mellaLia background recording")
        .setContentText(text)
        .setContentIntent(openPending)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setLocalOnly(true)
        .setOngoing(true)
        .setAutoCancel(false)
        .setOnlyAlertOnce(true)
        .setShowWhen(true)
        .setWhen(sessionStartWallMs > 0L ? sessionStartWallMs : System.currentTimeMillis())
        .setUsesChronometer(recording || "STARTING".equals(AppDiagnostics.getState()))
        .addAction(R.drawable.ic_stat_mellalia, "CHECKPOINT", savePending)
        .addAction(R.drawable.ic_stat_mellalia, "STOP", stopPending);
    PlatformCompat.setImmediateForegroundBehavior(builder);
    return builder.build();
  }

  private void createNotificationChannel() {
    PlatformCompat.createLowNotificationChannel(this, CHANNEL_ID,
        "mellaLia background recording",
        "Persistent controls and status for microphone recording");
  }

  private void startWatchdog() {
    // Removing first keeps a single tick chain, even if startWatchdog is called twice.
    serviceHandler.removeCallbacks(watchdogRunnable);
    serviceHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
  }

  private void stopWatchdog() {
    serviceHandler.removeCallbacks(watchdogRunnable);
  }

  private void runWatchdogTick() {
    // Returning without reposting ends the tick chain; only the healthy path below reschedules.
    if (!recording) return;
    DualMicrophoneRecorder current = recorder;
    if (current == null || !current.isRunning()) {
      triggerWatchdogFatal(new IOException(
          "Capture worker stopped while foreground service still reported RECORDING"));
      return;
    }
    long heartbeatAge = current.getLastPcmHeartbeatAgeMs();
    // The heartbeat age comes from the recorder; more than 30000 ms without PCM is treated as a
    // dead capture.
    if (heartbeatAge > CAPTURE_STALL_TIMEOUT_MS) {
      triggerWatchdogFatal(new IOException("PCM capture stalled for "
          + heartbeatAge + " ms; total_frames=" + current.getTotalFramesProcessed()));
      return;
    }
    ensureWakeLockHeld();
    persistSessionHeartbeat(current);
    notifyForegroundStatus(notificationSummary(), false);
    serviceHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
  }

  private void triggerWatchdogFatal(Throwable error) {
    // Only the first watchdog failure in a session reaches handleFatal.
    if (watchdogFatalIssued.compareAndSet(false, true)) {
      AppDiagnostics.logError("BACKGROUND WATCHDOG", error);
      handleFatal(error);
    }
  }


  private void markSessionActive() {
    long now = System.currentTimeMillis();
    // Keeps the start time set in beginStartCommand and falls back to now only if it is unset.
    if (sessionStartWallMs <= 0L) sessionStartWallMs = now;
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putBoolean(PREF_SESSION_ACTIVE, true)
        .putLong(PREF_SESSION_STARTED_WALL, sessionStartWallMs)
        .putLong(PREF_SESSION_HEARTBEAT_WALL, now)
        .putString(PREF_SESSION_MODE, AppDiagnostics.getRecordingMode())
        .putString(PREF_SESSION_STOP_REASON, "recording")
        .commit();
  }

  private void persistSessionHeartbeat(DualMicrophoneRecorder current) {
    long elapsed = SystemClock.elapsedRealtime();
    // Ticks come every 5 s, but writes happen at most every 15 s. With ticks at 5, 10, 15 and 20
    // s, the writes land at 5 s and 20 s.
    if (elapsed - lastPersistedHeartbeatElapsedMs < 15_000L) return;
    lastPersistedHeartbeatElapsedMs = elapsed;
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putLong(PREF_SESSION_HEARTBEAT_WALL, System.currentTimeMillis())
        .putString(PREF_SESSION_MODE, AppDiagnostics.getRecordingMode())
        .putLong("session_total_frames", current.getTotalFramesProcessed())
        .apply();
  }

  private void markSessionInactive(String reason) {
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putBoolean(PREF_SESSION_ACTIVE, false)
        .putLong(PREF_SESSION_HEARTBEAT_WALL, System.currentTimeMillis())
        .putString(PREF_SESSION_STOP_REASON, reason == null ? "stopped" : reason)
        .apply();
  }

  /**
   * Returns a notice only when the marker was left active and this process is not recording. The
   * marker is then cleared, so each interruption is reported once.
   */
  public static String consumeInterruptedSessionNotice(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    boolean markerActive = prefs.getBoolean(PREF_SESSION_ACTIVE, false);
    if (!markerActive || recording) return null;

    long started = prefs.getLong(PREF_SESSION_STARTED_WALL, 0L);
    long heartbeat = prefs.getLong(PREF_SESSION_HEARTBEAT_WALL, 0L);
    String mode = prefs.getString(PREF_SESSION_MODE, "unknown");
    prefs.edit()
        .putBoolean(PREF_SESSION_ACTIVE, false)
        .putString(PREF_SESSION_STOP_REASON, "detected_process_or_system_interruption")
        .apply();

    String notice = "PREVIOUS SESSION INTERRUPTION DETECTED\n"
        + "Android ended the app process or foreground service without a clean STOP.\n"
        + "mode=" + mode
        + " started_wall_ms=" + started
        + " last_heartbeat_wall_ms=" + heartbeat
        + "\nThe single continuous WAV was checkpointed periodically. It should remain playable "
        + "through its last durable checkpoint; only the final uncheckpointed tail may be absent. "
        + "Start recording again from the visible app.";
    AppDiagnostics.log("SESSION RECOVERY", notice.replace('\n', ' '));
    return notice;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    AppDiagnostics.log("BACKGROUND", "Activity task removed; foreground microphone service continues because stopWithTask=false");
    if (recording) notifyForegroundStatus(notificationSummary(), true);
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    AppDiagnostics.log("MEMORY", "onTrimMemory level=" + level + " recording=" + recording);
    long now = SystemClock.elapsedRealtime();
    // Real pressure means RUNNING_LOW, RUNNING_CRITICAL, or any level at or above
    // TRIM_MEMORY_BACKGROUND.
    boolean realMemoryPressure = level == TRIM_MEMORY_RUNNING_LOW
        || level == TRIM_MEMORY_RUNNING_CRITICAL
        || level >= TRIM_MEMORY_BACKGROUND;
    // A checkpoint is requested at most once per 60 s. For example, two pressure callbacks 20 s
    // apart only log the second one.
    if (!recording || !realMemoryPressure
        || now - lastMemoryCheckpointElapsedMs < MEMORY_CHECKPOINT_MIN_INTERVAL_MS) {
      return;
    }
    lastMemoryCheckpointElapsedMs = now;
    DualMicrophoneRecorder current = recorder;
    if (current != null && current.isRunning()) {
      current.requestSaveNow();
      AppDiagnostics.log("MEMORY", "Requested continuous WAV checkpoint under memory pressure");
    }
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    AppDiagnostics.log("MEMORY", "onLowMemory; requesting continuous WAV checkpoint");
    DualMicrophoneRecorder current = recorder;
    // Unlike onTrimMemory, there is no rate limit or recording check here beyond the recorder
    // still running.
    if (current != null && current.isRunning()) current.requestSaveNow();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Returns the text up to the first newline, or "Recording" for null or empty text.
   */
  private static String firstLine(String text) {
    if (text == null || text.isEmpty()) return "Recording";
    int newline = text.indexOf('\n');
    return newline < 0 ? text : text.substring(0, newline);
  }

  /**
   * Includes the full stack trace, with causes and suppressed errors, for the status and error
   * reports.
   */
  private static String fullThrowable(Throwable error) {
    if (error == null) return "unknown error";
    StringWriter writer = new StringWriter();
    error.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * Built from preferences and diagnostics only, so it works with no service running. Missing
   * values show as none or 0.
   */
  public static String peekStatus(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    String latest = prefs.getString(PREF_LATEST_NAME, "none");
    String latestUri = prefs.getString(PREF_LATEST_URI, "none");
    long latestFrames = prefs.getLong("latest_wav_frames", 0L);
    boolean latestFinalized = prefs.getBoolean("latest_wav_finalized", false);
    String latestM4a = prefs.getString(PREF_LATEST_M4A_NAME, "none");
    String latestM4aUri = prefs.getString(PREF_LATEST_M4A_URI, "none");
    long latestM4aBytes = prefs.getLong(PREF_LATEST_M4A_BYTES, 0L);
    File cache = SegmentSink.playbackCacheFile(context);
    return "latest_saved=" + latest
        + "\nlatest_wav_uri=" + latestUri
        + " frames=" + latestFrames + " finalized=" + latestFinalized
        + "\nlegacy_playback_cache=" + cache
        + " exists=" + cache.isFile() + " bytes=" + (cache.isFile() ? cache.length() : 0L)
        + "\nlatest_m4a=" + latestM4a
        + " bytes=" + latestM4aBytes + " uri=" + latestM4aUri
        + "\nbackground_service=foreground microphone; persistent notification; stopWithTask=false; watchdog="
        + CAPTURE_STALL_TIMEOUT_MS + "ms"
        + "\nsession_marker_active=" + prefs.getBoolean(PREF_SESSION_ACTIVE, false)
        + " session_heartbeat_wall_ms=" + prefs.getLong(PREF_SESSION_HEARTBEAT_WALL, 0L)
        + "\n\n" + AppDiagnostics.snapshot(context);
  }

  /**
   * A shorter variant for the UI, which also reports whether this process is recording.
   */
  public static String peekUiStatus(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    String latest = prefs.getString(PREF_LATEST_NAME, "none");
    String latestUri = prefs.getString(PREF_LATEST_URI, "none");
    long latestFrames = prefs.getLong("latest_wav_frames", 0L);
    boolean latestFinalized = prefs.getBoolean("latest_wav_finalized", false);
    String latestM4a = prefs.getString(PREF_LATEST_M4A_NAME, "none");
    File cache = SegmentSink.playbackCacheFile(context);
    return "latest_saved=" + latest
        + "\nlatest_wav=" + latestFrames + " frames finalized=" + latestFinalized
        + " uri=" + latestUri
        + "\nlegacy_playback_cache=" + (cache.isFile() ? cache.length() + " bytes" : "none")
        + "\nlatest_m4a=" + latestM4a
        + "\nbackground=" + (recording ? "FOREGROUND SERVICE ACTIVE; safe to minimize/turn screen off" : "idle")
        + "\n\n" + AppDiagnostics.compactSnapshot();
  }

  public static boolean isRecording() { return recording; }

  public static String currentState() {
    return AppDiagnostics.getState();
  }

  public static double meterA() {
    return AppDiagnostics.getMeterA();
  }

  public static double meterB() {
    return AppDiagnostics.getMeterB();
  }

  /**
   * If a recorder still exists, finalization finishes on a background thread. The marker is
   * cleared only when stop succeeds; after a failure it stays active, so the interruption notice
   * reports the session later.
   */
  @Override public void onDestroy() {
    stopWatchdog();
    DualMicrophoneRecorder current = recorder;
    recording = false;
    if (current != null) {
      AppDiagnostics.log("SERVICE DESTROY", "Unexpected service destruction; starting best-effort asynchronous recorder finalization");
      Thread cleanup = new Thread(() -> {
        try {
          current.stop();
          clearRecorder(current);
          markSessionInactive("service_destroyed_best_effort_finalized");
        } catch (Throwable error) {
          AppDiagnostics.logError("SERVICE DESTROY", error);
        } finally {
          // Released only after finalization has finished or failed.
          releaseWakeLock();
        }
      }, "mellaLia-destroy-finalizer");
      cleanup.start();
    } else {
      releaseWakeLock();
    }
    super.onDestroy();
  }
}
