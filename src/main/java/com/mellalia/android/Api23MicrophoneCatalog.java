/*
 * Lists the platform's audio input devices and wraps each one as a MicrophoneCatalog.Device. It
 * also maps a wrapped device back to its AudioDeviceInfo and formats a one-line-per-device
 * diagnostic. Every query goes through allInputs(), which returns an empty array when no
 * AudioManager exists. wrap() is the single place where a platform device becomes a catalog
 * Device. It derives the channel count and the capture-candidate flag and keeps the original
 * AudioDeviceInfo so platformDevice() can recover it later.
 */
package com.mellalia.android;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class Api23MicrophoneCatalog {
    private Api23MicrophoneCatalog() {
    }

    /**
     * Sorting by ascending platform id gives callers a stable order between calls. Null entries
     * and devices that are not sources are dropped after sorting.
     */
    static List<MicrophoneCatalog.Device> devices(Context context) {
        AudioDeviceInfo[] audioDevices = allInputs(context);
        Arrays.sort(audioDevices, new Comparator<AudioDeviceInfo>() {
            @Override
            public int compare(AudioDeviceInfo left, AudioDeviceInfo right) {
                return Integer.compare(left.getId(), right.getId());
            }
        });

        List<MicrophoneCatalog.Device> devices = new ArrayList<MicrophoneCatalog.Device>();
        for (AudioDeviceInfo audioDevice : audioDevices) {
            if (audioDevice == null || !audioDevice.isSource()) {
                continue;
            }
            devices.add(wrap(audioDevice));
        }
        return devices;
    }

    /**
     * Scans in platform order, not sorted order, and returns the first source whose id matches.
     * Returns null when none matches, including when there is no AudioManager.
     */
    static MicrophoneCatalog.Device findById(Context context, int id) {
        for (AudioDeviceInfo audioDevice : allInputs(context)) {
            if (audioDevice == null || !audioDevice.isSource()) {
                continue;
            }
            if (audioDevice.getId() == id) {
                return wrap(audioDevice);
            }
        }
        return null;
    }

    static String diagnosticDump(Context context) {
        StringBuilder output = new StringBuilder();
        List<MicrophoneCatalog.Device> devices = devices(context);
        // An empty catalog still produces one line, so the dump is never blank.
        if (devices.isEmpty()) {
            output.append("none\n");
        }
        for (MicrophoneCatalog.Device device : devices) {
            output.append("route_id=").append(device.id)
                .append(" type=").append(MicrophoneCatalog.typeName(device.type))
                .append(" capture_candidate=").append(device.captureCandidate)
                .append(" source_channels=").append(device.channelCount)
                .append(" product=").append(device.productName)
                .append(" address=").append(device.address)
                .append(" rates=").append(Arrays.toString(device.sampleRates))
                .append(" channel_counts=").append(Arrays.toString(device.channelCounts))
                .append('\n');
        }
        return output.toString();
    }

    /**
     * Recovers the AudioDeviceInfo stored by wrap(). Returns null for a null device or for a
     * device whose platform object is of another type.
     */
    static AudioDeviceInfo platformDevice(MicrophoneCatalog.Device device) {
        return device != null && device.platformDevice instanceof AudioDeviceInfo
            ? (AudioDeviceInfo) device.platformDevice
            : null;
    }

    /**
     * Returns null for null input. Otherwise channelCount is the largest advertised channel count,
     * defaulting to 1: {1, 2} gives 2, while a null, empty or all-zero array gives 1. The raw
     * channelCounts array is kept alongside it.
     */
    static MicrophoneCatalog.Device wrap(AudioDeviceInfo audioDevice) {
        if (audioDevice == null) {
            return null;
        }
        int[] channelCounts = audioDevice.getChannelCounts();
        int maxChannels = 0;
        if (channelCounts != null) {
            for (int channels : channelCounts) {
                maxChannels = Math.max(maxChannels, channels);
            }
        }
        if (maxChannels <= 0) {
            maxChannels = 1;
        }
        int type = audioDevice.getType();
        boolean captureCandidate = isCaptureCandidate(audioDevice);
        // A missing product name becomes an empty string, while the address is passed through as
        // returned.
        CharSequence product = audioDevice.getProductName();
        return new MicrophoneCatalog.Device(
            audioDevice.getId(),
            type,
            audioDevice.isSource(),
            captureCandidate,
            maxChannels,
            product == null ? "" : product.toString(),
            audioDevice.getAddress(),
            audioDevice.getSampleRates(),
            channelCounts,
            audioDevice
        );
    }

    /**
     * Non-sources are never candidates. Among sources, the listed wired, Bluetooth SCO, USB and
     * built-in types qualify, as does the BLE headset type.
     */
    private static boolean isCaptureCandidate(AudioDeviceInfo audioDevice) {
        if (audioDevice == null || !audioDevice.isSource()) {
            return false;
        }
        switch (audioDevice.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return true;
            default:
                return audioDevice.getType() == MicrophoneCatalog.TYPE_BLE_HEADSET;
        }
    }

    /**
     * Callers can iterate the result without a null check because a missing AudioManager yields an
     * empty array.
     */
    private static AudioDeviceInfo[] allInputs(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null
            ? new AudioDeviceInfo[0]
            : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
    }
}
