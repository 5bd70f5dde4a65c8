/*
 * Converts a 16-bit PCM WAV or RF64 file, from a local file or a content URI, into an AAC-LC M4A
 * written to a document URI, reporting percentage progress along the way. Both kinds of source are
 * wrapped as a SeekableInput, parsed once by inspectWav into a WavInfo, and then fed in
 * whole-frame blocks to a MediaCodec encoder whose output goes to a MediaMuxer. On API 26 and
 * later the muxer writes straight into the destination descriptor. If that descriptor cannot be
 * used, or on older APIs, the muxer writes a cache file that is checked and then copied across.
 * Either way the destination is reopened and its top-level box layout is checked before a Result
 * is built, and a failure after parsing deletes the destination. A static flag lets callers allow
 * only one export at a time.
 */
package com.mellalia.android;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Export a complete PCM16 WAV to AAC-LC/M4A.
 *
 * <p>API 26+ streams each AAC encoder output directly into a MediaMuxer backed by the descriptor opened
 * with "rwt"; no intermediate encoded M4A is created by the app. Older APIs, or providers that reject that
 * descriptor, use one private temporary M4A followed by a single sequential stream copy. In every case the
 * result is returned only after the destination's ISO-BMFF box layout has been validated.
 */
final class M4aSaveAsExporter {
    /**
     * Shared by the encoder format and by the summary text, so the reported rate always matches
     * the configured one.
     */
    static final int BITRATE_KBPS = 128;
    /**
     * 128 kbps in bits per second, as MediaFormat.KEY_BIT_RATE expects: 128 * 1000 = 128000.
     */
    static final int BITRATE_BPS = BITRATE_KBPS * 1000;

    private static final String AAC_MIME = "audio/mp4a-latm";
    /**
     * Wait, in microseconds, for each dequeue of an encoder input or output buffer. 10,000 us is
     * 10 ms, so the encode loop never blocks long on either side.
     */
    private static final long CODEC_TIMEOUT_US = 10_000L;
    /**
     * Size of the reusable PCM read buffer, also given as the encoder's maximum input size. Each
     * queued block is at most this many bytes.
     */
    private static final int PCM_BYTES_PER_BLOCK = 64 * 1024;
    /**
     * Largest unsigned 32-bit value. An RF64 data chunk carries this in its 32-bit size field when
     * the real size lives in the ds64 chunk.
     */
    private static final long UINT32_MAX = 0xffff_ffffL;
    /**
     * Process-wide busy flag. The export methods never read it, so callers must pair
     * beginExclusiveExport with endExclusiveExport themselves.
     */
    private static final AtomicBoolean EXPORT_RUNNING = new AtomicBoolean(false);

    /**
     * Called on the encoding thread with a percent that changes at most once per queued block,
     * plus the byte counts it was derived from.
     */
    interface ProgressListener {
        void onProgress(int percent, long pcmBytesRead, long totalPcmBytes);
    }

    /**
     * Format facts read from the WAV header by inspectWav. Every instance has passed its checks,
     * so blockAlign is channels * 2 and dataBytes is a positive multiple of it.
     */
    static final class WavInfo {
        final boolean rf64;
        final int sampleRate;
        final int channels;
        final int blockAlign;
        /**
         * Absolute byte position of the first PCM byte, which is the start of the data chunk
         * payload. The encoder seeks here before reading.
         */
        final long dataOffset;
        final long dataBytes;
        /**
         * dataBytes / blockAlign. For example, 192000 bytes of stereo PCM16 give 192000 / 4 =
         * 48000 frames, one second at 48 kHz.
         */
        final long sampleFrames;

        WavInfo(boolean rf64, int sampleRate, int channels, int blockAlign,
                long dataOffset, long dataBytes, long sampleFrames) {
            this.rf64 = rf64;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.blockAlign = blockAlign;
            this.dataOffset = dataOffset;
            this.dataBytes = dataBytes;
            this.sampleFrames = sampleFrames;
        }
    }

    static final class Result {
        final int sampleRate;
        final int channels;
        final long pcmFrames;
        /**
         * Byte length of the destination, measured when it was reopened for validation.
         */
        final long m4aBytes;
        final Uri destination;
        /**
         * The route that produced the output: "direct_seekable_document" or
         * "temporary_then_commit".
         */
        final String outputMode;

        Result(int sampleRate, int channels, long pcmFrames, long m4aBytes,
               Uri destination, String outputMode) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.pcmFrames = pcmFrames;
            this.m4aBytes = m4aBytes;
            this.destination = destination;
            this.outputMode = outputMode;
        }

        /**
         * Duration is frames over rate, so 96000 frames at 48000 Hz prints 2.000 s. Any channel
         * count other than 1 is printed as stereo, and the destination URI goes on a second line.
         */
        String summary() {
            return String.format(Locale.US,
                    "M4A saved: %.3f s, %d Hz %s, AAC-LC %d kbps, %d bytes, mode=%s\n%s",
                    (double) pcmFrames / sampleRate, sampleRate,
                    channels == 1 ? "mono" : "stereo", BITRATE_KBPS, m4aBytes, outputMode,
                    destination);
        }
    }

    /**
     * Reads the flag without claiming it, so the answer may already be stale when the caller acts
     * on it.
     */
    static boolean isExportRunning() {
        return EXPORT_RUNNING.get();
    }

    /** Atomically claim the export slot; returns false if another export already holds it. */
    static boolean beginExclusiveExport() {
        return EXPORT_RUNNING.compareAndSet(false, true);
    }

    /**
     * Releases the slot unconditionally; it does not check that this caller was the one that
     * claimed it.
     */
    static void endExclusiveExport() {
        EXPORT_RUNNING.set(false);
    }

    /** Export from a local WAV file, read with a seekable RandomAccessFile. */
    static Result export(Context context, File wavFile, Uri destination,
                         ProgressListener progressListener) throws IOException {
        if (context == null) throw new IllegalArgumentException("context is null");
        // The file must exist as a regular file. It is opened read-only and closed by
        // try-with-resources once exportOpened returns or throws.
        if (wavFile == null || !wavFile.isFile()) throw new IOException("Latest WAV file is missing: " + wavFile);
        try (SeekableInput wav = openFile(wavFile)) {
            return exportOpened(context, wav, "file=" + wavFile, destination, progressListener);
        }
    }

    /** SAF source path. Its concrete provider must supply a random-access descriptor. */
    static Result export(Context context, Uri wavSource, Uri destination,
                         ProgressListener progressListener) throws IOException {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (wavSource == null) throw new IllegalArgumentException("wavSource URI is null");
        // The URI is opened read-only through the content resolver and must support positioning,
        // because inspectWav and the encoder both seek.
        try (SeekableInput wav = openUri(context.getContentResolver(), wavSource)) {
            return exportOpened(context, wav, "uri=" + wavSource, destination, progressListener);
        }
    }

    /**
     * Runs the whole export on an already open source and decides what happens to the destination.
     * completed is set only just before a Result is returned, so any exception inside the try,
     * checked or not, reaches the finally block with it false, and the destination is deleted.
     * IOExceptions are rewrapped with the source description, and the cause keeps the specific
     * message.
     */
    private static Result exportOpened(Context context, SeekableInput wav, String sourceDescription,
                                       Uri destination, ProgressListener progressListener)
            throws IOException {
        if (destination == null) throw new IllegalArgumentException("destination URI is null");
        // Parsing happens before the try block. An invalid WAV therefore throws without the
        // destination being opened or deleted, and its IOException is not rewrapped.
        WavInfo info = inspectWav(wav);
        ContentResolver resolver = context.getContentResolver();
        boolean completed = false;
        try {
            // The MediaMuxer FileDescriptor constructor needs API 26, hence the version split.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    long bytes = encodeDirectToDocument(resolver, wav, info, destination, progressListener);
                    completed = true;
                    return new Result(info.sampleRate, info.channels, info.sampleFrames, bytes,
                            destination, "direct_seekable_document");
                } catch (DirectOutputUnavailableException fallbackExpected) {
                    AppDiagnostics.log("SAVE AS M4A",
                            "Direct document muxing unavailable; using validated temporary M4A then one final copy. "
                                    + fallbackExpected.getMessage());
                }
            } else {
                AppDiagnostics.log("SAVE AS M4A",
                        "API " + Build.VERSION.SDK_INT + " uses temporary MediaMuxer path; "
                                + "FileDescriptor output requires API 26");
            }
            // The temporary file gets a unique generated name in the app cache directory. The
            // inner finally removes it on success and on failure.
            File temporary = File.createTempFile("mellalia_saveas_", ".m4a", context.getCacheDir());
            try {
                encodeToTempM4a(wav, info, temporary, progressListener);
                // The local file is checked before anything is copied, so a malformed encode never
                // reaches the destination.
                validateM4a(temporary);
                copyToDocument(resolver, temporary, destination);
                // Validation reads the destination back through the provider, so the returned
                // length is what the document actually holds.
                long bytes = validateM4a(resolver, destination);
                completed = true;
                return new Result(info.sampleRate, info.channels, info.sampleFrames, bytes,
                        destination, "temporary_then_commit");
            } finally {
                // A false result from delete is logged only when the file still exists, so a file
                // that is already gone is not reported.
                if (!temporary.delete() && temporary.exists()) {
                    AppDiagnostics.log("SAVE AS M4A", "Could not delete temporary file " + temporary);
                }
            }
        } catch (IOException error) {
            throw new IOException("M4A export failed from " + sourceDescription, error);
        } finally {
            // Runs for exceptions of every kind, not only IOException.
            if (!completed) deletePartialDestination(resolver, destination);
        }
    }

    /**
     * Signals that the destination cannot take direct muxing. exportOpened treats it as a cue to
     * fall back rather than as a failure.
     */
    private static final class DirectOutputUnavailableException extends IOException {
        DirectOutputUnavailableException(String message) { super(message); }
        DirectOutputUnavailableException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * Opens the destination in "rwt" mode, because the muxer needs read, write and seek access and
     * any earlier contents must be truncated. Only failures to open the descriptor or to build the
     * muxer become DirectOutputUnavailableException; encoding errors propagate as ordinary
     * IOExceptions. Returns the validated length of the written document.
     */
    private static long encodeDirectToDocument(ContentResolver resolver, SeekableInput wav,
                                               WavInfo info, Uri destination,
                                               ProgressListener progressListener) throws IOException {
        ParcelFileDescriptor descriptor;
        try {
            descriptor = resolver.openFileDescriptor(destination, "rwt");
        } catch (Throwable error) {
            throw new DirectOutputUnavailableException(
                    "provider did not open a truncate/read-write descriptor", error);
        }
        if (descriptor == null) {
            throw new DirectOutputUnavailableException("provider returned no truncate/read-write descriptor");
        }
        // The descriptor is closed only after encodeWithMuxer has stopped and released the muxer,
        // so the file is finished before validation reopens it.
        try (ParcelFileDescriptor output = descriptor) {
            final MediaMuxer muxer;
            try {
                // If the muxer cannot be created, nothing has been encoded yet, so falling back to
                // the temporary route is still possible.
                muxer = Api26MediaMuxer.create(output.getFileDescriptor());
            } catch (Throwable error) {
                throw new DirectOutputUnavailableException(
                        "MediaMuxer rejected the document file descriptor", error);
            }
            // encodeWithMuxer takes over the muxer and releases it in every case.
            encodeWithMuxer(wav, info, muxer, progressListener);
        }
        return validateM4a(resolver, destination);
    }

    /**
     * Overload for callers that hold only a File; the input is closed before returning.
     */
    static WavInfo inspectWav(File wavFile) throws IOException {
        try (SeekableInput input = openFile(wavFile)) {
            return inspectWav(input);
        }
    }

    /**
     * Walks RIFF chunks from offset 12, reading each 8-byte header (an ASCII id and a
     * little-endian 32-bit size) and recording fmt, data and, for RF64, ds64 values. The walk
     * stops as soon as fmt and data have both been seen. It then enforces the only accepted shape:
     * PCM, mono or stereo, 44100 or 48000 Hz, 16-bit, with the data extent inside the file. The
     * input position is left wherever the walk ended, so callers seek before reading.
     */
    private static WavInfo inspectWav(SeekableInput input) throws IOException {
        input.position(0);
        long fileLength = input.size();
        // 44 bytes is the smallest canonical PCM WAV: a 12-byte RIFF header, a 24-byte fmt chunk
        // and an 8-byte data header.
        if (fileLength < 44) {
            throw new IOException("WAV is too short: " + fileLength);
        }
        String topId = readFourCc(input);
        long topSize = readLe32(input);
        String formType = readFourCc(input);
        boolean rf64 = "RF64".equals(topId);
        if (!("RIFF".equals(topId) || rf64) || !"WAVE".equals(formType)) {
            throw new IOException("Not a RIFF/RF64 WAVE file: " + topId + '/' + formType);
        }

        // -1 marks a field not yet seen. The checks after the loop reject any required field that
        // is still -1.
        long rf64RiffSize = -1;
        long rf64DataSize = -1;
        long rf64SampleCount = -1;
        int audioFormat = -1;
        int channels = -1;
        int sampleRate = -1;
        int bitsPerSample = -1;
        int blockAlign = -1;
        long dataOffset = -1;
        long dataSize = -1;

        // A full 8-byte chunk header is needed before reading; fewer trailing bytes end the walk.
        while (input.position() + 8 <= fileLength) {
            String chunkId = readFourCc(input);
            long chunkSize = readLe32(input);
            long payloadStart = input.position();
            if ("ds64".equals(chunkId)) {
                // ds64 holds three 64-bit sizes and a 32-bit table count, 28 bytes in all,
                // followed by 12-byte table entries.
                if (chunkSize < 28) throw new IOException("RF64 ds64 chunk is too short");
                rf64RiffSize = readLe64(input);
                rf64DataSize = readLe64(input);
                rf64SampleCount = readLe64(input);
                long tableEntries = readLe32(input);
                // Example: 2 table entries need 28 + 2 * 12 = 52 bytes, so a chunk size of 28 is
                // rejected. Only the size is checked; the table itself is skipped when the walk
                // moves to the next chunk.
                long tableBytes = CheckedMath.add(28, CheckedMath.multiply(tableEntries, 12));
                if (tableBytes > chunkSize) throw new IOException("RF64 ds64 table exceeds chunk size");
            } else if ("fmt ".equals(chunkId)) {
                if (chunkSize < 16) throw new IOException("WAV fmt chunk is too short");
                audioFormat = readLe16(input);
                channels = readLe16(input);
                sampleRate = checkedInt(readLe32(input), "sample rate");
                // Skips the byte-rate field, which is not checked.
                readLe32(input);
                blockAlign = readLe16(input);
                bitsPerSample = readLe16(input);
            } else if ("data".equals(chunkId)) {
                dataOffset = payloadStart;
                // In RF64 the marker size means the real size comes from ds64, so ds64 must
                // already have been read.
                if (rf64 && chunkSize == UINT32_MAX) {
                    if (rf64DataSize < 0) throw new IOException("RF64 data chunk precedes required ds64 size");
                    dataSize = rf64DataSize;
                } else {
                    dataSize = chunkSize;
                }
            }
            // Leaving here skips the bounds check below, but the data extent is checked separately
            // after the loop. Any chunks after this point are ignored.
            if (audioFormat >= 0 && dataOffset >= 0) break;
            // Size used to step past this chunk. An RF64 data chunk with the marker size is
            // stepped over by its 64-bit ds64 size instead.
            long usedSize = chunkSize;
            if (rf64 && "data".equals(chunkId) && chunkSize == UINT32_MAX && rf64DataSize >= 0) {
                usedSize = rf64DataSize;
            }
            long payloadEnd;
            try {
                payloadEnd = CheckedMath.add(payloadStart, usedSize);
            } catch (ArithmeticException error) {
                throw new IOException("WAV chunk position overflow: " + chunkId, error);
            }
            // Example: a payload starting at 36 with size 4000 in a 3000-byte file would end at
            // 4036, so it is rejected rather than clamped.
            if (payloadEnd < payloadStart || payloadEnd > fileLength) {
                throw new IOException("Invalid WAV chunk " + chunkId + " size=" + usedSize + " file=" + fileLength);
            }
            // Chunks are padded to an even length: a 25-byte payload starting at 36 ends at 61,
            // and the next header is read at 62. The clamp covers an odd final chunk whose pad
            // byte is absent, and reaching the end stops the walk.
            long nextChunk = payloadEnd + (usedSize & 1L);
            if (nextChunk > fileLength) nextChunk = fileLength;
            input.position(nextChunk);
        }

        // Format tag 1 is integer PCM. A missing fmt chunk, still -1, also fails here.
        if (audioFormat != 1) throw new IOException("Only PCM WAV is supported; format=" + audioFormat);
        if (channels != 1 && channels != 2) {
            throw new IOException("Only mono/stereo WAV is supported; channels=" + channels);
        }
        if (sampleRate != 44100 && sampleRate != 48000) {
            throw new IOException("Only 44100/48000 Hz WAV is supported; rate=" + sampleRate);
        }
        if (bitsPerSample != 16) throw new IOException("Only PCM16 WAV is supported; bits=" + bitsPerSample);
        // PCM16 uses 2 bytes per sample per channel, so mono needs 2 and stereo needs 4.
        int expectedBlockAlign = channels * 2;
        if (blockAlign != expectedBlockAlign) {
            throw new IOException("Unexpected WAV block alignment: " + blockAlign
                    + " expected=" + expectedBlockAlign);
        }
        // The data chunk may come before or after fmt, but it must exist and must not be empty.
        if (dataOffset < 0 || dataSize <= 0) throw new IOException("WAV data chunk is empty");
        // Example: 10 bytes of stereo data hold 2.5 frames and are rejected. This guarantees that
        // the encoder's whole-frame blocks consume the data exactly.
        if (dataSize % blockAlign != 0) {
            throw new IOException("WAV data is not an integral number of PCM16 frames");
        }
        long dataEnd;
        try {
            dataEnd = CheckedMath.add(dataOffset, dataSize);
        } catch (ArithmeticException error) {
            throw new IOException("WAV data extent overflow", error);
        }
        if (dataEnd > fileLength) {
            throw new IOException("WAV data size exceeds file length: end=" + dataEnd + " file=" + fileLength);
        }
        long sampleFrames = dataSize / blockAlign;
        // RF64 requires the ds64 sizes whether or not the data chunk used the marker. A ds64
        // sample count, if it is non-negative, must equal the frame count derived from the data
        // size.
        if (rf64) {
            if (rf64RiffSize < 0 || rf64DataSize < 0) {
                throw new IOException("RF64 file is missing ds64 sizes");
            }
            if (rf64SampleCount >= 0 && rf64SampleCount != sampleFrames) {
                throw new IOException("RF64 sample-count mismatch: ds64=" + rf64SampleCount
                        + " derived=" + sampleFrames);
            }
            // The +8 accounts for the top-level id and size fields, which the RIFF size excludes.
            // Trailing bytes past the declared extent are allowed, but a declared extent longer
            // than the file is not.
            if (rf64RiffSize + 8 > fileLength) {
                throw new IOException("RF64 riff size exceeds file length");
            }
        } else if (topSize + 8 > fileLength) {
            throw new IOException("WAV RIFF size exceeds file length: riff=" + topSize + " file=" + fileLength);
        }
        return new WavInfo(rf64, sampleRate, channels, blockAlign, dataOffset, dataSize, sampleFrames);
    }

    /**
     * Muxes into the private temporary file by path; encodeWithMuxer releases this muxer.
     */
    private static void encodeToTempM4a(SeekableInput wav, WavInfo info, File temporary,
                                        ProgressListener progressListener) throws IOException {
        MediaMuxer muxer = new MediaMuxer(temporary.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        encodeWithMuxer(wav, info, muxer, progressListener);
    }

    /**
     * Drives the encoder synchronously. Each pass offers at most one PCM block to an input slot
     * and then polls once for output, until the encoder emits its end-of-stream buffer. The first
     * output-format change adds the muxer track and starts the muxer, which must happen before any
     * sample is written. Afterwards it checks that every frame was submitted, and the finally
     * block stops and releases the codec and then the muxer, whatever happened.
     */
    private static void encodeWithMuxer(SeekableInput wav, WavInfo info, MediaMuxer muxer,
                                        ProgressListener progressListener) throws IOException {
        MediaCodec codec = null;
        boolean codecStarted = false;
        boolean muxerStarted = false;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, info.sampleRate, info.channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE_BPS);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_BYTES_PER_BLOCK);
            // Declares the input as 16-bit PCM, matching the bytes copied unchanged from the WAV.
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);

            codec = MediaCodec.createEncoderByType(AAC_MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            codecStarted = true;

            MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
            byte[] pcm = new byte[PCM_BYTES_PER_BLOCK];
            // Seeks to the first PCM byte, because inspectWav leaves the input elsewhere.
            wav.position(info.dataOffset);
            long remaining = info.dataBytes;
            long processed = 0;
            long submittedFrames = 0;
            int muxerTrack = -1;
            boolean inputFinished = false;
            boolean outputFinished = false;
            int lastPercent = -1;

            while (!outputFinished) {
                if (!inputFinished) {
                    // A negative index means no slot freed up within the timeout. The loop goes on
                    // to drain output and retries on the next pass.
                    int inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer == null) throw new IOException("AAC encoder returned a null input buffer");
                        inputBuffer.clear();
                        if (remaining > 0) {
                            int capacity = inputBuffer.remaining();
                            // Example: with 1,000,000 bytes left, a 65,536-byte array and an
                            // 8,190-byte slot in stereo, the chunk is trimmed to 8,188 bytes.
                            // remaining always stays a multiple of blockAlign, so only the slot
                            // capacity can force the trim.
                            int maxChunk = (int) Math.min(
                                    Math.min(pcm.length, remaining), capacity);
                            // Only whole PCM frames are submitted to the encoder.
                            int chunk = maxChunk - (maxChunk % info.blockAlign);
                            if (chunk <= 0) {
                                throw new IOException("AAC encoder input buffer is smaller than one PCM frame: capacity="
                                        + capacity);
                            }
                            wav.readFully(pcm, 0, chunk);
                            inputBuffer.put(pcm, 0, chunk);
                            // Timestamps come from frames queued so far, so each block starts at
                            // its exact sample time. After 24,000 frames at 48 kHz, the next block
                            // is stamped 500,000 us.
                            long presentationUs = framesToUs(submittedFrames, info.sampleRate);
                            codec.queueInputBuffer(inputIndex, 0, chunk, presentationUs, 0);
                            submittedFrames = CheckedMath.add(submittedFrames, chunk / info.blockAlign);
                            remaining -= chunk;
                            processed += chunk;
                            // Example: 65,536 bytes processed out of 1,000,000 give 6 percent. The
                            // listener fires only when that integer changes.
                            int percent = (int) Math.min(100L, (processed * 100L) / info.dataBytes);
                            if (progressListener != null && percent != lastPercent) {
                                progressListener.onProgress(percent, processed, info.dataBytes);
                                lastPercent = percent;
                            }
                        } else {
                            // Once all PCM is queued, an empty buffer carries the end-of-stream
                            // flag, stamped at the total duration. No more input slots are
                            // requested after this.
                            codec.queueInputBuffer(inputIndex, 0, 0,
                                    framesToUs(submittedFrames, info.sampleRate),
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputFinished = true;
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(outputInfo, CODEC_TIMEOUT_US);
                // The encoder reports its real output format, including codec-specific data,
                // before any encoded sample, and the track is created from it. A second change
                // cannot be honoured because a started muxer accepts no new tracks.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) throw new IOException("AAC encoder output format changed more than once");
                    muxerTrack = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Nothing to do: output buffers are fetched per index.
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    if (outputBuffer == null) throw new IOException("AAC encoder returned a null output buffer");
                    // Codec-config data already travels in the format given to addTrack. Zeroing
                    // the size keeps it out of the sample stream, while the buffer is still
                    // released and its flags are still honoured.
                    if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        outputInfo.size = 0;
                    }
                    if (outputInfo.size > 0) {
                        if (!muxerStarted || muxerTrack < 0) {
                            throw new IOException("AAC sample arrived before MediaMuxer track setup");
                        }
                        // Narrows the buffer to the valid range so the muxer writes exactly size
                        // bytes from offset.
                        outputBuffer.position(outputInfo.offset);
                        outputBuffer.limit(outputInfo.offset + outputInfo.size);
                        muxer.writeSampleData(muxerTrack, outputBuffer, outputInfo);
                    }
                    // The flag is read before the buffer goes back to the codec, and the loop ends
                    // only after the end-of-stream buffer has been released.
                    boolean end = (outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outputIndex, false);
                    if (end) outputFinished = true;
                }
            }
            // submittedFrames counts frames queued to the encoder and is compared with the frame
            // count from the header.
            if (submittedFrames != info.sampleFrames) {
                throw new IOException("AAC input frame-count mismatch: submitted=" + submittedFrames
                        + " expected=" + info.sampleFrames);
            }
            if (progressListener != null && lastPercent != 100) {
                progressListener.onProgress(100, info.dataBytes, info.dataBytes);
            }
        } catch (ArithmeticException overflow) {
            throw new IOException("64-bit audio duration counter overflow", overflow);
        } catch (RuntimeException codecFailure) {
            throw new IOException("Android AAC-LC/M4A encoder failed", codecFailure);
        } finally {
            // Each cleanup step catches and logs its own throwable, so one failure cannot skip the
            // next step or replace the original exception.
            if (codec != null) {
                if (codecStarted) {
                    try { codec.stop(); } catch (Throwable error) {
                        AppDiagnostics.logError("SAVE AS M4A CODEC STOP", error);
                    }
                }
                try { codec.release(); } catch (Throwable error) {
                    AppDiagnostics.logError("SAVE AS M4A CODEC RELEASE", error);
                }
            }
            // Stopping a started muxer finishes the output file; a muxer that never started is
            // only released.
            if (muxerStarted) {
                try { muxer.stop(); } catch (Throwable error) {
                    AppDiagnostics.logError("SAVE AS M4A MUXER STOP", error);
                }
            }
            try { muxer.release(); } catch (Throwable error) {
                AppDiagnostics.logError("SAVE AS M4A MUXER RELEASE", error);
            }
        }
    }

    /**
     * Converts frames to microseconds without computing frames * 1,000,000 directly. Whole seconds
     * are scaled with a checked multiply, and only the remainder, which is below sampleRate, is
     * scaled in plain arithmetic. Example: 72,000 frames at 48,000 Hz give 1 s plus 24,000 *
     * 1,000,000 / 48,000 = 500,000 us, so 1,500,000 us in total.
     */
    private static long framesToUs(long frames, int sampleRate) {
        long seconds = frames / sampleRate;
        long remainder = frames % sampleRate;
        return CheckedMath.add(CheckedMath.multiply(seconds, 1_000_000L),
                remainder * 1_000_000L / sampleRate);
    }

    /**
     * Copies the temporary M4A to the document in one sequential pass through 64 KiB buffers. The
     * destination is opened in "w" mode so that earlier content is replaced. A provider that
     * returns no stream, or a refused permission, becomes an IOException.
     */
    private static void copyToDocument(ContentResolver resolver, File source, Uri destination)
            throws IOException {
        try (BufferedInputStream raw = new BufferedInputStream(new FileInputStream(source), 64 * 1024);
             OutputStream rawOutput = resolver.openOutputStream(destination, "w")) {
            if (rawOutput == null) throw new IOException("Document provider returned no output stream");
            try (BufferedOutputStream output = new BufferedOutputStream(rawOutput, 64 * 1024)) {
                byte[] buffer = new byte[64 * 1024];
                int copied;
                // read returns -1 only at end of file; a zero-length read is skipped and the loop
                // continues.
                while ((copied = raw.read(buffer)) >= 0) {
                    if (copied > 0) output.write(buffer, 0, copied);
                }
                // The explicit flush pushes the last buffered bytes to the provider stream while
                // the method can still report a write error.
                output.flush();
            }
        } catch (SecurityException error) {
            throw new IOException("Write permission was denied for " + destination, error);
        }
    }

    /**
     * Checks the local temporary M4A. Its size is not needed, because the destination is measured
     * after the copy.
     */
    private static void validateM4a(File file) throws IOException {
        if (!file.isFile()) throw new IOException("M4A output file is missing: " + file);
        try (SeekableInput input = openFile(file)) {
            validateM4a(input);
        }
    }

    /**
     * The size is read before the walk. It equals the validated length, because the walk requires
     * every box to fit within it.
     */
    private static long validateM4a(ContentResolver resolver, Uri uri) throws IOException {
        try (SeekableInput input = openUri(resolver, uri)) {
            long length = input.size();
            validateM4a(input);
            return length;
        }
    }

    /**
     * Walks top-level ISO-BMFF boxes, each starting with a big-endian 32-bit size and a
     * four-character type. A size of 1 means a 64-bit size follows, and a size of 0 means the box
     * runs to the end of the file. Every box must lie inside the file, and ftyp, moov and mdat
     * must each appear at least once; their order and contents are not checked.
     */
    private static void validateM4a(SeekableInput input) throws IOException {
        long length = input.size();
        if (length < 256) {
            throw new IOException("M4A encoder produced an empty or implausibly small file: " + length);
        }
        boolean ftyp = false;
        boolean moov = false;
        boolean mdat = false;
        long offset = 0;
        // Trailing bytes shorter than a box header are ignored.
        while (offset + 8 <= length) {
            input.position(offset);
            long size32 = readBe32(input);
            String type = readFourCc(input);
            long boxSize = size32;
            long headerSize = 8;
            if (size32 == 1) {
                boxSize = readBe64(input);
                headerSize = 16;
            } else if (size32 == 0) {
                boxSize = length - offset;
            }
            // Example: a box of size 24 at offset 0 passes in a 1,000-byte file, and the next
            // header is read at 24. A declared size of 4 is rejected because it is smaller than
            // its own header, so the offset always advances. The offset + boxSize < offset test
            // catches sums that overflowed.
            if (boxSize < headerSize || offset + boxSize < offset || offset + boxSize > length) {
                throw new IOException("Invalid M4A box " + type + " size=" + boxSize);
            }
            if ("ftyp".equals(type)) ftyp = true;
            else if ("moov".equals(type)) moov = true;
            else if ("mdat".equals(type)) mdat = true;
            offset += boxSize;
        }
        if (!ftyp || !moov || !mdat) {
            throw new IOException("Encoded output is not a complete M4A: ftyp=" + ftyp
                    + " moov=" + moov + " mdat=" + mdat);
        }
    }

    /**
     * Best effort: any failure, including a provider that cannot delete, is logged and swallowed,
     * so the caller sees the export's original exception.
     */
    private static void deletePartialDestination(ContentResolver resolver, Uri destination) {
        try {
            int deleted = resolver.delete(destination, null, null);
            AppDiagnostics.log("SAVE AS M4A",
                    "Removed incomplete destination after export failure deleted=" + deleted);
        } catch (Throwable cleanupError) {
            AppDiagnostics.log("SAVE AS M4A",
                    "Could not remove incomplete destination " + destination + ": " + cleanupError);
        }
    }

    /**
     * Minimal random-access reader shared by WAV parsing, PCM reading and M4A validation. position
     * is an absolute byte offset, and reads advance it.
     */
    private interface SeekableInput extends Closeable {
        long size() throws IOException;
        long position() throws IOException;
        void position(long value) throws IOException;
        void readFully(byte[] target, int offset, int length) throws IOException;
        int readUnsignedByte() throws IOException;
    }

    /**
     * Adapts a FileChannel to SeekableInput. owner is the file or stream that produced the
     * channel, and closing it releases both.
     */
    private static final class ChannelInput implements SeekableInput {
        private final FileChannel channel;
        private final Closeable owner;
        /**
         * One-byte scratch buffer reused by readUnsignedByte, so an instance must not be read from
         * two threads at once.
         */
        private final ByteBuffer one = ByteBuffer.allocate(1);

        ChannelInput(FileChannel channel, Closeable owner) {
            this.channel = channel;
            this.owner = owner;
        }

        @Override public long size() throws IOException { return channel.size(); }
        @Override public long position() throws IOException { return channel.position(); }
        @Override public void position(long value) throws IOException { channel.position(value); }

        @Override
        public void readFully(byte[] target, int offset, int length) throws IOException {
            if (target == null || offset < 0 || length < 0 || offset + length > target.length) {
                throw new IllegalArgumentException("invalid read range");
            }
            ByteBuffer buffer = ByteBuffer.wrap(target, offset, length);
            // Loops because a channel read may return fewer bytes than asked. -1 means the data
            // ended early and becomes an EOFException, while 0 yields and retries.
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read < 0) throw new EOFException("Unexpected EOF in WAV data");
                if (read == 0) Thread.yield();
            }
        }

        @Override
        public int readUnsignedByte() throws IOException {
            one.clear();
            while (one.hasRemaining()) {
                int read = channel.read(one);
                if (read < 0) throw new EOFException("Unexpected EOF in WAV header");
                if (read == 0) Thread.yield();
            }
            // Masks to 0–255 so the multi-byte readers can shift bytes without sign extension.
            return one.array()[0] & 0xff;
        }

        /**
         * Closing the owner also closes the channel obtained from it.
         */
        @Override public void close() throws IOException { owner.close(); }
    }

    /**
     * The RandomAccessFile passes to the ChannelInput, hence the suppressed resource warning;
     * closing the returned input closes the file.
     */
    private static SeekableInput openFile(File file) throws IOException {
        @SuppressWarnings("resource")
        RandomAccessFile input = new RandomAccessFile(file, "r");
        return new ChannelInput(input.getChannel(), input);
    }

    /**
     * Opens the URI read-only and wraps the descriptor in an auto-close stream whose channel
     * supplies seeking. Closing the returned input closes the descriptor. If building the input
     * throws, the stream is closed here and any close error is attached as suppressed.
     */
    private static SeekableInput openUri(ContentResolver resolver, Uri uri) throws IOException {
        ParcelFileDescriptor descriptor;
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
        } catch (SecurityException error) {
            throw new IOException("Read permission was denied for " + uri, error);
        }
        if (descriptor == null) throw new IOException("No file descriptor for " + uri);
        @SuppressWarnings("resource")
        ParcelFileDescriptor.AutoCloseInputStream stream =
                new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        try {
            return new ChannelInput(stream.getChannel(), stream);
        } catch (Throwable error) {
            try { stream.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); }
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("WAV document is not seekable: " + uri, error);
        }
    }

    /**
     * Decoded as US-ASCII, so bytes outside that range become replacement characters and never
     * match an expected id.
     */
    private static String readFourCc(SeekableInput input) throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes, 0, 4);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Java evaluates the left operand first, so the first byte read is the low byte. Bytes 0x10,
     * 0x27 give 0x2710, which is 10000.
     */
    private static int readLe16(SeekableInput input) throws IOException {
        return input.readUnsignedByte() | (input.readUnsignedByte() << 8);
    }

    /**
     * Each byte is widened to long before shifting, so a top byte of 0x80 or above gives a
     * positive value up to 4,294,967,295 instead of a negative int.
     */
    private static long readLe32(SeekableInput input) throws IOException {
        return (long) input.readUnsignedByte()
                | ((long) input.readUnsignedByte() << 8)
                | ((long) input.readUnsignedByte() << 16)
                | ((long) input.readUnsignedByte() << 24);
    }

    /**
     * Assembles eight bytes, low byte first. A set top bit would make the long negative, so such
     * values are rejected.
     */
    private static long readLe64(SeekableInput input) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 8) {
            value |= ((long) input.readUnsignedByte()) << shift;
        }
        if (value < 0) throw new IOException("RF64 value exceeds signed 64-bit range");
        return value;
    }

    /**
     * Big-endian counterpart used for box sizes: the first byte read is the most significant.
     */
    private static long readBe32(SeekableInput input) throws IOException {
        return ((long) input.readUnsignedByte() << 24)
                | ((long) input.readUnsignedByte() << 16)
                | ((long) input.readUnsignedByte() << 8)
                | (long) input.readUnsignedByte();
    }

    private static long readBe64(SeekableInput input) throws IOException {
        long value = 0;
        for (int shift = 56; shift >= 0; shift -= 8) {
            value |= ((long) input.readUnsignedByte()) << shift;
        }
        if (value < 0) throw new IOException("M4A box exceeds signed 64-bit range");
        return value;
    }

    private static String readFourCc(RandomAccessFile input) throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static long readBe32(RandomAccessFile input) throws IOException {
        return ((long) input.readUnsignedByte() << 24)
                | ((long) input.readUnsignedByte() << 16)
                | ((long) input.readUnsignedByte() << 8)
                | (long) input.readUnsignedByte();
    }

    private static long readBe64(RandomAccessFile input) throws IOException {
        long value = 0;
        for (int shift = 56; shift >= 0; shift -= 8) {
            value |= ((long) input.readUnsignedByte()) << shift;
        }
        if (value < 0) throw new IOException("M4A box exceeds signed 64-bit range");
        return value;
    }

    /**
     * Narrows an unsigned 32-bit field to int, rejecting any value above Integer.MAX_VALUE.
     */
    private static int checkedInt(long value, String label) throws IOException {
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IOException("Invalid " + label + ": " + value);
        }
        return (int) value;
    }

    private M4aSaveAsExporter() {
    }
}
