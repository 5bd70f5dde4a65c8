/*
 * Opens an AudioRecord aimed at a chosen input device, then helps the caller confirm where the
 * platform actually routed it and read 16-bit PCM from it. open() maps the catalog device back to
 * its AudioDeviceInfo, sizes the buffer, builds the record with either a positional or an index
 * channel mask, and asks for the preferred device. The returned OpenResult leaves routed null.
 * waitForRoute() is the separate step that resolves the route by polling. The two read helpers
 * only pick blocking or non-blocking mode.
 */
package com.mellalia.android;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import java.io.IOException;

final class Api23AudioCapture {
    private Api23AudioCapture() {
    }

    /**
     * One source index gives a mono stream; any other length is given the stereo positional mask.
     * When useChannelIndexMask is set, that mask is still used for the minimum-buffer query.
     */
    static OpenResult open(
        MicrophoneCatalog.Device device,
        int sampleRate,
        int[] sourceChannelIndices,
        int framesPerChunk,
        int audioSource,
        boolean useChannelIndexMask
    ) throws IOException {
        // A device whose platformDevice is not an AudioDeviceInfo also maps to null here, so it
        // fails the same way as a device that has gone away.
        AudioDeviceInfo platformDevice = Api23MicrophoneCatalog.platformDevice(device);
        if (platformDevice == null) {
            throw new IOException("Selected AudioDeviceInfo disappeared");
        }

        int streamChannelCount = sourceChannelIndices.length;
        int channelMask = streamChannelCount == 1
            ? AudioFormat.CHANNEL_IN_MONO
            : AudioFormat.CHANNEL_IN_STEREO;
        // getMinBufferSize reports unsupported rate or format combinations as negative error
        // codes, so any non-positive result stops here before a record is built.
        int minimumBufferBytes =
            AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimumBufferBytes <= 0) {
            throw new IOException(
                "unsupported rate=" + sampleRate + " stream_channels=" + streamChannelCount
                    + " minBuffer=" + minimumBufferBytes
            );
        }
        // The buffer is the larger of twice the platform minimum and twenty chunks. For example,
        // 480 frames in stereo gives 480 * 2 bytes * 2 channels * 20 = 38400 bytes. With a minimum
        // of 3840, twice that is 7680, so 38400 is requested.
        int requestedBufferBytes = Math.max(
            minimumBufferBytes * 2,
            framesPerChunk * Short.BYTES * streamChannelCount * 20
        );
        AudioFormat.Builder audioFormat = new AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        // An index mask selects raw source channels by position, such as indices {0, 2}. A
        // positional mask only asks for generic mono or stereo.
        if (useChannelIndexMask) {
            audioFormat.setChannelIndexMask(channelIndexMask(sourceChannelIndices));
        } else {
            audioFormat.setChannelMask(channelMask);
        }
        AudioRecord audioRecord = new AudioRecord.Builder()
            .setAudioSource(audioSource)
            .setAudioFormat(audioFormat.build())
            .setBufferSizeInBytes(requestedBufferBytes)
            .build();
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // The native record is released before throwing because the caller never receives this
            // instance.
            audioRecord.release();
            throw new IOException("AudioRecord state=" + audioRecord.getState());
        }

        // The preference is set after construction and only its acceptance flag is kept. The real
        // route is found later through waitForRoute().
        boolean preferredAccepted = audioRecord.setPreferredDevice(platformDevice);
        return new OpenResult(audioRecord, preferredAccepted, null, useChannelIndexMask);
    }

    /**
     * The do-while always polls at least once, even when timeoutMs is zero or negative. It sleeps
     * 20 ms between polls and falls back to the requested device if no route appears before the
     * deadline.
     */
    static MicrophoneCatalog.Device waitForRoute(
        AudioRecord audioRecord,
        MicrophoneCatalog.Device requestedDevice,
        long timeoutMs
    ) {
        long deadlineMs = SystemClock.elapsedRealtime() + timeoutMs;
        do {
            AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
            if (routedDevice != null) {
                return Api23MicrophoneCatalog.wrap(routedDevice);
            }
            SystemClock.sleep(20L);
        } while (SystemClock.elapsedRealtime() < deadlineMs);
        return requestedDevice;
    }

    /**
     * Returns the number of shorts copied, which can be 0 when nothing is buffered, or a negative
     * AudioRecord error code.
     */
    static int readNonBlocking(AudioRecord audioRecord, short[] samples, int offset, int count) {
        return audioRecord.read(samples, offset, count, AudioRecord.READ_NON_BLOCKING);
    }

    /**
     * Waits until count shorts are read, unless an error occurs, in which case a negative code is
     * returned.
     */
    static int readBlocking(AudioRecord audioRecord, short[] samples, int offset, int count) {
        return audioRecord.read(samples, offset, count, AudioRecord.READ_BLOCKING);
    }

    /**
     * Each index sets one bit. For example, {0, 2} gives 0b101 = 5. Duplicate indices collapse
     * into a single bit, and any index outside 0 to 30 is rejected.
     */
    private static int channelIndexMask(int[] sourceChannelIndices) throws IOException {
        int mask = 0;
        for (int channelIndex : sourceChannelIndices) {
            // Bit 31 would make the mask negative
            if (channelIndex < 0 || channelIndex >= 31) {
                throw new IOException("Unsupported source channel index " + channelIndex);
            }
            mask |= 1 << channelIndex;
        }
        return mask;
    }

    /**
     * Result of open(). The caller owns record and must release it. routed is always null when
     * built by open().
     */
    static final class OpenResult {
        final AudioRecord record;
        final boolean preferredAccepted;
        final MicrophoneCatalog.Device routed;
        final boolean channelIndexMaskUsed;

        OpenResult(
            AudioRecord record,
            boolean preferredAccepted,
            MicrophoneCatalog.Device routed,
            boolean channelIndexMaskUsed
        ) {
            this.record = record;
            this.preferredAccepted = preferredAccepted;
            this.routed = routed;
            this.channelIndexMaskUsed = channelIndexMaskUsed;
        }
    }
}
