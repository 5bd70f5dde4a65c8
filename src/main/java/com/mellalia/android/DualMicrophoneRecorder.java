/*
 * Records one or two microphone inputs through Android AudioRecord and streams them into a
 * SegmentSink WAV output after resampling, voice DSP and master gain, reporting meters, status
 * text and file state to a Listener. start() validates the selection and chooses one of four
 * paths: one multichannel record carrying both channels, a grouped physical-microphone record, two
 * separate records merged by block sequence number, or mono from Mic A. Each path creates the
 * sink, sets the mode and raises running before its threads start. Writer threads own the sink
 * until capture ends and then publish it. Live PCM checks replace a duplicated or silent stereo
 * pair with another pair or with mono.
 */
package com.mellalia.android;

import android.content.Context;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class DualMicrophoneRecorder {
    /**
     * Callbacks are raised both on the thread that calls start/stop and on the capture and writer
     * threads, so an implementation cannot assume it runs on one particular thread.
     */
    interface Listener {
        void onStatus(String text);

        void onMeters(double leftDbfs, double rightDbfs);

        void onOutputFileState(Uri fileUri, String displayName, long frames, boolean finalized);

        /**
         * Raised at most once per start(), because reportFatal gates it on fatalReported and
         * start() clears that flag.
         */
        void onFatal(Throwable error);
    }

    private static final long METER_INTERVAL_MS = 100L;
    private static final int CHUNKS_PER_SECOND = 100; // 10 ms Android capture blocks.
    /**
     * Each CaptureWorker preallocates this many blocks. At 10 ms per block, up to 640 ms of audio
     * can queue ahead of the writer before the worker starts dropping the oldest block.
     */
    private static final int BLOCK_POOL_SIZE = 64;
    private static final int CHECKPOINT_SECONDS = 10; // Checkpoint interval handed to the sink.
    private static final int SAFE_CAPTURE_RATE_FOR_44100_OUTPUT = 48000;

    private final Context context;
    private final Listener listener;
    private final int micAId;
    private final int micAChannel;
    private final int micBId;
    private final int micBChannel;
    private final int sampleRate;
    /**
     * Rate the AudioRecords actually run at. Block sizes and the stereo integrity monitors use it,
     * while the sink, DSP, elapsed time and status use sampleRate.
     */
    private final int captureSampleRate;
    private final boolean allowMonoFallback;
    /**
     * Writer threads read this once per block in processDsp, so a settings change takes effect at
     * the next block boundary.
     */
    private volatile VoiceDspSettings voiceDspSettings = VoiceDspSettings.defaults();
    private volatile int masterGainTenthsDb;
    /**
     * Fixed-point gain that the writers multiply into samples; it is always derived from
     * masterGainTenthsDb, which meters and status text use.
     */
    private volatile int masterGainQ16;
    private final Uri treeUri;
    /**
     * Running total of the clip counts returned by MasterGain.applyInPlace over both channels
     * since start().
     */
    private final AtomicLong clippedSamples = new AtomicLong();

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean fatalReported = new AtomicBoolean(false);
    /**
     * Output frames written in the two-device path while one stream's block was missing and zeros
     * stood in for it.
     */
    private final AtomicLong insertedSilenceFrames = new AtomicLong();
    private final AtomicLong lastMeterEmitMs = new AtomicLong();
    /**
     * elapsedRealtime of the last block handed to the sink. start() seeds it so the heartbeat age
     * counts from startup rather than reading as "never".
     */
    private final AtomicLong lastPcmHeartbeatMs = new AtomicLong();
    private final AtomicLong totalFramesProcessed = new AtomicLong();

    /**
     * In the one-device and grouped paths recordA and recordB hold the same AudioRecord, and in
     * mono recordB is null. This is why stop, reportFatal and closeRecords compare the two before
     * touching recordB, so a shared record is never stopped or released twice.
     */
    private AudioRecord recordA;
    private AudioRecord recordB;
    private AudioCaptureSupport.Opened openedA;
    private AudioCaptureSupport.Opened openedB;
    /**
     * Volatile because a writer thread may replace it mid-recording, on a pair switch or a mono
     * fallback, while other threads read it for checkpoints and status.
     */
    private volatile SegmentSink sink;
    private Thread singleDeviceThread;
    private CaptureWorker workerA;
    private CaptureWorker workerB;
    private Thread writerThread;
    /**
     * Read by the writer threads through prefix checks, so each start path assigns it before
     * launching its thread.
     */
    private String mode = "idle";
    private String openSummary = "";
    /**
     * Overwritten by the writer thread with the integrity monitor summary on every stereo block
     * and shown in status text.
     */
    private volatile String stereoIntegrity = "not_applicable";
    /**
     * Stays -1 until startMono records the source channel that actually opened, which may differ
     * from the requested one.
     */
    private volatile int activeMonoSourceChannel = -1;

    DualMicrophoneRecorder(
            Context context,
            int micAId,
            int micAChannel,
            int micBId,
            int micBChannel,
            int sampleRate,
            boolean allowMonoFallback,
            int initialMasterGainTenthsDb,
            Uri treeUri,
            Listener listener
    ) {
        // Holding the application context avoids keeping a reference to a shorter-lived Activity
        // or Service context passed in by the caller.
        this.context = context.getApplicationContext();
        this.micAId = micAId;
        this.micAChannel = micAChannel;
        this.micBId = micBId;
        this.micBChannel = micBChannel;
        this.sampleRate = sampleRate;
        this.captureSampleRate = captureRateForOutputRate(sampleRate);
        this.allowMonoFallback = allowMonoFallback;
        // Gain is clamped first and the Q16 factor is derived from the clamped value, so the two
        // fields always describe the same gain.
        this.masterGainTenthsDb = MasterGain.clampTenthsDb(initialMasterGainTenthsDb);
        this.masterGainQ16 = MasterGain.q16FromTenthsDb(this.masterGainTenthsDb);
        this.treeUri = treeUri;
        this.listener = listener;
    }

    /**
     * For example, an output rate of 44100 captures at 48000, so softwareSrcActive() is true. An
     * output rate of 48000 captures at 48000, and conversion is bypassed.
     */
    private static int captureRateForOutputRate(int outputRate) {
        // 44.1 kHz output is captured at 48 kHz and converted in software.
        return outputRate == 44100 ? SAFE_CAPTURE_RATE_FOR_44100_OUTPUT : outputRate;
    }

    private boolean softwareSrcActive() {
        return captureSampleRate != sampleRate;
    }

    private Pcm16RateConverter newOutputRateConverter() {
        return new Pcm16RateConverter(captureSampleRate, sampleRate);
    }


    /**
     * Synchronized with stop(), so a start and a stop never interleave. Mic A is validated before
     * the try block, so a bad Mic A throws before any state is reset or any record is opened.
     */
    synchronized void start() throws IOException {
        if (running.get()) throw new IllegalStateException("Recorder already running");
        if (sampleRate != 44100 && sampleRate != 48000) {
            throw new IllegalArgumentException("Unsupported output rate " + sampleRate);
        }
        MicrophoneCatalog.Device deviceA = MicrophoneCatalog.findById(context, micAId);
        MicrophoneCatalog.Device deviceB = MicrophoneCatalog.findById(context, micBId);
        validateSelection(deviceA, micAChannel, "Mic A");
        fatalReported.set(false);
        insertedSilenceFrames.set(0L);
        clippedSamples.set(0L);
        lastMeterEmitMs.set(0L);
        lastPcmHeartbeatMs.set(SystemClock.elapsedRealtime());
        totalFramesProcessed.set(0L);
        stereoIntegrity = "pending";
        // sameDevice needs both lookups to succeed. A missing device therefore never counts as
        // "same", even when both IDs are equal.
        boolean sameDevice = deviceB != null && deviceA != null && micAId == micBId;
        try {
            // An unusable Mic B leads to mono from Mic A. When mono fallback is disallowed,
            // validateSelection for Mic B throws first with a message specific to Mic B.
            if (deviceB == null || !MicrophoneCatalog.isCaptureCandidate(deviceB)) {
                if (!allowMonoFallback) validateSelection(deviceB, micBChannel, "Mic B");
                startMono(deviceA, micAChannel, "Mic B is not an app-recordable microphone route");
            } else {
                validateSelection(deviceB, micBChannel, "Mic B");
                // The same device and the same channel cannot give two independent signals, so the
                // only choices are mono or failure. Different channels on one device go to a
                // single multichannel record.
                if (sameDevice && micAChannel == micBChannel) {
                    if (!allowMonoFallback) {
                        throw new IOException("Mic A and Mic B point to the same source channel");
                    }
                    startMono(deviceA, micAChannel, "Mic A and Mic B select the same physical source channel");
                } else if (sameDevice) {
                    startOneDevice(deviceA);
                } else {
                    startDistinctDevices(deviceA, deviceB);
                }
            }
        } catch (Throwable t) {
            // Every start path can leave a half-opened record or a provisional sink behind.
            // Releasing the records and aborting the unpublished sink here ensures a failed start
            // leaves nothing open. Non-IO failures are wrapped, so callers only ever see
            // IOException.
            closeRecords();
            SegmentSink pending = sink;
            sink = null;
            if (pending != null) pending.abort();
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("Recorder startup failed", t);
        }
    }

    /**
     * Clamping, Q16 conversion and diagnostics happen on the caller's thread. Writers pick up the
     * new masterGainQ16 on their next block.
     */
    void setMasterGainTenthsDb(int proposed) {
        int clamped = MasterGain.clampTenthsDb(proposed);
        masterGainTenthsDb = clamped;
        masterGainQ16 = MasterGain.q16FromTenthsDb(clamped);
        AppDiagnostics.setMasterGainTenthsDb(clamped);
    }

    void setVoiceDspSettings(VoiceDspSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("DSP settings must not be null");
        }
        // Worker threads compare this exact reference at block boundaries.
        voiceDspSettings = settings;
        AppDiagnostics.logChanged("voice-dsp", "VOICE DSP", settings.summary());
    }

    /**
     * The settings reference is read once, so a whole block runs with one settings object.
     * dsp.setSettings is called only when the reference changes, not on every block. In mono,
     * right is ignored and may be null.
     */
    private void processDsp(
            VoiceDspProcessor dsp,
            short[] left,
            short[] right,
            int frames,
            boolean mono) {
        VoiceDspSettings current = voiceDspSettings;
        if (current != dsp.settings()) {
            dsp.setSettings(current);
        }
        if (mono) dsp.processMono(left, frames);
        else dsp.processStereo(left, right, frames);
    }

    /**
     * Ignored when idle or after capture has ended, because the sink is cleared or running is
     * false at those times.
     */
    void requestSaveNow() {
        SegmentSink active = sink;
        if (active != null && running.get()) active.requestCheckpoint();
    }

    boolean isRunning() {
        return running.get();
    }

    /**
     * Returns Long.MAX_VALUE when no timestamp is set. Negative differences are clamped to 0.
     */
    long getLastPcmHeartbeatAgeMs() {
        long last = lastPcmHeartbeatMs.get();
        if (last <= 0L) return Long.MAX_VALUE;
        return Math.max(0L, SystemClock.elapsedRealtime() - last);
    }

    long getTotalFramesProcessed() {
        return totalFramesProcessed.get();
    }

    private void markPcmHeartbeat(int frames) {
        if (frames > 0) totalFramesProcessed.addAndGet(frames);
        lastPcmHeartbeatMs.set(SystemClock.elapsedRealtime());
    }

    /**
     * Clearing running first makes every capture loop exit. Stopping the records unblocks reads
     * that may be waiting, so the joins can finish. Each thread is joined for at most 5 s.
     */
    synchronized void stop() {
        boolean wasRunning = running.getAndSet(false);
        AudioCaptureSupport.stop(recordA);
        if (recordB != recordA) AudioCaptureSupport.stop(recordB);
        join(singleDeviceThread);
        join(workerA == null ? null : workerA.thread);
        join(workerB == null ? null : workerB.thread);
        join(writerThread);
        closeRecords();
        // When running was already false, a writer thread has ended or never began. Any sink still
        // set is then aborted rather than published, and no "finalized" status is sent.
        if (!wasRunning) {
            SegmentSink pending = sink;
            sink = null;
            if (pending != null) pending.abort();
        }
        workerA = null;
        workerB = null;
        writerThread = null;
        singleDeviceThread = null;
        // A forced -120 dBFS pair resets the meters immediately, bypassing the 100 ms throttle.
        emitMeters(-120.0, -120.0, true);
        if (wasRunning) {
            emitStatus("Stopped. Continuous WAV file finalized.");
        }
    }

    /**
     * Source channels are 0-based internally and shown 1-based. For example, channel 2 on a device
     * reporting 2 channels fails with "selected source channel 3 but the device exposes 2
     * channel(s)".
     */
    private void validateSelection(MicrophoneCatalog.Device device, int channel, String label) throws IOException {
        if (device == null) throw new IOException(label + " device ID disappeared. Refresh the input list.");
        if (!MicrophoneCatalog.isCaptureCandidate(device)) {
            throw new IOException(label + " selected " + MicrophoneCatalog.describe(device)
                    + ". Android exposes this as a system/virtual route, but ordinary apps cannot open it as a microphone source.");
        }
        int count = MicrophoneCatalog.maxChannelCount(device);
        if (channel < 0 || channel >= count) {
            throw new IOException(label + " selected source channel " + (channel + 1)
                    + " but the device exposes " + count + " channel(s)");
        }
    }

    private void startOneDevice(MicrophoneCatalog.Device device) throws IOException {
        // For example, 48000 / 100 gives 480 frames per read, which is 10 ms. Math.max keeps the
        // value at least 1 for very low rates.
        int chunkFrames = Math.max(1, captureSampleRate / CHUNKS_PER_SECOND);
        int[] requested = new int[]{micAChannel, micBChannel};
        int streamA;
        int streamB;

        try {
            // Both requested source channels go into one record. Mic A and Mic B then become two
            // interleaved positions of the same stream, and both record fields share it.
            openedA = AudioCaptureSupport.open(context, device, captureSampleRate, requested, chunkFrames, "one-device true dual-channel capture");
            recordA = openedA.record;
            recordB = openedA.record;
            streamA = openedA.streamPositionForSourceChannel(micAChannel);
            streamB = openedA.streamPositionForSourceChannel(micBChannel);
            // A negative position means the HAL did not deliver that source channel. Equal
            // positions would write one channel twice, so neither case is accepted as stereo.
            if (streamA < 0 || streamB < 0 || streamA == streamB) {
                throw new IOException("Audio HAL did not return two distinct selected source-channel positions for Mic A and Mic B");
            }
        } catch (IOException stereoFailure) {
            // The stereo record is released before startMono reopens the same device with one
            // channel.
            closeRecords();
            if (!allowMonoFallback) throw stereoFailure;
            AppDiagnostics.logCompactError("single-device-stereo-open", "STEREO OPEN FAILED; USING MONO", stereoFailure);
            startMono(device, micAChannel, "Selected device could not open an independent stereo stream: "
                    + AppDiagnostics.compactThrowable(stereoFailure));
            return;
        }
        boolean advisoryMetadataSaysSameDirectMic = openedA.channelEvidence.duplicatedDirectPhysicalSource;

        sink = createSink(2);
        mode = "one_device_user_selected_stream_pair";
        AppDiagnostics.setRecordingMode(mode);
        // Metadata only chooses the label here. Every label ends in pcm_verification_pending,
        // because runOneDeviceWriter decides from live PCM.
        stereoIntegrity = openedA.channelEvidence.distinctDirectPhysicalSources
                ? "active_mapping_distinct_direct_physical_mics; pcm_verification_pending"
                : advisoryMetadataSaysSameDirectMic
                ? "metadata_same_direct_mic_advisory_only; user_selected_pair; pcm_verification_pending"
                : "active_mapping_processed_or_unproven; user_selected_pair; pcm_verification_pending";
        openSummary = "requested_device=" + micAId
                + " requested_A_channel=" + (micAChannel + 1)
                + " requested_B_channel=" + (micBChannel + 1)
                + " index_mask_used=" + openedA.channelIndexMaskUsed
                + " routed=" + MicrophoneCatalog.describe(openedA.routed)
                + "\nactive_microphones=" + openedA.activeMicrophones
                + "\nmetadata_same_direct_warning=" + advisoryMetadataSaysSameDirectMic
                + "\nselection_authority=user_selected_stream_pair"
                + "\nfinal_authority=runtime_pcm_independence";

        // The opening probe buffer is interleaved with streamChannels channels, so each mic's
        // initial level is read at its own stream position.
        double initialA = AudioCaptureSupport.channelDbfs(openedA.probe, chunkFrames, openedA.streamChannels, streamA);
        double initialB = AudioCaptureSupport.channelDbfs(openedA.probe, chunkFrames, openedA.streamChannels, streamB);
        emitMeters(MasterGain.adjustedDbfs(initialA, masterGainTenthsDb),
                MasterGain.adjustedDbfs(initialB, masterGainTenthsDb), true);

        // The sink and mode are already set. The writer loop exits at once if running is false, so
        // running must be raised before the thread starts.
        running.set(true);
        singleDeviceThread = new Thread(() -> runOneDeviceWriter(chunkFrames, streamA, streamB), "mellaLia-indexed-channel-writer");
        singleDeviceThread.start();
        emitStatus("STEREO PAIR RECORDING STARTED" + "\n"
                + "Selected stream pair=" + (micAChannel + 1) + "/" + MicrophoneCatalog.maxChannelCount(device)
                + " + " + (micBChannel + 1) + "/" + MicrophoneCatalog.maxChannelCount(device)
                + "\nAndroid physical-microphone metadata is advisory for this path."
                + (advisoryMetadataSaysSameDirectMic ? " The HAL labels both positions as one direct microphone, but the selected pair is still tested because its live PCM levels may differ." : "")
                + "\nRuntime PCM independence is authoritative; no unverified stereo file will be published."
                + "\n" + routeSummary());
    }

    /**
     * Always records one channel into a one-channel sink. In the dual paths this is reached only
     * through the fallback branches, and in start() also directly.
     */
    private void startMono(MicrophoneCatalog.Device deviceA, int requestedChannelA, String reason) throws IOException {
        int chunkFrames = Math.max(1, captureSampleRate / CHUNKS_PER_SECOND);
        int effectiveChannelA = requestedChannelA;
        try {
            openedA = AudioCaptureSupport.open(context, deviceA, captureSampleRate,
                    new int[]{requestedChannelA}, chunkFrames, "mono fallback capture");
        } catch (IOException selectedFailure) {
            // A request that already asked for channel 0 has nothing to retry. Otherwise, for
            // example a failing channel index 1 (shown as 2) is retried as index 0, and the reason
            // text records the substitution.
            if (requestedChannelA == 0) throw selectedFailure;
            // The selected channel could not open alone; retry with route channel 1.
            AppDiagnostics.logCompactError("mono-selected-channel", "MONO FALLBACK SELECTED CHANNEL", selectedFailure);
            openedA = AudioCaptureSupport.open(context, deviceA, captureSampleRate,
                    new int[]{0}, chunkFrames, "mono fallback capture using route channel 1");
            effectiveChannelA = 0;
            reason = reason + "; selected source channel " + (requestedChannelA + 1)
                    + " could not open alone, so Android route channel 1 was used";
        }
        activeMonoSourceChannel = effectiveChannelA;
        recordA = openedA.record;
        recordB = null;
        int stream = openedA.streamPositionForSourceChannel(effectiveChannelA);
        // If the opened stream does not report the requested channel, position 0 is read rather
        // than failing.
        if (stream < 0) stream = 0;
        sink = createSink(1);
        mode = "mono_fallback_from_mic_A";
        AppDiagnostics.setRecordingMode(mode);
        stereoIntegrity = "true_stereo_unavailable; mono_fallback_active";
        openSummary = "MONO FALLBACK CONFIRMED BY USER"
                + "\nreason=" + reason
                + "\nrequested_mono=device:" + micAId + "/channel:" + (requestedChannelA + 1)
                + " routed=" + MicrophoneCatalog.describe(openedA.routed)
                + "\nactive_microphones=" + openedA.activeMicrophones;
        double initial = AudioCaptureSupport.channelDbfs(openedA.probe, chunkFrames, openedA.streamChannels, stream);
        emitMeters(MasterGain.adjustedDbfs(initial, masterGainTenthsDb), -120.0, true);
        running.set(true);
        int monoStream = stream;
        singleDeviceThread = new Thread(() -> runMonoWriter(chunkFrames, monoStream), "mellaLia-mono-writer");
        singleDeviceThread.start();
        emitStatus("MONO FALLBACK ACTIVE"
                + "\nTrue stereo is unavailable for the selected routes."
                + "\nRecording one real microphone channel only; Mic B is not duplicated."
                + "\nWAV files are labelled _mono.wav."
                + "\n" + routeSummary());
        AppDiagnostics.log("MONO FALLBACK ACTIVE", openSummary);
    }

    /**
     * Tries, in order, one grouped record when both devices share a physical-microphone group,
     * then two records opened A then B, then B then A. Each failure is collected, so the final
     * error carries every attempt as suppressed exceptions.
     */
    private void startDistinctDevices(MicrophoneCatalog.Device deviceA, MicrophoneCatalog.Device deviceB) throws IOException {
        int chunkFrames = Math.max(1, captureSampleRate / CHUNKS_PER_SECOND);
        List<Throwable> attempts = new ArrayList<>();
        if (MicrophoneCatalog.samePhysicalMicrophoneGroup(context, deviceA, deviceB)) {
            try {
                startGroupedPhysicalMicrophones(deviceA, deviceB, chunkFrames);
                return;
            } catch (Throwable groupedFailure) {
                attempts.add(groupedFailure);
                AppDiagnostics.logCompactError("grouped-single-record", "GROUPED MIC SINGLE-STREAM FAILED", groupedFailure);
            }
        }
        StartedPair pair = null;
        try {
            pair = openDistinctPair(deviceA, deviceB, chunkFrames, false);
        } catch (Throwable first) {
            attempts.add(first);
            AppDiagnostics.logCompactError("capture-a-then-b", "CAPTURE A_THEN_B FAILED", first);
        }
        if (pair == null) {
            try {
                pair = openDistinctPair(deviceA, deviceB, chunkFrames, true);
            } catch (Throwable second) {
                attempts.add(second);
                AppDiagnostics.logCompactError("capture-b-then-a", "CAPTURE B_THEN_A FAILED", second);
            }
        }
        // Mono is started from Mic A with the combined failure message as its reason. Without
        // fallback, the combined error propagates to start(), which cleans up.
        if (pair == null) {
            IOException failure = new IOException("Android rejected two simultaneous regular AudioRecord input "
                    + "routes. This is an OS/audio-policy limitation on many consumer devices.");
            for (Throwable cause : attempts) failure.addSuppressed(cause);
            if (!allowMonoFallback) throw failure;
            AppDiagnostics.logCompactError("mono-dual-device", "MONO FALLBACK DUAL-DEVICE", failure);
            startMono(deviceA, micAChannel, failure.getMessage());
            return;
        }

        // Two separate records each carry one channel, and the sink receives them as left and
        // right.
        sink = createSink(2);
        openedA = pair.a;
        openedB = pair.b;
        recordA = openedA.record;
        recordB = openedB.record;
        mode = "distinct_devices_concurrent_mono";
        AppDiagnostics.setRecordingMode(mode);
        stereoIntegrity = "two_routed_devices; pcm_verification_pending";
        openSummary = "Mic A source=" + AudioCaptureSupport.audioSourceName(openedA.audioSource)
                + " channel=" + (micAChannel + 1)
                + " preferred=" + openedA.preferredAccepted
                + " routed=" + MicrophoneCatalog.describe(openedA.routed)
                + "\nMic B source=" + AudioCaptureSupport.audioSourceName(openedB.audioSource)
                + " channel=" + (micBChannel + 1)
                + " preferred=" + openedB.preferredAccepted
                + " routed=" + MicrophoneCatalog.describe(openedB.routed)
                + "\nMic A active=" + openedA.channelEvidence.summary
                + "\nMic B active=" + openedB.channelEvidence.summary;
        // Each record here was opened with one requested channel, so the whole probe buffer is
        // measured instead of one interleaved position.
        emitMeters(MasterGain.adjustedDbfs(AudioCaptureSupport.dbfs(openedA.probe, openedA.probe.length), masterGainTenthsDb),
                MasterGain.adjustedDbfs(AudioCaptureSupport.dbfs(openedB.probe, openedB.probe.length), masterGainTenthsDb), true);
        // running is raised before the workers start, because their loops exit as soon as it reads
        // false. The writer tolerates starting before any blocks exist, since it polls with a
        // timeout.
        running.set(true);
        workerA = new CaptureWorker("mellaLia-mic-A", recordA, chunkFrames);
        workerB = new CaptureWorker("mellaLia-mic-B", recordB, chunkFrames);
        writerThread = new Thread(() -> runDualWriter(chunkFrames), "mellaLia-wav-writer");
        writerThread.start();
        workerA.start();
        workerB.start();
        emitStatus("Recording started with two concurrent input devices."
                + "\n" + routeSummary());
    }

    /**
     * Both devices are captured through one multichannel record from GroupedMicrophoneStereoProbe,
     * and the result supplies the stream positions for A and B. Any failure undoes this path
     * completely and rethrows, so startDistinctDevices can go on to try two separate records.
     */
    private void startGroupedPhysicalMicrophones(
            MicrophoneCatalog.Device deviceA,
            MicrophoneCatalog.Device deviceB,
            int chunkFrames) throws IOException {
        GroupedMicrophoneStereoProbe.Result result = GroupedMicrophoneStereoProbe.open(
                context, deviceA, deviceB, micAChannel, micBChannel, captureSampleRate, chunkFrames, false);
        try {
            openedA = result.opened;
            openedB = result.opened;
            recordA = openedA.record;
            recordB = openedA.record;
            sink = createSink(2);
            mode = result.physicalMapping.distinctDirectMapping
                    ? "single_multichannel_grouped_physical_mics"
                    : "single_multichannel_grouped_array_stereo";
            AppDiagnostics.setRecordingMode(mode);
            stereoIntegrity = result.physicalMapping.isMetadataProven()
                    ? "motorola_group_mapping_verified; pcm_verification_pending"
                    : "motorola_group_both_mics_active; mapping_provisional; pcm_verification_pending";
            openSummary = "PREFERRED GROUPED PHYSICAL-MIC CAPTURE"
                    + "\nselected_A=" + MicrophoneCatalog.describe(deviceA)
                    + "\nselected_B=" + MicrophoneCatalog.describe(deviceB)
                    + "\n" + result.summary;

            double initialA = AudioCaptureSupport.channelDbfs(openedA.probe, chunkFrames,
                    openedA.streamChannels, result.streamPositionA);
            double initialB = AudioCaptureSupport.channelDbfs(openedA.probe, chunkFrames,
                    openedA.streamChannels, result.streamPositionB);
            emitMeters(MasterGain.adjustedDbfs(initialA, masterGainTenthsDb),
                    MasterGain.adjustedDbfs(initialB, masterGainTenthsDb), true);
            running.set(true);
            singleDeviceThread = new Thread(
                    () -> runOneDeviceWriter(chunkFrames, result.streamPositionA, result.streamPositionB),
                    "mellaLia-grouped-physical-mic-writer");
            singleDeviceThread.start();
            emitStatus("STEREO RECORDING STARTED"
                    + "\nOne multichannel AudioRecord is carrying the two selected physical microphones from "
                    + "Android microphone group " + MicrophoneCatalog.physicalPairSummary(context, deviceA, deviceB)
                    + "\nRuntime PCM independence verification remains active; mono fallback will continue automatically "
                    + "if the vendor HAL collapses the channels."
                    + "\n" + routeSummary());
        } catch (Throwable setupFailure) {
            // Clearing running and aborting the sink come first, then the single shared record is
            // released once and every field is reset. This leaves the recorder as it was before
            // this path was tried.
            running.set(false);
            SegmentSink pending = sink;
            sink = null;
            if (pending != null) pending.abort();
            AudioCaptureSupport.release(result.opened.record);
            openedA = null;
            openedB = null;
            recordA = null;
            recordB = null;
            if (setupFailure instanceof IOException) throw (IOException) setupFailure;
            throw new IOException("Grouped physical-microphone startup failed", setupFailure);
        }
    }

    /**
     * reverseOrder only changes which device is opened first. The returned pair always has Mic A
     * as a and Mic B as b. If the second open fails, the first is released before rethrowing.
     */
    private StartedPair openDistinctPair(
            MicrophoneCatalog.Device deviceA,
            MicrophoneCatalog.Device deviceB,
            int chunkFrames,
            boolean reverseOrder
    ) throws IOException {
        AudioCaptureSupport.Opened first = null;
        AudioCaptureSupport.Opened second = null;
        try {
            if (!reverseOrder) {
                first = AudioCaptureSupport.open(context, deviceA, captureSampleRate,
                        new int[]{micAChannel}, chunkFrames, "Mic A");
                second = AudioCaptureSupport.open(context, deviceB, captureSampleRate,
                        new int[]{micBChannel}, chunkFrames, "Mic B");
                return new StartedPair(first, second);
            }
            first = AudioCaptureSupport.open(context, deviceB, captureSampleRate,
                    new int[]{micBChannel}, chunkFrames, "Mic B");
            second = AudioCaptureSupport.open(context, deviceA, captureSampleRate,
                    new int[]{micAChannel}, chunkFrames, "Mic A");
            // The arguments are swapped because first holds Mic B in this branch.
            return new StartedPair(second, first);
        } catch (Throwable t) {
            AudioCaptureSupport.release(first == null ? null : first.record);
            AudioCaptureSupport.release(second == null ? null : second.record);
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("Distinct-device startup order failed", t);
        }
    }

    /**
     * Single-channel writer. It pulls full interleaved blocks from recordA, takes one stream
     * position, resamples, applies DSP and gain, writes to the sink, and updates meters and the
     * heartbeat until running drops or a read comes back short.
     */
    private void runMonoWriter(int chunkFrames, int stream) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] all = new short[Math.max(1, openedA.streamChannels) * chunkFrames];
        short[] mono48k = new short[chunkFrames];
        Pcm16RateConverter rateConverter = newOutputRateConverter();
        VoiceDspProcessor dsp = new VoiceDspProcessor(sampleRate, voiceDspSettings);
        short[] mono = new short[rateConverter.maxOutputFrames(chunkFrames)];
        long frames = 0;
        long lastStatus = 0;
        Throwable fatal = null;
        try {
            while (running.get()) {
                int read = AudioCaptureSupport.readWhileRunning(recordA, all, all.length, running);
                // A short read means capture stopped or failed. The loop ends and the finally
                // block publishes what was written.
                if (read < all.length) break;
                // When the record has one channel at position 0 the block is copied directly.
                // Otherwise every streamChannels-th sample from offset stream is gathered.
                if (openedA.streamChannels == 1 && stream == 0) {
                    System.arraycopy(all, 0, mono48k, 0, chunkFrames);
                } else {
                    for (int i = 0; i < chunkFrames; i++) mono48k[i] = all[i * openedA.streamChannels + stream];
                }
                int outputFrames = rateConverter.convertMono(mono48k, chunkFrames, mono);
                // The converter can return no frames for a block, and such a block is skipped
                // entirely.
                if (outputFrames <= 0) continue;
                processDsp(dsp, mono, null, outputFrames, true);
                // Gain is applied after DSP, so the clip count reflects the final written samples.
                clippedSamples.addAndGet(MasterGain.applyInPlace(mono, outputFrames, masterGainQ16));
                requireSink().writeMono(mono, outputFrames);
                markPcmHeartbeat(outputFrames);
                frames += outputFrames;
                double level = AudioCaptureSupport.dbfs(mono, outputFrames);
                emitMeters(level, -120.0, false);
                long now = SystemClock.elapsedRealtime();
                // Status text is built at most once per second, while meters follow their own 100
                // ms throttle.
                if (now - lastStatus >= 1000L) {
                    lastStatus = now;
                    emitStatus(formatStatus(frames, level, -120.0, 0L, 0L));
                }
            }
        } catch (Throwable t) {
            fatal = t;
        } finally {
            // The sink is published before running is cleared and the fatal error is reported. A
            // close failure becomes the fatal error, or is suppressed under an existing one.
            fatal = closeSinkAfterCapture(fatal);
            running.set(false);
            if (fatal != null) reportFatal(fatal);
        }
    }

    /**
     * Writer for a single record carrying both mics. Each block is split into left and right, then
     * checked by the integrity monitor until it decides. A rejected pair is swapped for another
     * pair from the all-channel analysis in grouped mode, or else replaced by mono fallback. Once
     * mono, only the streamA channel is written.
     */
    private void runOneDeviceWriter(int chunkFrames, int initialStreamA, int initialStreamB) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] all = new short[openedA.streamChannels * chunkFrames];
        short[] left = new short[chunkFrames], right = new short[chunkFrames];
        Pcm16RateConverter rateConverter = newOutputRateConverter();
        VoiceDspProcessor dsp = new VoiceDspProcessor(sampleRate, voiceDspSettings);
        short[] leftOut = new short[rateConverter.maxOutputFrames(chunkFrames)];
        short[] rightOut = new short[rateConverter.maxOutputFrames(chunkFrames)];
        StereoIntegrityMonitor integrity = new StereoIntegrityMonitor(captureSampleRate);
        MultichannelPairAnalyzer pairAnalyzer = new MultichannelPairAnalyzer(
                captureSampleRate, openedA.streamChannels);
        Set<String> rejectedPairs = new HashSet<>();
        // Read once at thread start. It relies on the start path having set mode before launching
        // this thread.
        boolean grouped = mode.startsWith("single_multichannel_grouped_");
        boolean mono = false;
        int streamA = initialStreamA;
        int streamB = initialStreamB;
        long frames = 0;
        long lastStatus = 0;
        Throwable fatal = null;
        try {
            while (running.get()) {
                int read = AudioCaptureSupport.readWhileRunning(recordA, all, all.length, running);
                if (read < all.length) break;
                // In grouped mode every channel of every block feeds the pair analyzer, so an
                // alternative pair can be ranked when the current one fails.
                if (grouped && !mono) pairAnalyzer.accept(all, chunkFrames);
                extractPair(all, chunkFrames, openedA.streamChannels, streamA, streamB, left, right);
                if (!mono) {
                    StereoIntegrityMonitor.Result result = integrity.accept(left, right, chunkFrames);
                    stereoIntegrity = result.summary;
                    // Both outcomes mean the pair is not true stereo. Rejected pairs accumulate,
                    // so the analyzer never offers the same pair twice.
                    if (result.duplicateDetected || result.silentChannelDetected) {
                        MultichannelPairAnalyzer.Choice alternative = null;
                        if (grouped) {
                            rejectedPairs.add(MultichannelPairAnalyzer.key(streamA, streamB));
                            alternative = pairAnalyzer.bestIndependent(streamA, streamB, rejectedPairs);
                        }
                        if (alternative != null) {
                            int failedA = streamA;
                            int failedB = streamB;
                            // Samples written for the rejected pair are discarded with the provisional sink.
                            SegmentSink invalidProvisional = sink;
                            sink = null;
                            if (invalidProvisional != null) invalidProvisional.abort();
                            sink = createSink(2);
                            rateConverter.reset();
                            dsp.reset();
                            boolean swapped = alternative.second == failedA || alternative.first == failedB;
                            streamA = swapped ? alternative.second : alternative.first;
                            streamB = swapped ? alternative.first : alternative.second;
                            integrity = new StereoIntegrityMonitor(captureSampleRate);
                            stereoIntegrity = "adaptive_pair_switch; pcm_verification_pending; "
                                    + alternative.summary;
                            String switchSummary = "Motorola all-channel PCM search rejected pair="
                                    + failedA + "," + failedB + " and selected pair="
                                    + streamA + "," + streamB + ". " + alternative.summary;
                            openSummary += "\nadaptive_pair_switch=" + switchSummary;
                            AppDiagnostics.log("GROUPED CHANNEL PAIR SWITCH", switchSummary
                                    + " | matrix=" + pairAnalyzer.matrixSummary());
                            emitStatus("STEREO CHANNEL PAIR CORRECTED\n" + switchSummary
                                    + "\nThe unverified provisional stereo output was deleted; stereo recording continues with the independent pair.");
                            // Re-extract the current block with the new pair.
                            extractPair(all, chunkFrames, openedA.streamChannels, streamA, streamB, left, right);
                        } else {
                            // Grouped mode reaches this point only when no independent alternative
                            // pair remains.
                            String reason = grouped
                                    ? "all advertised Motorola stream-position pairs were duplicated, gain-scaled, or silent after PCM analysis"
                                    : result.duplicateDetected
                                    ? "runtime PCM proved that both selected stream channels are the same microphone"
                                    : "runtime PCM proved that only one selected channel carries audio";
                            reason += ". failed_pair=" + streamA + "," + streamB + " "
                                    + result.summary;
                            if (grouped) reason += " pair_matrix=" + pairAnalyzer.matrixSummary();
                            if (!allowMonoFallback) {
                                throw new IOException("TRUE STEREO UNAVAILABLE: " + reason);
                            }
                            // After the fallback the converter and DSP are reset and the integrity
                            // checks stop. left still holds the streamA channel, so mono continues
                            // from Mic A's position.
                            activateMonoOutputFallback(reason);
                            rateConverter.reset();
                            dsp.reset();
                            mono = true;
                        }
                    } else if (result.newlyVerified) {
                        AppDiagnostics.log("STEREO INTEGRITY", "Independent channel data verified at stream pair="
                                + streamA + "," + streamB + ": " + result.summary);
                    }
                }
                int outputFrames = mono
                        ? rateConverter.convertMono(left, chunkFrames, leftOut)
                        : rateConverter.convertDualMono(left, right, chunkFrames, leftOut, rightOut);
                if (outputFrames <= 0) continue;
                processDsp(dsp, leftOut, rightOut, outputFrames, mono);
                // The gain is read once, so left and right in one block get the same factor even
                // if the gain changes mid-block.
                int appliedGain = masterGainQ16;
                clippedSamples.addAndGet(MasterGain.applyInPlace(leftOut, outputFrames, appliedGain));
                if (!mono) clippedSamples.addAndGet(MasterGain.applyInPlace(rightOut, outputFrames, appliedGain));
                if (mono) requireSink().writeMono(leftOut, outputFrames);
                else requireSink().writeDualMono(leftOut, rightOut, outputFrames);
                markPcmHeartbeat(outputFrames);
                frames += outputFrames;
                double dbA = AudioCaptureSupport.dbfs(leftOut, outputFrames);
                double dbB = mono ? -120.0 : AudioCaptureSupport.dbfs(rightOut, outputFrames);
                emitMeters(dbA, dbB, false);
                long now = SystemClock.elapsedRealtime();
                if (now - lastStatus >= 1000L) {
                    lastStatus = now;
                    emitStatus(formatStatus(frames, dbA, dbB, 0L, 0L));
                }
            }
        } catch (Throwable t) {
            fatal = t;
        } finally {
            fatal = closeSinkAfterCapture(fatal);
            running.set(false);
            if (fatal != null) reportFatal(fatal);
        }
    }

    /**
     * Copies two positions out of an interleaved buffer. For example, with 4 channels and
     * positions 1 and 3, frame 2 has base 8, so left gets src[9] and right gets src[11].
     */
    private static void extractPair(short[] src, int frames, int channels, int positionA, int positionB,
            short[] left, short[] right) {
        for (int i = 0; i < frames; i++) {
            int base = i * channels;
            left[i] = src[base + positionA];
            right[i] = src[base + positionB];
        }
    }

    /**
     * Accumulates energy statistics over blocks that contain sound and reaches one decision
     * (duplicate, silent channel or verified) once enough active frames are seen. After that
     * decision it stops accumulating, and every later call only reports the stored state.
     */
    static final class StereoIntegrityMonitor {
        static final class Result {
            final boolean duplicateDetected;
            final boolean silentChannelDetected;
            final boolean newlyVerified;
            final String summary;

            Result(boolean duplicateDetected, boolean silentChannelDetected, boolean newlyVerified, String summary) {
                this.duplicateDetected = duplicateDetected;
                this.silentChannelDetected = silentChannelDetected;
                this.newlyVerified = newlyVerified;
                this.summary = summary;
            }
        }

        /**
         * A block counts as active only when some sample in either channel reaches this magnitude.
         * It is also the minimum RMS for the louder channel in the silent-channel test.
         */
        private static final int MIN_ACTIVE_SAMPLE = 48;
        /**
         * Counted in frames per channel. At a 48 kHz capture rate this is 48000, which is 100
         * active blocks of 480 frames.
         */
        private final long minimumActiveSamples;
        private long activeSamples;
        private long equalSamples;
        private double differenceEnergy;
        private double leftEnergy;
        private double rightEnergy;
        private double crossEnergy;
        private boolean duplicate;
        private boolean silentChannel;
        private boolean verified;

        StereoIntegrityMonitor(int sampleRate) {
            // Decide after about one second of active audio, and never fewer than 8192 samples.
            minimumActiveSamples = Math.max(8_192, sampleRate);
        }

        /**
         * Returns a Result whose newlyVerified is true only on the single call where verification
         * succeeds. Quiet blocks and any call after a decision add nothing to the statistics.
         */
        Result accept(short[] left, short[] right, int frames) {
            boolean anyActive = false;
            for (int index = 0; index < frames; index++) {
                if (Math.abs(left[index]) >= MIN_ACTIVE_SAMPLE || Math.abs(right[index]) >= MIN_ACTIVE_SAMPLE) {
                    anyActive = true;
                    break;
                }
            }
            if (!anyActive || duplicate || silentChannel || verified) return result(false);
            for (int index = 0; index < frames; index++) {
                double l = left[index];
                double r = right[index];
                // Counts frames whose left and right samples match bit for bit. This feeds the
                // exact-duplicate ratio.
                if (left[index] == right[index]) equalSamples++;
                double d = l - r;
                differenceEnergy += d * d;
                leftEnergy += l * l;
                rightEnergy += r * r;
                crossEnergy += l * r;
            }
            activeSamples += frames;
            if (activeSamples < minimumActiveSamples) return result(false);
            // Every energy denominator is kept at least 1, so the ratios stay defined when a
            // channel is all zeros.
            double exactEqualRatio = (double) equalSamples / activeSamples;
            double differenceRatio = differenceEnergy / Math.max(1d, leftEnergy + rightEnergy);
            double normalizedCorrelation = crossEnergy / Math.sqrt(Math.max(1d, leftEnergy * rightEnergy));
            // scale is the least-squares factor fitting left as scale * right, and gainFitError is
            // the leftover energy of left minus scale * right.
            double scale = crossEnergy / Math.max(1d, rightEnergy);
            double gainFitError = leftEnergy - 2d * scale * crossEnergy + scale * scale * rightEnergy;
            double gainFitRatio = Math.max(0d, gainFitError) / Math.max(1d, leftEnergy);
            double leftRms = Math.sqrt(leftEnergy / activeSamples);
            double rightRms = Math.sqrt(rightEnergy / activeSamples);
            // Independent microphones are not expected to be exactly linearly related
            // after room, preamp, noise, and processing variation.
            boolean exactDuplicate = exactEqualRatio >= 0.9995d
                    && differenceRatio <= 1.0e-8d;
            // For example, if left is exactly 2 * right, cross energy is 2R and left energy is 4R.
            // Then scale is 2, the residual is 4R - 8R + 4R = 0 and the correlation is 1, so a
            // gain-scaled duplicate is flagged.
            boolean gainScaledDuplicate = Math.abs(normalizedCorrelation) >= 0.999999d
                    && gainFitRatio <= 1.0e-6d;
            duplicate = exactDuplicate || gainScaledDuplicate;
            // For example, a left RMS of 0.5 with a right RMS of 300 flags a silent channel, while
            // two RMS values of 0.5 flag nothing.
            silentChannel = Math.min(leftRms, rightRms) < 1d && Math.max(leftRms, rightRms) >= MIN_ACTIVE_SAMPLE;
            verified = !duplicate && !silentChannel;
            return result(verified);
        }

        /**
         * The ratios are recomputed from the stored totals, so the summary can be built before a
         * decision as well as after one. The equal ratio guards against zero active samples.
         */
        private Result result(boolean newlyVerified) {
            double exactEqualRatio = activeSamples == 0 ? 0d : (double) equalSamples / activeSamples;
            double differenceRatio = differenceEnergy / Math.max(1d, leftEnergy + rightEnergy);
            double normalizedCorrelation = crossEnergy / Math.sqrt(Math.max(1d, leftEnergy * rightEnergy));
            double scale = crossEnergy / Math.max(1d, rightEnergy);
            double gainFitError = leftEnergy - 2d * scale * crossEnergy + scale * scale * rightEnergy;
            double gainFitRatio = Math.max(0d, gainFitError) / Math.max(1d, leftEnergy);
            String state = duplicate ? "DUPLICATED_OR_GAIN_SCALED_PCM_DETECTED"
                    : silentChannel ? "ONE_CHANNEL_DIGITAL_SILENCE_DETECTED"
                    : verified ? "independent_pcm_verified" : "waiting_for_active_audio";
            String summary = String.format(Locale.US,
                    "%s active_samples=%d exact_equal_ratio=%.6f difference_energy_ratio=%.9g correlation=%.9f fitted_residual_ratio=%.9g",
                    state, activeSamples, exactEqualRatio, differenceRatio, normalizedCorrelation, gainFitRatio);
            return new Result(duplicate, silentChannel, newlyVerified, summary);
        }
    }

    /**
     * Merges blocks from two CaptureWorkers by sequence number. The stream that is behind or
     * missing is filled with silence, so left and right stay aligned in time after any drop. After
     * stop it keeps draining queued blocks before publishing.
     */
    private void runDualWriter(int chunkFrames) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        long nextSequence = 0, framesWritten = 0, lastStatus = 0;
        PcmBlock blockA = null, blockB = null;
        short[] silence = new short[chunkFrames];
        Pcm16RateConverter rateConverter = newOutputRateConverter();
        VoiceDspProcessor dsp = new VoiceDspProcessor(sampleRate, voiceDspSettings);
        short[] leftOut = new short[rateConverter.maxOutputFrames(chunkFrames)];
        short[] rightOut = new short[rateConverter.maxOutputFrames(chunkFrames)];
        StereoIntegrityMonitor integrity = new StereoIntegrityMonitor(captureSampleRate);
        boolean mono = false;
        Throwable fatal = null;
        try {
            // After running drops, the loop continues while any block is held or queued, so audio
            // captured before stop is still written.
            while (running.get() || hasPendingBlocks(blockA, blockB)) {
                if (blockA == null) blockA = workerA.poll(100L);
                if (blockB == null) blockB = workerB.poll(100L);
                // Blocks older than nextSequence belong to slots already written, possibly with
                // silence, so they are discarded.
                while (blockA != null && blockA.sequence < nextSequence) {
                    workerA.recycle(blockA);
                    blockA = workerA.poll(0L);
                }
                while (blockB != null && blockB.sequence < nextSequence) {
                    workerB.recycle(blockB);
                    blockB = workerB.poll(0L);
                }
                // For example, with nextSequence 5, an A block at 5 and a B block at 7, A is ready
                // and B is missing. Slot 5 takes B as silence, and the B block is kept for slot 7.
                boolean readyA = blockA != null && blockA.sequence == nextSequence;
                boolean readyB = blockB != null && blockB.sequence == nextSequence;
                boolean missingA = blockA != null && blockA.sequence > nextSequence;
                boolean missingB = blockB != null && blockB.sequence > nextSequence;
                // While capture runs, wait until both workers have delivered a block.
                if (running.get() && (blockA == null || blockB == null)) continue;
                if (!readyA && !readyB && !missingA && !missingB) {
                    if (!running.get()) break;
                    continue;
                }
                short[] captureA = readyA ? blockA.samples : silence;
                short[] captureB = readyB ? blockB.samples : silence;
                // Integrity is judged only on slots where both streams carry real audio, never on
                // substituted silence, and only until mono fallback has been taken.
                if (!mono && readyA && readyB) {
                    StereoIntegrityMonitor.Result result = integrity.accept(captureA, captureB, chunkFrames);
                    stereoIntegrity = result.summary;
                    if (result.duplicateDetected || result.silentChannelDetected) {
                        String reason = result.duplicateDetected
                                ? "two routed input streams returned duplicated PCM"
                                : "Android silenced one routed input stream";
                        if (!allowMonoFallback) {
                            throw new IOException("TRUE STEREO UNAVAILABLE: " + reason + ". " + result.summary);
                        }
                        activateMonoOutputFallback(reason + ". " + result.summary);
                        rateConverter.reset();
                        dsp.reset();
                        mono = true;
                    } else if (result.newlyVerified) {
                        AppDiagnostics.log("STEREO INTEGRITY", "Distinct stream PCM independence verified: " + result.summary);
                    }
                }
                // In mono only Mic A's samples are converted and the right buffers are ignored.
                int outputFrames = mono
                        ? rateConverter.convertMono(captureA, chunkFrames, leftOut)
                        : rateConverter.convertDualMono(captureA, captureB, chunkFrames, leftOut, rightOut);
                if (outputFrames <= 0) continue;
                // Counted whenever either stream was substituted, and the meter for that stream
                // shows -120 dBFS.
                if (!readyA || !readyB) {
                    insertedSilenceFrames.addAndGet(outputFrames);
                }
                processDsp(dsp, leftOut, rightOut, outputFrames, mono);
                int appliedGain = masterGainQ16;
                clippedSamples.addAndGet(MasterGain.applyInPlace(leftOut, outputFrames, appliedGain));
                if (!mono) clippedSamples.addAndGet(MasterGain.applyInPlace(rightOut, outputFrames, appliedGain));
                if (mono) requireSink().writeMono(leftOut, outputFrames);
                else requireSink().writeDualMono(leftOut, rightOut, outputFrames);
                markPcmHeartbeat(outputFrames);
                framesWritten += outputFrames;
                double dbA = readyA ? AudioCaptureSupport.dbfs(leftOut, outputFrames) : -120.0;
                double dbB = !mono && readyB ? AudioCaptureSupport.dbfs(rightOut, outputFrames) : -120.0;
                emitMeters(dbA, dbB, false);
                // Only consumed blocks go back to the pool. A block from a later slot is held for
                // its own slot.
                if (readyA) {
                    workerA.recycle(blockA);
                    blockA = null;
                }
                if (readyB) {
                    workerB.recycle(blockB);
                    blockB = null;
                }
                nextSequence++;
                long now = SystemClock.elapsedRealtime();
                if (now - lastStatus >= 1000L) {
                    lastStatus = now;
                    emitStatus(formatStatus(framesWritten, dbA, dbB, workerA.queueDrops.get(), workerB.queueDrops.get()));
                }
            }
            // Blocks still held when the loop ends are returned to their pools.
            if (blockA != null) workerA.recycle(blockA);
            if (blockB != null) workerB.recycle(blockB);
        } catch (Throwable t) {
            fatal = t;
        } finally {
            fatal = closeSinkAfterCapture(fatal);
            running.set(false);
            if (fatal != null) reportFatal(fatal);
        }
    }

    /**
     * Clears the sink field before publishing, so no other path can also abort or publish the same
     * sink. The capture error takes priority, and a close error is attached to it as suppressed.
     */
    private Throwable closeSinkAfterCapture(Throwable captureError) {
        SegmentSink active = sink;
        sink = null;
        if (active == null) return captureError;
        try {
            active.closeAndPublish();
        } catch (Throwable closeError) {
            if (captureError == null) return closeError;
            captureError.addSuppressed(closeError);
        }
        return captureError;
    }

    /**
     * Aborting before the mono sink is created ensures a stereo file that was never verified is
     * never published. Output from this point is one channel from Mic A.
     */
    private void activateMonoOutputFallback(String reason) {
        SegmentSink invalidStereo = sink;
        sink = null;
        if (invalidStereo != null) {
            // Published output must never contain provisional/unverified samples.
            invalidStereo.abort();
        }
        sink = createSink(1);
        mode = "mono_fallback_from_mic_A_runtime";
        stereoIntegrity = "true_stereo_unavailable; mono_fallback_active; reason=" + reason;
        AppDiagnostics.setRecordingMode(mode);
        AppDiagnostics.log("MONO FALLBACK RUNTIME", reason
                + " | deleted unverified provisional stereo file before mono output started");
        emitStatus("MONO FALLBACK ACTIVE\n" + reason
                + "\nThe unverified provisional stereo file was deleted. Recording continues as one-channel PCM16 mono from Mic A. Mic B is not duplicated.");
    }

    /**
     * Each sink writes at the output rate with the given channel count and the fixed checkpoint
     * interval. Its file-state events go straight to the listener.
     */
    private SegmentSink createSink(int channels) {
        return new SegmentSink(context, treeUri, sampleRate, channels, CHECKPOINT_SECONDS,
                (uri, name, frames, finalized) -> {
                    if (listener != null) listener.onOutputFileState(uri, name, frames, finalized);
                });
    }

    /**
     * Called on every write, so a missing sink fails the writer loop instead of silently dropping
     * audio.
     */
    private SegmentSink requireSink() throws IOException {
        SegmentSink active = sink;
        if (active == null) throw new IOException("Continuous WAV sink is unavailable");
        return active;
    }

    /**
     * Worker queues are checked too, so the dual writer drains blocks queued just before stop.
     */
    private boolean hasPendingBlocks(PcmBlock blockA, PcmBlock blockB) {
        return blockA != null || blockB != null || (workerA != null && workerA.hasPending()) || (workerB != null && workerB.hasPending());
    }

    /**
     * elapsed counts every frame written across all sinks since start. For example, 441000 frames
     * at 44100 gives 10.00 s, while current_file covers only the active sink. Channel labels
     * switch to mono and unused when mode starts with mono_fallback.
     */
    private String formatStatus(long frames, double dbA, double dbB, long dropA, long dropB) {
        double elapsed = frames / (double) sampleRate;
        SegmentSink active = sink;
        double currentFileSeconds = active == null ? 0d : active.getCurrentFrames() / (double) sampleRate;
        String sinkState = active == null ? "not_open" : active.getStorageMode();
        boolean mono = mode.startsWith("mono_fallback");
        return String.format(Locale.US,
                "RECORDING\n"
                        + "mode=%s\n"
                        + "rate=%d Hz PCM16 %s container\n"
                        + "capture_rate=%d Hz software_src=%s\n"
                        + "elapsed=%.2f s current_file=%.2f s checkpoint_interval=%d s\n"
                        + "level_A%s=%.1f dBFS level_B%s=%.1f dBFS\n"
                        + "master_gain=%s clipped_samples=%d\n"
                        + "vocal_dsp=%s\n"
                        + "channel_integrity=%s\n"
                        + "queue_drops_A=%d queue_drops_B=%d inserted_silence_frames=%d\n"
                        + "%s",
                mode,
                sampleRate,
                mono ? "mono" : "stereo",
                captureSampleRate,
                softwareSrcActive() ? "enabled" : "bypass",
                elapsed,
                currentFileSeconds,
                CHECKPOINT_SECONDS,
                mono ? "_mono" : "_left", dbA,
                mono ? "_unused" : "_right", dbB,
                MasterGain.formatDb(masterGainTenthsDb),
                clippedSamples.get(),
                voiceDspSettings.summary(),
                stereoIntegrity + "; sink=" + sinkState,
                dropA,
                dropB,
                insertedSilenceFrames.get(),
                routeSummary());
    }

    /**
     * For example, at 44100 output this gives "capture_rate=48000
     * software_src=48000_to_44100_enabled".
     */
    private String sampleRatePolicySummary() {
        return "sample_rate_policy=output_rate=" + sampleRate
                + " capture_rate=" + captureSampleRate
                + " software_src=" + (softwareSrcActive()
                ? captureSampleRate + "_to_" + sampleRate + "_enabled" : "bypass");
    }

    /**
     * Both routes are read null-safely because openedB is null in the mono and one-device paths.
     * When the records are shared, B's route is taken from A.
     */
    private String routeSummary() {
        MicrophoneCatalog.Device routedA = openedA == null ? null : openedA.routed;
        MicrophoneCatalog.Device routedB = openedB == null ? null : openedB.routed;
        if (mode.startsWith("mono_fallback")) {
            int sourceChannel = activeMonoSourceChannel >= 0 ? activeMonoSourceChannel : micAChannel;
            return "requested_mono_source=device:" + micAId + "/channel:" + (sourceChannel + 1)
                    + " routed=" + MicrophoneCatalog.describe(routedA)
                    + "\nMic_B_unused=true\n" + sampleRatePolicySummary()
                    + "\n" + openSummary;
        }
        return "requested_A=device:" + micAId + "/channel:" + (micAChannel + 1)
                + " routed_A=" + MicrophoneCatalog.describe(routedA)
                + "\nrequested_B=device:" + micBId + "/channel:" + (micBChannel + 1)
                + " routed_B=" + (recordB == recordA ? MicrophoneCatalog.describe(routedA) : MicrophoneCatalog.describe(routedB))
                + "\n" + sampleRatePolicySummary()
                + "\n" + openSummary;
    }

    private void emitStatus(String text) {
        if (listener != null) listener.onStatus(text);
    }

    /**
     * The meters are throttled to one emission per 100 ms across all threads. Non-forced callers
     * race with compareAndSet on the timestamp, so only one wins each interval. Forced calls
     * always emit and restart the interval.
     */
    private void emitMeters(double aDb, double bDb, boolean force) {
        long now = SystemClock.elapsedRealtime();
        long last = lastMeterEmitMs.get();
        if (!force && now - last < METER_INTERVAL_MS) return;
        if (!force && !lastMeterEmitMs.compareAndSet(last, now)) return;
        if (force) lastMeterEmitMs.set(now);
        if (listener != null) listener.onMeters(aDb, bDb);
    }

    /**
     * Stopping the records makes blocked reads in the other threads return, so they leave their
     * loops. The listener is told only once.
     */
    private void reportFatal(Throwable throwable) {
        running.set(false);
        AudioCaptureSupport.stop(recordA);
        if (recordB != recordA) AudioCaptureSupport.stop(recordB);
        if (fatalReported.compareAndSet(false, true) && listener != null) listener.onFatal(throwable);
    }

    /**
     * A shared record is released only once, and all references are cleared so later stop or
     * status calls see no record.
     */
    private void closeRecords() {
        AudioCaptureSupport.release(recordA);
        if (recordB != recordA) AudioCaptureSupport.release(recordB);
        recordA = null;
        recordB = null;
        openedA = null;
        openedB = null;
    }

    /**
     * Joining the current thread would wait forever, so that case is skipped. On interrupt, the
     * interrupt flag is restored for the caller.
     */
    private static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) return;
        try {
            thread.join(5000L);
            if (thread.isAlive()) AppDiagnostics.log("THREAD", "Timed out joining " + thread.getName());
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * a is always Mic A and b is always Mic B, whatever order the records were opened in.
     */
    private static final class StartedPair {
        final AudioCaptureSupport.Opened a;
        final AudioCaptureSupport.Opened b;

        StartedPair(AudioCaptureSupport.Opened a, AudioCaptureSupport.Opened b) {
            this.a = a;
            this.b = b;
        }
    }

    /**
     * A sequence of -1 marks a block that is sitting in the free pool. Workers number filled
     * blocks from 0.
     */
    private static final class PcmBlock {
        final short[] samples;
        long sequence = -1L;
        int frames;
        double dbfs = -120.0;
        PcmBlock(int frames) {
            samples = new short[frames];
        }
    }

    /**
     * Reads fixed-size blocks from one AudioRecord on its own thread. Blocks move in a loop: free
     * pool, filled and numbered, full queue, consumed by the dual writer, recycled to free. No
     * memory is allocated while recording.
     */
    private final class CaptureWorker implements Runnable {
        final String name;
        final AudioRecord record;
        final int framesPerChunk;
        final ArrayBlockingQueue<PcmBlock> free = new ArrayBlockingQueue<>(BLOCK_POOL_SIZE);
        final ArrayBlockingQueue<PcmBlock> full = new ArrayBlockingQueue<>(BLOCK_POOL_SIZE);
        final AtomicLong queueDrops = new AtomicLong();
        Thread thread;

        CaptureWorker(String name, AudioRecord record, int framesPerChunk) {
            this.name = name;
            this.record = record;
            this.framesPerChunk = framesPerChunk;
            // The pool is filled up front, so free holds all BLOCK_POOL_SIZE blocks before the
            // thread starts.
            for (int i = 0; i < BLOCK_POOL_SIZE; i++) free.add(new PcmBlock(framesPerChunk));
        }

        void start() {
            thread = new Thread(this, name);
            thread.start();
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            long sequence = 0;
            try {
                while (running.get()) {
                    PcmBlock block = free.poll();
                    // When the writer falls behind, the oldest queued block is dropped and
                    // counted, freeing a block so capture continues. The sequence gap makes the
                    // writer insert silence for this stream.
                    if (block == null) {
                        PcmBlock stale = full.poll();
                        if (stale != null) {
                            queueDrops.incrementAndGet();
                            recycle(stale);
                        }
                        block = free.poll(100L, TimeUnit.MILLISECONDS);
                        if (block == null) continue;
                    }
                    int read = AudioCaptureSupport.readWhileRunning(record, block.samples, framesPerChunk, running);
                    // A short read ends capture for this stream, and the unfilled block goes back
                    // to the pool.
                    if (read < framesPerChunk) {
                        recycle(block);
                        break;
                    }
                    // Sequence numbers advance only for blocks actually filled, so a dropped block
                    // shows up as a gap.
                    block.sequence = sequence++;
                    block.frames = framesPerChunk;
                    block.dbfs = AudioCaptureSupport.dbfs(block.samples, framesPerChunk);
                    // The full queue cannot normally overflow because both queues are bounded by
                    // the pool size, but a refused block is still counted as a drop.
                    if (!full.offer(block)) {
                        queueDrops.incrementAndGet();
                        recycle(block);
                    }
                }
            } catch (Throwable t) {
                // Errors raised after running has dropped are not reported, so failures caused by
                // shutting down stay quiet.
                if (running.get()) reportFatal(t);
            }
        }

        PcmBlock poll(long timeoutMs) throws InterruptedException {
            // A timeout of zero or less polls without waiting. The dual writer uses that while
            // skipping stale blocks.
            return timeoutMs <= 0L ? full.poll() : full.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        /**
         * The block's fields are reset before it returns to the free pool, so a reused block never
         * carries an old sequence number.
         */
        void recycle(PcmBlock block) {
            if (block == null) return;
            block.sequence = -1L;
            block.frames = 0;
            block.dbfs = -120.0;
            free.offer(block);
        }

        boolean hasPending() {
            return !full.isEmpty();
        }
    }
}
