/*
 * Opens an AudioRecord capture bound to one microphone device and a chosen set of source channels,
 * checks it, and offers helpers to read PCM and measure levels. open and openPreview check the
 * device and channels, then walk a list of Android audio sources. For each source they call
 * openAttempt with a channel-index mask and, for the default mono or stereo layout, again with
 * positional channels, keeping each failure as a suppressed exception. openAttempt starts
 * recording, checks rate, recording state and route, reads a startup probe and gathers per-channel
 * evidence before returning an Opened. Callers then read with readWhileRunning and must finish
 * with release.
 */
package com.mellalia.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens AudioRecord captures on an exact device route and source-channel set.
 *
 * API 23+ opens through Api23AudioCapture, optionally with channel-index masks.
 * API 28+ reports per-channel microphone evidence through Api28AudioCapture.
 * Below API 23 only the default input's mono or stereo positions can be opened.
 */
final class AudioCaptureSupport {

  private AudioCaptureSupport() {}

  /**
   * Full recording open: it runs the same checks and source walk as openPreview, but allows up to
   * 2500 ms for the first chunk of PCM to arrive on each attempt.
   */
  static Opened open(
      Context context,
      MicrophoneCatalog.Device device,
      int sampleRate,
      int[] requestedSourceChannels,
      int framesPerChunk,
      String label) throws IOException {
    return openInternal(
        context,
        device,
        sampleRate,
        requestedSourceChannels,
        framesPerChunk,
        label,
        2500L);
  }

  /**
   * Preview open with a shorter 700 ms first-PCM wait per attempt, so a failing source is
   * abandoned sooner than with open.
   */
  static Opened openPreview(
      Context context,
      MicrophoneCatalog.Device device,
      int sampleRate,
      int[] requestedSourceChannels,
      int framesPerChunk,
      String label) throws IOException {
    return openInternal(
        context,
        device,
        sampleRate,
        requestedSourceChannels,
        framesPerChunk,
        label,
        700L);
  }

  /**
   * Opens the exact requested source route without trying another Android
   * audio source; a failure is not retried.
   */
  static Opened openExactSource(
      Context context,
      MicrophoneCatalog.Device device,
      int sampleRate,
      int[] requestedSourceChannels,
      int framesPerChunk,
      String label,
      int audioSource,
      boolean preview) throws IOException {
    if (device == null) throw new IOException(label + ": selected device disappeared");
    if (!MicrophoneCatalog.isCaptureCandidate(device)) {
      throw new IOException(
          label + ": " + MicrophoneCatalog.describe(device) + " is not an app-recordable microphone route");
    }
    int[] normalized = normalizeChannels(requestedSourceChannels);
    int maxChannels = MicrophoneCatalog.maxChannelCount(device);
    for (int sourceChannel : normalized) {
      if (sourceChannel < 0 || sourceChannel >= maxChannels) {
        throw new IOException(
            label + ": source channel " + (sourceChannel + 1)
                + " is outside device channel count " + maxChannels);
      }
    }
    // Always asks for a channel-index mask and uses only the given audioSource; the first-PCM wait
    // is 650 ms for preview and 1200 ms otherwise, and any failure propagates straight from
    // openAttempt.
    return openAttempt(
        device,
        sampleRate,
        normalized,
        framesPerChunk,
        label,
        audioSource,
        true,
        preview ? 650L : 1200L);
  }

  /**
   * Audio sources to try for a grouped stereo request: the most raw path
   * first, then ordinary processed paths.
   */
  static int[] groupedStereoSourceCandidates(Context context) {
    // LinkedHashSet keeps insertion order, so the returned array lists sources in the preference
    // order added below and holds each at most once.
    Set<Integer> candidates = new LinkedHashSet<>();
    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The UNPROCESSED support property is only queried on API 24 and later with a non-null
    // AudioManager; otherwise it stays null and UNPROCESSED is left out.
    String unprocessedSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager != null
        ? manager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
        : null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "true".equalsIgnoreCase(unprocessedSupported)) {
      candidates.add(MediaRecorder.AudioSource.UNPROCESSED);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      candidates.add(MediaRecorder.AudioSource.VOICE_PERFORMANCE);
    }
    candidates.add(MediaRecorder.AudioSource.CAMCORDER);
    candidates.add(MediaRecorder.AudioSource.MIC);
    candidates.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);
    int[] result = new int[candidates.size()];
    int position = 0;
    for (Integer candidate : candidates) result[position++] = candidate;
    return result;
  }

  /**
   * Validates the device and channels, then tries each source from audioSourceCandidates in order
   * and returns the first attempt that fully opens. Example: channels {0,1} on a source that
   * rejects the index mask get a second, positional attempt before the next source is tried;
   * channels {0,2} do not.
   */
  private static Opened openInternal(
      Context context,
      MicrophoneCatalog.Device device,
      int sampleRate,
      int[] requestedSourceChannels,
      int framesPerChunk,
      String label,
      long firstPcmTimeoutMs) throws IOException {
    if (device == null) {
      throw new IOException(label + ": selected device disappeared");
    }
    if (!MicrophoneCatalog.isCaptureCandidate(device)) {
      throw new IOException(
          label
              + ": "
              + MicrophoneCatalog.describe(device)
              + " is a system/virtual input route, not an app-recordable microphone device");
    }
    int[] normalized = normalizeChannels(requestedSourceChannels);
    int maxChannels = MicrophoneCatalog.maxChannelCount(device);
    // Channels are zero-based here but the message adds one, so channel index 2 on a two-channel
    // device reports source channel 3 outside count 2.
    for (int sourceChannel : normalized) {
      if (sourceChannel < 0 || sourceChannel >= maxChannels) {
        throw new IOException(
            label
                + ": source channel "
                + (sourceChannel + 1)
                + " is outside device channel count "
                + maxChannels);
      }
    }
    // Created up front but thrown only after every attempt has failed; each failure is attached as
    // a suppressed exception, so the final error carries the whole history.
    IOException failure = new IOException(
        label
            + " could not open exact route "
            + MicrophoneCatalog.describe(device)
            + " source_channels="
            + Arrays.toString(normalized));
    for (int audioSource : audioSourceCandidates(context)) {
      try {
        return openAttempt(
            device,
            sampleRate,
            normalized,
            framesPerChunk,
            label,
            audioSource,
            true,
            firstPcmTimeoutMs);
      } catch (Throwable indexedMaskPhysicalFailure) {
        failure.addSuppressed(new IOException(
            audioSourceName(audioSource)
                + " channel-index-mask attempt failed: "
                + describe(indexedMaskPhysicalFailure),
            indexedMaskPhysicalFailure));
        // Retry with the ordinary positional mapping only when the requested
        // channels are exactly that default mapping.
        if (isPositionalFallback(normalized)) {
          try {
            return openAttempt(
                device,
                sampleRate,
                normalized,
                framesPerChunk,
                label,
                audioSource,
                false,
                firstPcmTimeoutMs);
          } catch (Throwable positionalPhysicalFailure) {
            failure.addSuppressed(new IOException(
                audioSourceName(audioSource)
                    + " positional-channel fallback failed: "
                    + describe(positionalPhysicalFailure),
                positionalPhysicalFailure));
          }
        }
        // Try the next Android source.
      }
    }
    // Reached only when every source and every positional fallback failed.
    throw failure;
  }

  /**
   * Makes one open attempt with a single audio source and channel mode, and owns the AudioRecord
   * until it returns. On any error the record is released and the error rethrown as an
   * IOException, so callers never receive a half-open record. On success the record is already
   * recording and the probe holds its first framesPerChunk frames.
   */
  private static Opened openAttempt(
      MicrophoneCatalog.Device device,
      int sampleRate,
      int[] normalizedSourceChannels,
      int framesPerChunk,
      String label,
      int audioSource,
      boolean useChannelIndexMask,
      long firstPcmTimeoutMs) throws IOException {
    // Kept null until a record exists so the catch block can release whatever was created,
    // whichever step failed.
    AudioRecord record = null;
    boolean preferredAccepted = false;
    int[] sourceChannels = normalizedSourceChannels;
    // streamChannels starts as the requested count but below API 23 is widened to mono or stereo.
    int streamChannels = sourceChannels.length;
    try {
      boolean actuallyUsedChannelIndexMask;
      MicrophoneCatalog.Device routed;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Api23AudioCapture.OpenResult opened = Api23AudioCapture.open(
            device,
            sampleRate,
            sourceChannels,
            framesPerChunk,
            audioSource,
            useChannelIndexMask);
        record = opened.record;
        preferredAccepted = opened.preferredAccepted;
        routed = opened.routed;
        actuallyUsedChannelIndexMask = opened.channelIndexMaskUsed;
      } else {
        // Below API 23 there is no channel-index mask and no preferred-device
        // API, so only the default mono or stereo positions can be requested.
        boolean stereoNeeded = sourceChannels.length > 1;
        for (int sourceChannel : sourceChannels) {
          if (sourceChannel > 0) stereoNeeded = true;
        }
        streamChannels = stereoNeeded ? 2 : 1;
        sourceChannels = stereoNeeded ? new int[] {0, 1} : new int[] {0};
        int channelMask = stereoNeeded
            ? AudioFormat.CHANNEL_IN_STEREO
            : AudioFormat.CHANNEL_IN_MONO;
        int minimum = AudioRecord.getMinBufferSize(
            sampleRate,
            channelMask,
            AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive minimum means the default input rejects this rate and layout, so no
        // record is built.
        if (minimum <= 0) {
          throw new IOException(
              "API 22 default input does not support rate="
                  + sampleRate
                  + " channels="
                  + streamChannels
                  + " minBuffer="
                  + minimum);
        }
        // The buffer holds at least twice the platform minimum and at least twenty chunks.
        // Example: minimum 3840 bytes with 480 frames per chunk in stereo gives max(7680,
        // 480*2*2*20 = 38400) = 38400 bytes.
        int bufferBytes = Math.max(
            minimum * 2,
            framesPerChunk * streamChannels * Short.BYTES * 20);
        record = new AudioRecord(
            audioSource,
            sampleRate,
            channelMask,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferBytes);
        // The legacy constructor reports a bad configuration through its state rather than an
        // exception, so the state must be checked here.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
          throw new IOException("Legacy AudioRecord state=" + record.getState());
        }
        // Below API 23 the route cannot be queried, so the requested device is recorded as the
        // route.
        routed = device;
        actuallyUsedChannelIndexMask = false;
      }
      // Only the exact requested rate is accepted; a record opened at any other rate fails the
      // attempt.
      if (record.getSampleRate() != sampleRate) {
        throw new IOException(
            "opened rate="
                + record.getSampleRate()
                + " instead of requested exact rate="
                + sampleRate);
      }
      record.startRecording();
      // The recording state is checked after startRecording and before any read.
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new IOException(
            "did not enter RECORDSTATE_RECORDING; state=" + record.getRecordingState());
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Waits up to 750 ms for Android to report the active input route. A reported route with a
        // different ID fails the attempt, so audio from another microphone is never passed off as
        // the selected one.
        routed = Api23AudioCapture.waitForRoute(record, routed, 750L);
        if (routed != null && routed.id != device.id) {
          throw new IOException(
              "requested device ID=" + device.id
                  + " but Android routed ID=" + routed.id
                  + " (" + MicrophoneCatalog.describe(routed) + ")");
        }
        // If the preferred device was not accepted, a known route is the only confirmation left;
        // with neither, the attempt fails.
        if (!preferredAccepted && routed == null) {
          throw new IOException(
              "setPreferredDevice returned false and Android reported no active route");
        }
      }
      // The probe is one chunk of interleaved samples: framesPerChunk times streamChannels shorts.
      short[] probe = new short[framesPerChunk * streamChannels];
      // Reading a full chunk proves PCM actually flows before the record is returned; a short read
      // throws and the record is released.
      readFully(record, probe, probe.length, firstPcmTimeoutMs, label + " startup probe");
      // Evidence is gathered after the probe, so the record is already streaming when the
      // microphones are queried.
      ActiveChannelEvidence channelEvidence = activeChannelEvidence(record, streamChannels);
      String activeMicrophones = channelEvidence.summary;
      // The label decides whether the event is tagged preview or record. The physical field
      // prefers distinct_direct_mics, then same_direct_mic, else processed_or_unproven.
      String routeEvent = (label.toLowerCase(Locale.US).contains("preview") ? "preview" : "record")
          + " source=" + audioSourceName(audioSource)
          + " device=" + device.id
          + " source_channels=" + Arrays.toString(sourceChannels)
          + " index_mask=" + actuallyUsedChannelIndexMask
          + " preferred=" + preferredAccepted
          + " routed_id=" + (routed == null ? "unknown" : routed.id)
          + " api22_legacy=" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
          + " physical="
          + (channelEvidence.distinctDirectPhysicalSources
              ? "distinct_direct_mics"
              : (channelEvidence.duplicatedDirectPhysicalSource
                  ? "same_direct_mic"
                  : "processed_or_unproven"));
      boolean isPreview = label.toLowerCase(Locale.US).contains("preview");
      // The key combines mode, device ID and channel list, so repeat opens of the same capture
      // share one key.
      AppDiagnostics.logChanged(
          "capture-open-" + (isPreview ? "preview" : "record") + "-" + device.id + "-" + Arrays.toString(sourceChannels),
          "CAPTURE OPEN",
          routeEvent);
      return new Opened(
          record,
          sourceChannels,
          streamChannels,
          audioSource,
          preferredAccepted,
          routed,
          actuallyUsedChannelIndexMask,
          probe,
          activeMicrophones,
          channelEvidence);
    } catch (Throwable error) {
      // release accepts null and stops before freeing, so every failure leaves no AudioRecord
      // behind.
      release(record);
      if (error instanceof IOException) throw (IOException) error;
      // Errors that are not IOExceptions are wrapped with the label and kept as the cause.
      throw new IOException(label + " open failed", error);
    }
  }

  /**
   * Fills target from index 0 until wantedSamples samples arrive or timeoutMs elapses, and returns
   * wantedSamples on success. Zero-length reads sleep 5 ms between polls; a negative read code or
   * reaching the deadline throws. Example: 960 samples wanted within 700 ms, with only 480
   * arriving, throws with 480/960.
   */
  static int readFully(
      AudioRecord record,
      short[] target,
      int wantedSamples,
      long timeoutMs,
      String label) throws IOException {
    int total = 0;
    // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the deadline.
    long deadline = SystemClock.elapsedRealtime() + timeoutMs;
    while (total < wantedSamples && SystemClock.elapsedRealtime() < deadline) {
      int read;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        read = Api23AudioCapture.readNonBlocking(
            record,
            target,
            total,
            wantedSamples - total);
      } else {
        read = record.read(target, total, wantedSamples - total);
      }
      if (read > 0) total += read;
      else if (read < 0) {
        throw new IOException(label + " read failed: " + audioReadError(read));
      } else {
        SystemClock.sleep(5L);
      }
    }
    if (total < wantedSamples) {
      throw new IOException(
          label
              + " produced "
              + total
              + "/"
              + wantedSamples
              + " samples within "
              + timeoutMs
              + " ms");
    }
    return total;
  }

  /**
   * Reads with blocking calls until wantedSamples arrive or running turns false, and returns the
   * count read, which may be fewer when stopped. A negative read code throws, and so does a
   * stretch of more than 2000 ms of zero-length reads, since lastProgress resets only when samples
   * arrive.
   */
  static int readWhileRunning(
      AudioRecord record,
      short[] target,
      int wantedSamples,
      AtomicBoolean running) throws IOException {
    int total = 0;
    long lastProgress = SystemClock.elapsedRealtime();
    // running is checked only between reads, so a read already in progress finishes before a stop
    // request takes effect.
    while (running.get() && total < wantedSamples) {
      int read;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        read = Api23AudioCapture.readBlocking(
            record,
            target,
            total,
            wantedSamples - total);
      } else {
        read = record.read(target, total, wantedSamples - total);
      }
      if (read > 0) {
        total += read;
        lastProgress = SystemClock.elapsedRealtime();
      } else if (read < 0) {
        throw new IOException("AudioRecord.read failed: " + audioReadError(read));
      } else if (SystemClock.elapsedRealtime() - lastProgress > 2_000L) {
        throw new IOException("AudioRecord.read made no progress for more than 2000 ms");
      }
    }
    return total;
  }

  /**
   * Summary of the active microphones reported for a two-channel stream.
   */
  static String activeMicrophoneSummary(AudioRecord record) {
    // Always assumes a two-channel stream, whatever layout the record was opened with.
    return activeChannelEvidence(record, 2).summary;
  }

  /**
   * Reports per-channel physical microphone evidence for the stream; the
   * mapping is unavailable below API 28.
   */
  static ActiveChannelEvidence activeChannelEvidence(AudioRecord record, int streamChannels) {
    // A null record yields empty evidence with summary none rather than an error.
    if (record == null) {
      return new ActiveChannelEvidence(false, false, "none");
    }
    // Below API 28 both flags stay false, so openAttempt logs such routes as
    // processed_or_unproven.
    if (Build.VERSION.SDK_INT < 28) {
      return new ActiveChannelEvidence(
          false,
          false,
          "physical microphone/channel mapping unavailable below Android API 28; runtime PCM verification remains authoritative");
    }
    return Api28AudioCapture.activeChannelEvidence(record, streamChannels);
  }

  /**
   * Binds AudioRecord stream positions to the two selected microphone devices.
   */
  static SelectedPhysicalMapping selectedPhysicalMapping(
      AudioRecord record,
      int streamChannels,
      MicrophoneCatalog.Device deviceA,
      MicrophoneCatalog.Device deviceB) {
    // Positions of -1 mark an unknown mapping, which makes hasDistinctStreamPositions and
    // isMetadataProven false.
    if (record == null || deviceA == null || deviceB == null) {
      return new SelectedPhysicalMapping(
          -1,
          -1,
          false,
          false,
          false,
          "selected_physical_mapping=unavailable");
    }
    if (Build.VERSION.SDK_INT < 28) {
      return new SelectedPhysicalMapping(
          -1,
          -1,
          false,
          false,
          false,
          "selected_physical_mapping=unavailable_below_api_28");
    }
    return Api28AudioCapture.selectedPhysicalMapping(
        record,
        streamChannels,
        deviceA,
        deviceB);
  }

  /**
   * stop runs only while recording, and platform errors are logged rather than thrown, so this can
   * be called from cleanup paths.
   */
  static void stop(AudioRecord record) {
    if (record == null) return;
    try {
      if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        record.stop();
      }
    } catch (RuntimeException ex) {
      AppDiagnostics.logError("AUDIORECORD STOP", ex);
    }
  }

  /**
   * Stops first, then frees the record; each step logs its own failure, so a failed stop still
   * lets release run.
   */
  static void release(AudioRecord record) {
    if (record == null) return;
    stop(record);
    try {
      record.release();
    } catch (RuntimeException ex) {
      AppDiagnostics.logError("AUDIORECORD RELEASE", ex);
    }
  }

  /**
   * RMS level in dBFS over the first count samples, with full scale at 32768. Silence, a
   * non-positive count or anything below -120 gives -120. Example: a constant 16384 gives RMS 0.5
   * and about -6.02 dBFS.
   */
  static double dbfs(short[] samples, int count) {
    if (count <= 0) return -120.0;
    double sum = 0.0;
    for (int i = 0; i < count; i++) {
      double value = samples[i] / 32768.0;
      sum += value * value;
    }
    double rms = Math.sqrt(sum / count);
    return rms <= 1.0e-9 ? -120.0 : Math.max(-120.0, 20.0 * Math.log10(rms));
  }

  /**
   * Same measure for one stream position of interleaved data; no frames or a position outside the
   * stream gives -120.
   */
  static double channelDbfs(short[] interleaved, int frames, int streamChannels, int streamPosition) {
    if (frames <= 0 || streamPosition < 0 || streamPosition >= streamChannels) return -120.0;
    double sum = 0.0;
    for (int frame = 0; frame < frames; frame++) {
      // Frame f at position p sits at f*streamChannels+p; for stereo, frame 3 position 1 is index
      // 7.
      double value = interleaved[(frame * streamChannels) + streamPosition] / 32768.0;
      sum += value * value;
    }
    double rms = Math.sqrt(sum / frames);
    return rms <= 1.0e-9 ? -120.0 : Math.max(-120.0, 20.0 * Math.log10(rms));
  }

  /**
   * Names the sources used here for logs; any other value prints as SOURCE_ followed by its
   * number.
   */
  static String audioSourceName(int source) {
    if (source == MediaRecorder.AudioSource.UNPROCESSED) return "UNPROCESSED";
    if (source == MediaRecorder.AudioSource.VOICE_RECOGNITION) return "VOICE_RECOGNITION";
    if (source == MediaRecorder.AudioSource.VOICE_PERFORMANCE) return "VOICE_PERFORMANCE";
    if (source == MediaRecorder.AudioSource.MIC) return "MIC";
    if (source == MediaRecorder.AudioSource.CAMCORDER) return "CAMCORDER";
    return "SOURCE_" + source;
  }

  /**
   * Source order for open and openPreview: UNPROCESSED first when advertised on API 24+, then
   * VOICE_RECOGNITION, MIC and CAMCORDER. This differs from groupedStereoSourceCandidates, which
   * puts CAMCORDER before MIC and can add VOICE_PERFORMANCE.
   */
  private static int[] audioSourceCandidates(Context context) {
    Set<Integer> candidates = new LinkedHashSet<>();
    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    String propertyAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? manager == null
            ? null
            : manager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
        : null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        && "true".equalsIgnoreCase(propertyAvailable)) {
      // Prefer UNPROCESSED when the device advertises support for it.
      candidates.add(MediaRecorder.AudioSource.UNPROCESSED);
    }
    candidates.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);
    candidates.add(MediaRecorder.AudioSource.MIC);
    candidates.add(MediaRecorder.AudioSource.CAMCORDER);
    int[] result = new int[candidates.size()];
    int i = 0;
    for (Integer value : candidates) result[i++] = value;
    return result;
  }

  /**
   * Returns a sorted copy, so the caller's array is untouched and stream positions follow
   * ascending channel order. Example: {2,0} becomes {0,2}, giving channel 0 position 0 and channel
   * 2 position 1. Null, empty or more than eight channels throw.
   */
  private static int[] normalizeChannels(int[] requested) throws IOException {
    if (requested == null || requested.length == 0 || requested.length > 8) {
      throw new IOException("Between one and eight source channels are required");
    }
    int[] copy = requested.clone();
    Arrays.sort(copy);
    if (copy.length == 2 && copy[0] == copy[1]) {
      throw new IOException("Duplicate source channel index in one AudioRecord request");
    }
    return copy;
  }

  /**
   * True only for the sorted default layouts {0} and {0,1}, which a plain mono or stereo mask
   * reproduces; {1} or {0,2} return false.
   */
  private static boolean isPositionalFallback(int[] sourceChannels) {
    return (sourceChannels.length == 1 && sourceChannels[0] == 0)
        || (sourceChannels.length == 2
            && sourceChannels[0] == 0
            && sourceChannels[1] == 1);
  }

  /**
   * Builds a bit mask with one bit per source channel, so {0,2} gives binary 101, which is 5.
   * Indexes must lie in 0 to 30, so the shifted bit always stays within a positive int.
   */
  private static int channelIndexMask(int[] sourceChannels) throws IOException {
    int mask = 0;
    for (int sourceChannel : sourceChannels) {
      if (sourceChannel < 0 || sourceChannel >= Integer.SIZE - 1) {
        throw new IOException("Unsupported source channel index " + sourceChannel);
      }
      mask |= (1 << sourceChannel);
    }
    return mask;
  }

  /**
   * Turns a negative AudioRecord read code into a readable name for error messages; unlisted codes
   * print as code= followed by the number.
   */
  private static String audioReadError(int code) {
    switch (code) {
      case AudioRecord.ERROR_INVALID_OPERATION:
        return "ERROR_INVALID_OPERATION(" + code + ")";
      case AudioRecord.ERROR_BAD_VALUE:
        return "ERROR_BAD_VALUE(" + code + ")";
      case AudioRecord.ERROR:
        return "ERROR(" + code + ")";
      case AudioRecord.ERROR_DEAD_OBJECT:
        return "ERROR_DEAD_OBJECT(" + code + ")";
      default:
        return "code=" + code;
    }
  }

  /**
   * Class name plus message, for suppressed-error text; null yields unknown.
   */
  private static String describe(Throwable error) {
    if (error == null) return "unknown";
    String message = error.getMessage();
    return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
  }

  /**
   * Result of a successful openAttempt. The caller receives a record that is already recording and
   * must pass it to release when done.
   */
  static final class Opened {
    final AudioRecord record;
    /**
     * Source channels in stream order; below API 23 these are the widened {0} or {0,1}, not the
     * request.
     */
    final int[] sourceChannels;
    final int streamChannels;
    final int audioSource;
    final boolean preferredAccepted;
    final MicrophoneCatalog.Device routed;
    final boolean channelIndexMaskUsed;
    /**
     * Samples already read by the startup probe, interleaved streamChannels per frame.
     */
    final short[] probe;
    final String activeMicrophones;
    final ActiveChannelEvidence channelEvidence;

    Opened(
        AudioRecord record,
        int[] sourceChannels,
        int streamChannels,
        int audioSource,
        boolean preferredAccepted,
        MicrophoneCatalog.Device routed,
        boolean channelIndexMaskUsed,
        short[] probe,
        String activeMicrophones,
        ActiveChannelEvidence channelEvidence) {
      this.record = record;
      this.sourceChannels = sourceChannels;
      this.streamChannels = streamChannels;
      this.audioSource = audioSource;
      this.preferredAccepted = preferredAccepted;
      this.routed = routed;
      this.channelIndexMaskUsed = channelIndexMaskUsed;
      this.probe = probe;
      this.activeMicrophones = activeMicrophones;
      this.channelEvidence = channelEvidence;
    }

    /**
     * Maps a device source channel to its interleaved position in this stream, or -1 when that
     * channel was not opened. Example: with sourceChannels {0,2}, channel 2 maps to position 1.
     */
    int streamPositionForSourceChannel(int sourceChannel) {
      for (int i = 0; i < sourceChannels.length; i++) {
        if (sourceChannels[i] == sourceChannel) return i;
      }
      return -1;
    }
  }

  /**
   * Per-stream microphone evidence: whether channels come from distinct direct microphones or
   * repeat one direct microphone, plus a text summary for logs.
   */
  static final class ActiveChannelEvidence {
    final boolean distinctDirectPhysicalSources;
    final boolean duplicatedDirectPhysicalSource;
    final String summary;

    ActiveChannelEvidence(
        boolean distinctDirectPhysicalSources,
        boolean duplicatedDirectPhysicalSource,
        String summary) {
      this.distinctDirectPhysicalSources = distinctDirectPhysicalSources;
      this.duplicatedDirectPhysicalSource = duplicatedDirectPhysicalSource;
      this.summary = summary;
    }
  }

  /**
   * Where the two selected microphones appear in the stream; a position of -1 means unknown.
   */
  static final class SelectedPhysicalMapping {
    final int streamPositionA;
    final int streamPositionB;
    final boolean bothSelectedMicrophonesActive;
    final boolean distinctDirectMapping;
    final boolean distinctProcessedMapping;
    final String summary;

    SelectedPhysicalMapping(
        int streamPositionA,
        int streamPositionB,
        boolean bothSelectedMicrophonesActive,
        boolean distinctDirectMapping,
        boolean distinctProcessedMapping,
        String summary) {
      this.streamPositionA = streamPositionA;
      this.streamPositionB = streamPositionB;
      this.bothSelectedMicrophonesActive = bothSelectedMicrophonesActive;
      this.distinctDirectMapping = distinctDirectMapping;
      this.distinctProcessedMapping = distinctProcessedMapping;
      this.summary = summary;
    }

    boolean hasDistinctStreamPositions() {
      return streamPositionA >= 0
          && streamPositionB >= 0
          && streamPositionA != streamPositionB;
    }

    /**
     * Proven only when both positions are known and differ, and the metadata reports a distinct
     * direct or processed mapping.
     */
    boolean isMetadataProven() {
      return hasDistinctStreamPositions()
          && (distinctDirectMapping || distinctProcessedMapping);
    }
  }

}
