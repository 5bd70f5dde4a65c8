/*
 * Holds app-wide diagnostic state in static fields so any component can record status, meter
 * levels and errors, and a screen can read them back as a short summary or a full debug text. The
 * plain status fields are volatile and written without a lock. The line deque, the dedup map and
 * the error-detail map are touched only inside LOCK. Every log call ends in appendLines, which
 * splits a message into timestamped lines and drops the oldest lines beyond MAX_LINES. logChanged
 * and logCompactError first check LAST_BY_KEY so that repeated messages are not logged again.
 */
package com.mellalia.android;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class AppDiagnostics {
    /**
     * Appended word for word only by snapshot; compactSnapshot points the reader to the full text
     * instead.
     */
    private static final String APP_GUIDE =
            "Mic A is WAV Left and the mono fallback source. Mic B is WAV Right only when runtime PCM proves an independent stream. " +
            "Use STEREO PAIRS to select an explicit pair such as Motorola ID 17 channels 1/4 + 2/4. " +
            "Android physical-microphone metadata is advisory for a user-selected same-route pair; PCM independence is authoritative. Runtime PCM verification prevents duplicated fake stereo. If genuine stereo " +
            "remains unavailable, recording continues as truthful one-channel mono from Mic A automatically. " +
            "FIX14 writes one continuously growing PCM16 WAV document per START/STOP session; ten-second checkpoints checkpoint the header in the same file and never create additional WAV documents. " +
            "The writer uses 64-bit frame/byte counters and promotes the same header from RIFF/JUNK to RF64/ds64 when required. " +
            "SAVE AS M4A reads the finalized continuous WAV directly from its document URI. Android has no Windows tray; MINIMIZE TO STATUS BAR leaves the microphone foreground service active with a persistent CHECKPOINT and STOP notification. A partial wake lock, PCM heartbeat watchdog, periodic durable header checkpoint and interrupted-session marker protect screen-off and multi-hour operation. A live digital master gain from 0.0 to +20.0 dB is applied equally to all recorded channels with saturating PCM16 clipping protection. PLAY opens the continuous WAV document directly.";
    /**
     * Once a 181st line is added, appendLines removes the first one, so the log always holds the
     * newest 180 lines.
     */
    private static final int MAX_LINES = 180;
    /**
     * Full stacks are kept for at most six distinct keys; trimMap evicts the key that was inserted
     * earliest.
     */
    private static final int MAX_ERROR_DETAILS = 6;
    /**
     * One monitor guards the three collections and CLOCK; SimpleDateFormat is not thread-safe, so
     * every CLOCK.format call in this class runs inside it.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    /**
     * Holds entries for both logChanged (plain key) and logCompactError ("error:" key) under one
     * 64-entry cap, so a burst of one kind can evict the other. Re-putting an existing key keeps
     * its original insertion position.
     */
    private static final LinkedHashMap<String, String> LAST_BY_KEY = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> ERROR_DETAILS = new LinkedHashMap<>();
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /**
     * Volatile makes each read see the latest write, but a reader of several fields may still mix
     * values from different moments.
     */
    private static volatile String state = "IDLE";
    private static volatile String status = "Idle";
    private static volatile String previewStatus = "not started";
    private static volatile String m4aStatus = "not exported";
    private static volatile String recordingMode = "not started";
    /**
     * Stored in tenths of a decibel and clamped on every set through MasterGain.clampTenthsDb.
     */
    private static volatile int masterGainTenthsDb;
    /**
     * -120 is the floor that sanitizeDb also uses for silence or invalid readings.
     */
    private static volatile double meterA = -120.0;
    private static volatile double meterB = -120.0;
    /**
     * elapsedRealtime of the last update; 0 means never updated, which getMeterAgeMs reports as
     * -1.
     */
    private static volatile long meterUpdatedAtMs;

    private AppDiagnostics() {
    }

    static void setState(String value) {
        state = value == null ? "UNKNOWN" : value;
    }

    static String getState() {
        return state;
    }

    static void setStatus(String value) {
        status = value == null ? "" : value;
    }

    static String getStatus() {
        return status;
    }

    static void setPreviewStatus(String value) {
        previewStatus = value == null ? "" : value;
    }

    static String getPreviewStatus() {
        return previewStatus;
    }

    static void setM4aStatus(String value) {
        m4aStatus = value == null ? "" : value;
    }

    static String getM4aStatus() {
        return m4aStatus;
    }

    static void setRecordingMode(String value) {
        recordingMode = value == null ? "unknown" : value;
    }

    static String getRecordingMode() {
        return recordingMode;
    }

    static void setMasterGainTenthsDb(int value) {
        masterGainTenthsDb = MasterGain.clampTenthsDb(value);
    }

    static int getMasterGainTenthsDb() {
        return masterGainTenthsDb;
    }

    /**
     * Both levels are clamped to [-120, 0]; for example, NaN becomes -120.0 and +3.2 becomes 0.0.
     */
    static void updateMeters(double aDbfs, double bDbfs) {
        meterA = sanitizeDb(aDbfs);
        meterB = sanitizeDb(bDbfs);
        meterUpdatedAtMs = SystemClock.elapsedRealtime();
    }

    static void resetMeters() {
        meterA = -120.0;
        meterB = -120.0;
        // Zeroing the timestamp makes getMeterAgeMs return -1 until the next updateMeters call.
        meterUpdatedAtMs = 0L;
    }

    static double getMeterA() { return meterA; }
    static double getMeterB() { return meterB; }
    static long getMeterAgeMs() {
        long updated = meterUpdatedAtMs;
        // Updated at 5000 ms and read at 5250 ms gives 250; Math.max keeps the result from going
        // negative.
        return updated == 0L ? -1L : Math.max(0L, SystemClock.elapsedRealtime() - updated);
    }

    static void log(String tag, String message) {
        appendLines(tag, message);
    }

    /**
     * Suppresses a message when its whitespace-normalised text equals the last one stored for the
     * key, so "a  b " and "a b" count as the same. A null key falls back to the tag.
     */
    static void logChanged(String key, String tag, String message) {
        String safeKey = key == null ? tag : key;
        String normalized = normalizeForComparison(message);
        synchronized (LOCK) {
            // The check and the put happen under one lock. appendLines takes the lock again
            // afterwards, so lines from other threads may fall in between.
            if (normalized.equals(LAST_BY_KEY.get(safeKey))) return;
            LAST_BY_KEY.put(safeKey, normalized);
            trimMap(LAST_BY_KEY, 64);
        }
        appendLines(tag, message);
    }

    /**
     * Each stack frame becomes its own log line, so one deep stack can push most of the 180-line
     * buffer out.
     */
    static void logError(String tag, Throwable error) {
        if (error == null) {
            log(tag, "unknown error");
            return;
        }
        log(tag, fullThrowable(error));
    }

    /**
     * The log gets only a one-line summary, and only when it differs from the last summary for
     * this key. The full stack goes to ERROR_DETAILS, where a repeat of the same key replaces the
     * earlier entry.
     */
    static void logCompactError(String key, String tag, Throwable error) {
        String summary = compactThrowable(error);
        String safeKey = key == null ? tag : key;
        boolean changed;
        synchronized (LOCK) {
            // The "error:" prefix keeps these entries apart from logChanged entries that use the
            // same key name.
            changed = !summary.equals(LAST_BY_KEY.get("error:" + safeKey));
            if (changed) {
                LAST_BY_KEY.put("error:" + safeKey, summary);
                ERROR_DETAILS.put(safeKey, CLOCK.format(new Date()) + " [" + tag + "]\n" +
                        fullThrowable(error));
                trimMap(LAST_BY_KEY, 64);
                trimMap(ERROR_DETAILS, MAX_ERROR_DETAILS);
            }
        }
        if (changed) appendLines(tag, summary);
    }

    /**
     * Returns the trimmed first line, cut to 240 characters plus "..." when longer.
     */
    static String compactFirstLine(String value) {
        if (value == null || value.isEmpty()) return "";
        int newline = value.indexOf('\n');
        String line = newline < 0 ? value : value.substring(0, newline);
        return limit(line.trim(), 240);
    }

    static String compactThrowable(Throwable error) {
        if (error == null) return "unknown error";
        StringBuilder out = new StringBuilder();
        Throwable current = error;
        int depth = 0;
        // Walks at most three levels of cause. IllegalStateException "open failed" caused by
        // IOException "busy" gives "IllegalStateException: open failed <- IOException: busy", cut
        // to 420 characters at the end.
        while (current != null && depth < 3) {
            if (depth > 0) out.append(" <- ");
            out.append(current.getClass().getSimpleName());
            String message = current.getMessage();
            if (message != null && !message.isEmpty()) {
                out.append(": ").append(compactFirstLine(message));
            }
            current = current.getCause();
            depth++;
        }
        return limit(out.toString(), 420);
    }

    static String compactSnapshot() {
        String compactStatus = status == null ? "" : status.trim();
        // Long status text is cut to 900 characters plus "..." to keep the summary short.
        if (compactStatus.length() > 900) compactStatus = compactStatus.substring(0, 900) + "...";
        return "state=" + state +
                "\npolicy=user-selected stream pair preferred; PCM verification decides stereo; otherwise automatic Mic A mono" +
                "\nrecording_mode=" + recordingMode +
                "\nmaster_gain=" + MasterGain.formatDb(masterGainTenthsDb) +
                "\nlive_preview=" + compactFirstLine(previewStatus) +
                "\nsave_as_m4a=" + compactFirstLine(m4aStatus) +
                "\n\nSTATUS\n" + compactStatus +
                "\n\nFull guide, device catalog, deduplicated events and error stacks: COPY DEBUG TEXT";
    }

    /**
     * Builds the full report. The scalar fields are read without the lock, and only the log lines
     * and error details are copied under it.
     */
    static String snapshot(Context context) {
        StringBuilder out = new StringBuilder(24 * 1024);
        out.append("mellaLia Master Gain FIX15\n")
                .append("state=").append(state).append('\n')
                .append("meter_A=").append(formatDb(meterA)).append(" dBFS")
                .append(" meter_B=").append(formatDb(meterB)).append(" dBFS")
                .append(" meter_age_ms=").append(getMeterAgeMs()).append('\n')
                .append("android_release=").append(Build.VERSION.RELEASE)
                .append(" sdk=").append(Build.VERSION.SDK_INT).append('\n')
                .append("device=").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n')
                .append("live_preview=").append(previewStatus).append('\n')
                .append("recording_mode=").append(recordingMode).append('\n')
                .append("master_gain=").append(MasterGain.formatDb(masterGainTenthsDb)).append('\n')
                .append("save_as_m4a=").append(m4aStatus).append('\n')
                .append("\nSTATUS\n").append(status).append('\n')
                .append("\nAPP GUIDE\n").append(APP_GUIDE)
                .append('\n')
                .append("\nCAPTURE DEVICE CATALOG\n")
                .append(MicrophoneCatalog.diagnosticDump(context))
                .append("\nEVENT LOG (deduplicated)\n");
        // ArrayDeque iterators fail fast, so the copy must hold LOCK to keep appendLines from
        // changing the deque mid-iteration.
        synchronized (LOCK) {
            for (String line : LINES) out.append(line).append('\n');
            if (!ERROR_DETAILS.isEmpty()) {
                out.append("\nRECENT ERROR DETAILS (one stack per error class/path)\n");
                for (Map.Entry<String, String> entry : ERROR_DETAILS.entrySet()) {
                    out.append("--- ").append(entry.getKey()).append(" ---\n")
                            .append(entry.getValue()).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static void appendLines(String tag, String message) {
        String safeTag = tag == null ? "APP" : tag;
        String safeMessage = message == null ? "" : message;
        // Turning '\r' into '\n' means "a\r\nb" splits into "a", "", "b". The -1 limit keeps
        // trailing empty pieces, and the check below drops them.
        String[] split = safeMessage.replace('\r', '\n').split("\n", -1);
        synchronized (LOCK) {
            String stamp = CLOCK.format(new Date());
            for (String line : split) {
                // Empty pieces are skipped only in multi-line messages, so log(tag, "") still
                // records one empty line.
                if (line.isEmpty() && split.length > 1) continue;
                // All lines of one message share a single timestamp, and each is cut to 900
                // characters.
                LINES.addLast(stamp + " [" + safeTag + "] " + limit(line, 900));
                while (LINES.size() > MAX_LINES) LINES.removeFirst();
            }
        }
    }

    private static String fullThrowable(Throwable error) {
        if (error == null) return "unknown error";
        StringWriter buffer = new StringWriter();
        // printStackTrace also writes the cause and suppressed exceptions, so the text covers the
        // whole chain.
        error.printStackTrace(new PrintWriter(buffer));
        return buffer.toString();
    }

    private static String normalizeForComparison(String message) {
        return message == null ? "" : message.trim().replaceAll("\\s+", " ");
    }

    /**
     * Removes entries from the head of iteration order, that is, the earliest inserted keys, until
     * the size fits.
     */
    private static <K, V> void trimMap(LinkedHashMap<K, V> map, int maximum) {
        while (map.size() > maximum) {
            K first = map.keySet().iterator().next();
            map.remove(first);
        }
    }

    private static String limit(String value, int maximum) {
        if (value == null) return "";
        // A cut result is maximum + 3 characters long because of the added "...".
        return value.length() <= maximum ? value : value.substring(0, maximum) + "...";
    }

    private static double sanitizeDb(double value) {
        // NaN and infinities map to the -120 floor, so the display always shows a finite value.
        if (Double.isNaN(value) || Double.isInfinite(value)) return -120.0;
        return Math.max(-120.0, Math.min(0.0, value));
    }

    private static String formatDb(double value) {
        // Locale.US keeps a '.' decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f", value);
    }
}
