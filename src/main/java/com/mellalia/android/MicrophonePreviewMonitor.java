/*
 * Runs a background worker that opens the selected Mic A and Mic B inputs and reports a dBFS level
 * for each to a listener about every 100 ms, plus status text and failures. start() launches the
 * worker and stop() ends it; both share the running flag and the current AudioRecord fields, so
 * stop() can break a blocked read from another thread. The worker tries the strongest mode first:
 * one stream for both channels of one device, then a grouped stream for built-in mics, then two
 * simultaneous streams. If those fail, it falls back to opening A and B one after the other.
 */
package com.mellalia.android;

import android.content.Context;
import android.media.AudioRecord;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Active, lightweight level metering for the currently selected Mic A / Mic B endpoints. */
final class MicrophonePreviewMonitor {
    /**
     * All callbacks run on the worker thread, not on the thread that called start(). A reading of
     * -120 dBFS stands for an endpoint that is silent, unavailable or not yet sampled.
     */
    interface Listener {
        void onMeters(double dbfsA, double dbfsB);
        void onStatus(String message);
        void onFailure(Throwable error);
    }

    /**
     * Shortest gap between two onMeters calls in the continuous modes. Chunks read in between are
     * drained but not metered.
     */
    private static final long METER_INTERVAL_MS = 100L;
    /**
     * Sets the chunk length read per call as sampleRate / 50 frames. For example, 48000 Hz gives
     * 960 frames and 44100 Hz gives 882 frames, about 20 ms each.
     */
    private static final int CHUNKS_PER_SECOND = 50;

    private final Context context;
    private final MicrophoneCatalog.MicOption micA;
    private final MicrophoneCatalog.MicOption micB;
    private final int sampleRate;
    private final Listener listener;
    /**
     * Set by start() and cleared by stop() or when the worker ends. Every read loop and
     * readWhileRunning checks it, so clearing it is what ends capture.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private volatile Thread thread;
    /**
     * Volatile because stop() reads these on the caller's thread to stop and release the worker's
     * records. In the one-stream modes both fields hold the same record, which is why every
     * release compares them first.
     */
    private volatile AudioRecord recordA;
    private volatile AudioRecord recordB;
    /**
     * Only touched on the worker thread inside sampleOne. It throttles "unavailable" logs for A
     * and B together, not for each one.
     */
    private long lastUnavailableLogMs;

    MicrophonePreviewMonitor(
            Context context,
            MicrophoneCatalog.MicOption micA,
            MicrophoneCatalog.MicOption micB,
            int sampleRate,
            Listener listener
    ) {
        // Keeps the application context so the monitor does not hold a shorter-lived context such
        // as an Activity.
        this.context = context.getApplicationContext();
        this.micA = micA;
        this.micB = micB;
        this.sampleRate = sampleRate;
        this.listener = listener;
    }

    void start() {
        // A second start() while running is ignored. Once the worker has ended and cleared the
        // flag, start() can launch a new worker.
        if (!running.compareAndSet(false, true)) return;
        thread = new Thread(this::run, "mellaLia-live-meter-preview");
        thread.start();
    }

    void stop() {
        // Clear the flag and stop the records first, so a read blocked in the worker returns and
        // its loop can exit before the join.
        running.set(false);
        AudioCaptureSupport.stop(recordA);
        // In single-stream modes A and B are the same record, so it is stopped only once.
        if (recordB != recordA) AudioCaptureSupport.stop(recordB);
        Thread current = thread;
        // Skipped when stop() is called from the worker itself (for example from a listener
        // callback), since a thread cannot join itself.
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(1800L);
                if (current.isAlive()) {
                    // Do not wait indefinitely; interrupt the worker and log the timeout.
                    current.interrupt();
                    AppDiagnostics.logChanged("preview-join-timeout", "PREVIEW", "Timed out joining live-meter preview");
                }
            } catch (InterruptedException e) {
                // Restore the caller's interrupt status. The records are still released below.
                Thread.currentThread().interrupt();
            }
        }
        // Released only after the worker has had up to 1.8 s to finish. This release also runs if
        // the join timed out.
        AudioCaptureSupport.release(recordA);
        if (recordB != recordA) AudioCaptureSupport.release(recordB);
        recordA = null;
        recordB = null;
        thread = null;
    }

    boolean isRunning() {
        // True only while the flag is set and the worker thread still exists and is alive. A
        // worker that ended by itself reports false.
        return running.get() && thread != null && thread.isAlive();
    }

    private void run() {
        // Audio priority lowers the risk of the record overflowing between reads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        try {
            if (sampleRate != 44100 && sampleRate != 48000) {
                throw new IOException("Preview supports only 44100 or 48000 Hz");
            }
            if (micA == null || micB == null) {
                throw new IOException("Microphone/channel selection is missing");
            }
            // Both selections on one device: try a single channel-indexed stream. If either one is
            // not recordable, this takes the distinct/partial path even when the ids match.
            if (micA.id == micB.id && micA.recordable && micB.recordable) {
                try {
                    runSameDevice();
                } catch (Throwable combinedFailure) {
                    AppDiagnostics.logCompactError(
                            "preview-combined-channels",
                            "PREVIEW COMBINED CHANNELS FAILED",
                            combinedFailure
                    );
                    // Clear the failed record before the fallback, so stop() and sampleOne's
                    // identity checks do not act on a stale object.
                    AudioCaptureSupport.release(recordA);
                    if (recordB != recordA) AudioCaptureSupport.release(recordB);
                    recordA = null;
                    recordB = null;
                    if (listener != null) {
                        listener.onStatus("ACTIVE TIME-SLICED SOURCE-CHANNEL PREVIEW\n"
                                + "Android rejected one combined channel-indexed AudioRecord. Mic A and Mic B will still "
                                + "be probed independently so the meters do not stop. This fallback proves individual "
                                + "channel access only; it does not prove simultaneous stereo recording.\n"
                                + "reason=" + combinedFailure.getMessage());
                    }
                    MicrophoneCatalog.Device device = MicrophoneCatalog.findById(context, micA.id);
                    // Both arguments are the same device looked up again. If it is now null,
                    // runTimeSliced reports -120 for both sides instead of opening anything.
                    runTimeSliced(device, device, Math.max(1, sampleRate / CHUNKS_PER_SECOND));
                }
            } else {
                runDistinctOrPartial();
            }
        } catch (Throwable error) {
            // Errors that arrive after stop() cleared the flag, such as reads failing on a stopped
            // record, are not reported as failures.
            if (running.get() && listener != null) listener.onFailure(error);
        } finally {
            // Clearing the flag here makes isRunning() false and lets start() launch a new worker.
            // Release repeats the shared-record check used in stop().
            running.set(false);
            AudioCaptureSupport.release(recordA);
            if (recordB != recordA) AudioCaptureSupport.release(recordB);
            recordA = null;
            recordB = null;
        }
    }

    private void runSameDevice() throws IOException {
        MicrophoneCatalog.Device device = MicrophoneCatalog.findById(context, micA.id);
        if (device == null) throw new IOException("Selected input device disappeared");
        int frames = Math.max(1, sampleRate / CHUNKS_PER_SECOND);
        // When both selectors name the same source channel, only that channel is requested and B
        // mirrors A's meter.
        boolean duplicateSelection = micA.channelIndex == micB.channelIndex;
        int[] requested = duplicateSelection
                ? new int[] {micA.channelIndex}
                : new int[] {micA.channelIndex, micB.channelIndex};
        AudioCaptureSupport.Opened opened = AudioCaptureSupport.openPreview(
                context,
                device,
                sampleRate,
                requested,
                frames,
                "live preview same device"
        );
        recordA = opened.record;
        recordB = opened.record;
        // Maps a source channel index to its slot within each interleaved frame. A negative result
        // means the opened stream does not carry that channel.
        int positionA = opened.streamPositionForSourceChannel(micA.channelIndex);
        int positionB = duplicateSelection
                ? positionA
                : opened.streamPositionForSourceChannel(micB.channelIndex);
        if (positionA < 0 || positionB < 0) {
            throw new IOException("HAL stream did not expose the selected source-channel mapping");
        }
        if (listener != null) {
            listener.onStatus("ACTIVE one-device channel-index preview\n"
                    + "A=" + micA.shortDescription() + "\n"
                    + "B=" + micB.shortDescription()
                    + (duplicateSelection
                    ? "\nWARNING: both selectors point to the same source channel; recording START will be blocked "
                    + "to prevent fake stereo."
                    : "\nindependent_source_channels_requested=true")
                    + "\nactive_microphones=" + opened.activeMicrophones
                    + "\nphysical_evidence=" + opened.channelEvidence.summary);
        }
        // Interleaved buffer holding one chunk, for example 960 frames × 2 stream channels = 1920
        // shorts.
        short[] pcm = new short[frames * opened.streamChannels];
        long lastMeter = 0L;
        while (running.get()) {
            int read = AudioCaptureSupport.readWhileRunning(opened.record, pcm, pcm.length, running);
            // A short read means the flag was cleared or the read failed. Returning ends the
            // worker normally, and run() releases the record.
            if (read < pcm.length) return;
            long now = SystemClock.elapsedRealtime();
            // lastMeter starts at 0, so the first full chunk is always metered. After that,
            // roughly every fifth 20 ms chunk is reported.
            if (now - lastMeter < METER_INTERVAL_MS) continue;
            lastMeter = now;
            double a = AudioCaptureSupport.channelDbfs(pcm, frames, opened.streamChannels, positionA);
            double b = duplicateSelection
                    ? a
                    : AudioCaptureSupport.channelDbfs(pcm, frames, opened.streamChannels, positionB);
            if (listener != null) listener.onMeters(a, b);
        }
    }

    private void runDistinctOrPartial() throws IOException {
        int frames = Math.max(1, sampleRate / CHUNKS_PER_SECOND);
        MicrophoneCatalog.Device deviceA = MicrophoneCatalog.findById(context, micA.id);
        MicrophoneCatalog.Device deviceB = MicrophoneCatalog.findById(context, micB.id);
        Throwable concurrentFailure = null;
        // The simultaneous modes are tried only when both selections are recordable and both
        // devices were found. Otherwise the status is posted and A and B are sampled alternately.
        if (micA.recordable && micB.recordable && deviceA != null && deviceB != null) {
            // Built-in mics in the same physical group first try one multichannel stream. If that
            // fails, its error is kept and the two-stream attempt follows.
            if (MicrophoneCatalog.samePhysicalMicrophoneGroup(context, deviceA, deviceB)) {
                try {
                    runGroupedPhysicalMicrophones(deviceA, deviceB, frames);
                    return;
                } catch (Throwable groupedFailure) {
                    concurrentFailure = groupedFailure;
                    AppDiagnostics.logCompactError(
                            "preview-grouped-single-record",
                            "PREVIEW GROUPED MIC SINGLE-STREAM FAILED",
                            groupedFailure
                    );
                    AudioCaptureSupport.release(recordA);
                    if (recordB != recordA) AudioCaptureSupport.release(recordB);
                    recordA = null;
                    recordB = null;
                }
            }
            try {
                runConcurrentDistinct(deviceA, deviceB, frames);
                return;
            } catch (Throwable error) {
                // The grouped failure, if any, is kept as a suppressed exception on the concurrent
                // failure, so the status text reports the final cause.
                if (concurrentFailure != null) error.addSuppressed(concurrentFailure);
                concurrentFailure = error;
                AppDiagnostics.logCompactError(
                        "preview-concurrent-routes",
                        "PREVIEW CONCURRENT ROUTES FAILED",
                        error
                );
                AudioCaptureSupport.release(recordA);
                AudioCaptureSupport.release(recordB);
                recordA = null;
                recordB = null;
                if (listener != null) {
                    listener.onStatus("ACTIVE TIME-SLICED PREVIEW\n"
                            + "Android rejected two simultaneous AudioRecord input routes. Meters remain active by "
                            + "sampling A and B alternately; this does not imply simultaneous dual-device recording "
                            + "is supported.\nreason=" + concurrentFailure.getMessage());
                }
            }
        } else if (listener != null) {
            listener.onStatus("ACTIVE PARTIAL/TIME-SLICED PREVIEW\n"
                    + "System/virtual routes remain visible for diagnostics but cannot be opened by an ordinary app. "
                    + "Recordable selections continue to meter.");
        }
        runTimeSliced(deviceA, deviceB, frames);
    }

    private void runGroupedPhysicalMicrophones(
            MicrophoneCatalog.Device deviceA,
            MicrophoneCatalog.Device deviceB,
            int frames
    ) throws IOException {
        // Returns the opened stream and the stream slot positions of A's and B's channels, which
        // are used below to meter each side from one interleaved buffer.
        GroupedMicrophoneStereoProbe.Result result = GroupedMicrophoneStereoProbe.open(
                context,
                deviceA,
                deviceB,
                micA.channelIndex,
                micB.channelIndex,
                sampleRate,
                frames,
                true
        );
        recordA = result.opened.record;
        recordB = result.opened.record;
        if (listener != null) {
            listener.onStatus("ACTIVE GROUPED PHYSICAL-MIC STEREO PREVIEW\n"
                    + "One multichannel AudioRecord carries both selected built-in microphones.\n"
                    + result.summary);
        }
        // Same read-and-throttle loop as the one-device path, but the slot positions come from the
        // grouped probe.
        short[] pcm = new short[frames * result.opened.streamChannels];
        long lastMeter = 0L;
        while (running.get()) {
            int read = AudioCaptureSupport.readWhileRunning(
                    result.opened.record,
                    pcm,
                    pcm.length,
                    running
            );
            if (read < pcm.length) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastMeter < METER_INTERVAL_MS) continue;
            lastMeter = now;
            double a = AudioCaptureSupport.channelDbfs(
                    pcm,
                    frames,
                    result.opened.streamChannels,
                    result.streamPositionA
            );
            double b = AudioCaptureSupport.channelDbfs(
                    pcm,
                    frames,
                    result.opened.streamChannels,
                    result.streamPositionB
            );
            if (listener != null) listener.onMeters(a, b);
        }
    }

    private void runConcurrentDistinct(
            MicrophoneCatalog.Device deviceA,
            MicrophoneCatalog.Device deviceB,
            int frames
    ) throws IOException {
        AudioCaptureSupport.Opened openedA = null;
        AudioCaptureSupport.Opened openedB = null;
        // Holds the A-then-B failure so it can be attached if the reverse order also fails.
        Throwable firstOrder = null;
        try {
            openedA = AudioCaptureSupport.openPreview(
                    context,
                    deviceA,
                    sampleRate,
                    new int[] {micA.channelIndex},
                    frames,
                    "Mic A live preview"
            );
            // Each record is published as soon as it opens, so a stop() during the second open can
            // still stop and release the first.
            recordA = openedA.record;
            openedB = AudioCaptureSupport.openPreview(
                    context,
                    deviceB,
                    sampleRate,
                    new int[] {micB.channelIndex},
                    frames,
                    "Mic B live preview"
            );
            recordB = openedB.record;
        } catch (Throwable error) {
            firstOrder = error;
            // Both partial opens are released before retrying, so a single input is not held while
            // the other route is requested.
            AudioCaptureSupport.release(openedA == null ? null : openedA.record);
            AudioCaptureSupport.release(openedB == null ? null : openedB.record);
            recordA = null;
            recordB = null;
        }
        // Reached with a null record only when the A-then-B attempt failed.
        if (recordA == null || recordB == null) {
            try {
                // Retry with the two routes opened in reverse order.
                openedB = AudioCaptureSupport.openPreview(
                        context,
                        deviceB,
                        sampleRate,
                        new int[] {micB.channelIndex},
                        frames,
                        "Mic B live preview reverse order"
                );
                recordB = openedB.record;
                openedA = AudioCaptureSupport.openPreview(
                        context,
                        deviceA,
                        sampleRate,
                        new int[] {micA.channelIndex},
                        frames,
                        "Mic A live preview reverse order"
                );
                recordA = openedA.record;
            } catch (Throwable secondOrder) {
                AudioCaptureSupport.release(openedA == null ? null : openedA.record);
                AudioCaptureSupport.release(openedB == null ? null : openedB.record);
                recordA = null;
                recordB = null;
                // The reverse-order failure is the cause and the first-order failure is
                // suppressed, so both reasons travel to runDistinctOrPartial.
                IOException combined = new IOException(
                        "Android rejected simultaneous capture from the two selected devices",
                        secondOrder
                );
                if (firstOrder != null) combined.addSuppressed(firstOrder);
                throw combined;
            }
        }
        if (listener != null) {
            listener.onStatus("ACTIVE simultaneous distinct-device preview\n"
                    + "A=" + micA.shortDescription() + "\n"
                    + "B=" + micB.shortDescription());
        }
        // Each stream was opened with one requested channel, so a chunk is one sample per frame.
        short[] pcmA = new short[frames];
        short[] pcmB = new short[frames];
        long lastMeter = 0L;
        while (running.get()) {
            // A and B are read alternately in the same loop. A short read on either ends the
            // worker.
            int readA = AudioCaptureSupport.readWhileRunning(recordA, pcmA, pcmA.length, running);
            if (readA < pcmA.length) return;
            int readB = AudioCaptureSupport.readWhileRunning(recordB, pcmB, pcmB.length, running);
            if (readB < pcmB.length) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastMeter < METER_INTERVAL_MS) continue;
            lastMeter = now;
            if (listener != null) {
                listener.onMeters(
                        AudioCaptureSupport.dbfs(pcmA, frames),
                        AudioCaptureSupport.dbfs(pcmB, frames)
                );
            }
        }
    }

    private void runTimeSliced(
            MicrophoneCatalog.Device deviceA,
            MicrophoneCatalog.Device deviceB,
            int frames
    ) {
        double a;
        // B starts at the -120 floor, so the first report after sampling A shows B as not yet
        // measured.
        double b = -120.0d;
        while (running.get()) {
            a = micA.recordable && deviceA != null
                    ? sampleOne(deviceA, micA.channelIndex, frames, "Mic A time-sliced preview")
                    : -120.0d;
            // Reporting after each side updates keeps the meters moving even though each sample
            // opens and closes a stream.
            if (listener != null) listener.onMeters(a, b);
            if (!running.get()) break;
            b = micB.recordable && deviceB != null
                    ? sampleOne(deviceB, micB.channelIndex, frames, "Mic B time-sliced preview")
                    : -120.0d;
            if (listener != null) listener.onMeters(a, b);
            // Pause between rounds. One round costs two opens plus up to four 20 ms reads each.
            SystemClock.sleep(40L);
        }
    }

    private double sampleOne(
            MicrophoneCatalog.Device device,
            int channelIndex,
            int frames,
            String diagnosticName
    ) {
        AudioCaptureSupport.Opened opened = null;
        double dbfs = -120.0d;
        try {
            opened = AudioCaptureSupport.openPreview(
                    context,
                    device,
                    sampleRate,
                    new int[] {channelIndex},
                    frames,
                    diagnosticName
            );
            // Published in recordA so that stop() can stop this short-lived record while it is
            // reading, in either the A or the B slot.
            recordA = opened.record;
            short[] buffer = new short[frames];
            // The level starts from the probe data captured while opening, then is replaced by the
            // last of up to four full chunks read.
            dbfs = AudioCaptureSupport.dbfs(opened.probe, opened.probe.length);
            for (int i = 0; i < 4 && running.get(); i++) {
                int read = AudioCaptureSupport.readWhileRunning(opened.record, buffer, buffer.length, running);
                if (read < buffer.length) break;
                dbfs = AudioCaptureSupport.dbfs(buffer, buffer.length);
            }
        } catch (Throwable error) {
            long now = SystemClock.elapsedRealtime();
            // At most one unavailable log every 3 s, shared by A and B, so a missing endpoint does
            // not flood the diagnostics every round.
            if (now - lastUnavailableLogMs >= 3000L) {
                lastUnavailableLogMs = now;
                AppDiagnostics.logChanged(
                        "preview-unavailable-" + diagnosticName,
                        "PREVIEW ENDPOINT UNAVAILABLE",
                        diagnosticName + ": " + AppDiagnostics.compactThrowable(error)
                );
            }
            return -120.0d;
        } finally {
            AudioCaptureSupport.release(opened == null ? null : opened.record);
            // Clear the field only if it still points at this record, so a field already cleared
            // or changed by stop() is left alone.
            if (recordA == (opened == null ? null : opened.record)) recordA = null;
        }
        return dbfs;
    }
}
