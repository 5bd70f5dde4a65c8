/*
 * Turns the platform's audio input devices into a flat list of picker options and chooses default
 * and partner positions within that list. Below API 23 a single synthesized default device stands
 * in for enumeration. From API 23, listing and lookup go to Api23MicrophoneCatalog, and from API
 * 28 physical-group checks go to Api28MicrophoneCatalog. Each option carries a device id and a
 * channel index, so a chosen position indexes the same list enumerate returned, and findById
 * resolves the device again from the option's id.
 */
package com.mellalia.android;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Catalogs the audio input devices and builds the picker options.
 * Capture-capable devices are exposed once per channel (up to eight);
 * other sources are listed as non-recordable system routes.
 */
public final class MicrophoneCatalog {
    /**
     * Numeric device type codes compared against option types and named by typeName. A code not
     * listed there prints as "TYPE_" followed by the number.
     */
    static final int TYPE_BUILTIN_MIC = 15;
    static final int TYPE_WIRED_HEADSET = 3;
    static final int TYPE_BLUETOOTH_SCO = 7;
    static final int TYPE_USB_DEVICE = 11;
    static final int TYPE_BUS = 21;
    static final int TYPE_REMOTE_SUBMIX = 25;
    static final int TYPE_USB_HEADSET = 22;
    static final int TYPE_BLE_HEADSET = 26;
    static final int TYPE_FM_TUNER = 16;
    static final int TYPE_TV_TUNER = 17;
    static final int TYPE_TELEPHONY = 18;
    static final int TYPE_IP = 20;
    static final int TYPE_UNKNOWN = 0;
    /**
     * Id of the synthesized pre-API-23 device. findById, shortDescription and optionLabel each
     * test for it.
     */
    static final int LEGACY_DEFAULT_DEVICE_ID = -22;

    /**
     * Upper bound on how many per-channel options enumerate creates for one capture device.
     */
    private static final int MAX_EXPOSED_CHANNELS = 8;

    /**
     * One picker entry: either one channel of a capture device, or a single non-recordable entry
     * for a system route.
     */
    public static final class MicOption {
        public final int id;
        public final int type;
        /** -1 for a system route; otherwise the channel index within the device. */
        public final int channelIndex;
        public final int advertisedChannelCount;
        /**
         * recordable needs both a capture candidate and a channel of zero or more, so an entry
         * with channel -1 is never recordable.
         */
        public final boolean captureCandidate;
        public final boolean recordable;
        /**
         * The key takes the form "id:channel", for example "12:0", or "12:-1" for a system route,
         * so it differs for each channel of a device.
         */
        public final String key;
        public final String label;

        MicOption(
                int id,
                int type,
                int channelIndex,
                int advertisedChannelCount,
                boolean captureCandidate,
                String label
        ) {
            this.id = id;
            this.type = type;
            this.channelIndex = channelIndex;
            this.advertisedChannelCount = Math.max(1, advertisedChannelCount);
            this.captureCandidate = captureCandidate;
            this.recordable = captureCandidate && channelIndex >= 0;
            this.key = id + ":" + channelIndex;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Channel numbers are shown 1-based, for example channelIndex 1 of 2 reads "2/2".
         */
        public String shortDescription() {
            if (!recordable) {
                return "ID " + id + " " + typeName(type) + " (system route only)";
            }
            if (id == LEGACY_DEFAULT_DEVICE_ID) {
                return "API 22 system default input, provisional channel "
                        + (channelIndex + 1) + '/' + advertisedChannelCount;
            }
            return "ID " + id + " " + typeName(type)
                    + " source channel " + (channelIndex + 1) + '/' + advertisedChannelCount;
        }
    }

    /**
     * Snapshot of one endpoint. Nulls are normalized at construction, and platformDevice passes
     * through this class unread.
     */
    static final class Device {
        final int id;
        final int type;
        final boolean source;
        final boolean captureCandidate;
        final int channelCount;
        final String productName;
        final String address;
        final int[] sampleRates;
        final int[] channelCounts;
        final Object platformDevice;

        Device(
                int id,
                int type,
                boolean source,
                boolean captureCandidate,
                int channelCount,
                String productName,
                String address,
                int[] sampleRates,
                int[] channelCounts,
                Object platformDevice
        ) {
            this.id = id;
            this.type = type;
            this.source = source;
            this.captureCandidate = captureCandidate;
            this.channelCount = Math.max(1, channelCount);
            this.productName = productName == null ? "" : productName;
            this.address = address == null ? "" : address;
            // The arrays are cloned so that later changes to the caller's arrays do not alter this
            // Device. A null array becomes empty, which arrayOrUnspecified prints as
            // "unspecified".
            this.sampleRates = sampleRates == null ? new int[0] : sampleRates.clone();
            this.channelCounts = channelCounts == null ? new int[0] : channelCounts.clone();
            this.platformDevice = platformDevice;
        }

        /**
         * Builds a new instance on every call. Its channel count of 2 makes enumerate produce two
         * options, CH 1/2 and CH 2/2.
         */
        static Device legacyDefault() {
            return new Device(
                    LEGACY_DEFAULT_DEVICE_ID,
                    TYPE_BUILTIN_MIC,
                    true,
                    true,
                    2,
                    "System default microphone (Android API 22 legacy route)",
                    "default",
                    new int[] {44_100, 48_000},
                    new int[] {1, 2},
                    null
            );
        }
    }

    private MicrophoneCatalog() {}

    /**
     * Options keep device order. A capture candidate expands to min(8, channelCount) entries, each
     * advertising that capped count; for example, 12 channels yields 8 options each marked x/8. A
     * non-capture source gets one -1 entry that advertises its full count, and non-source devices
     * are skipped.
     */
    public static List<MicOption> enumerate(Context context) {
        List<Device> devices = devices(context);
        List<MicOption> result = new ArrayList<>();

        for (Device device : devices) {
            if (!device.source) continue;
            if (device.captureCandidate) {
                int exposed = Math.min(MAX_EXPOSED_CHANNELS, Math.max(1, device.channelCount));
                for (int channel = 0; channel < exposed; channel++) {
                    result.add(new MicOption(
                            device.id,
                            device.type,
                            channel,
                            exposed,
                            true,
                            optionLabel(device, channel, exposed, true)
                    ));
                }
            } else {
                result.add(new MicOption(
                        device.id,
                        device.type,
                        -1,
                        device.channelCount,
                        false,
                        optionLabel(device, -1, device.channelCount, false)
                ));
            }
        }
        return result;
    }

    static Device findById(Context context, int id) {
        // Below API 23 only the legacy id resolves; any other id returns null.
        if (Build.VERSION.SDK_INT < 23) {
            return id == LEGACY_DEFAULT_DEVICE_ID ? Device.legacyDefault() : null;
        }
        return Api23MicrophoneCatalog.findById(context, id);
    }

    static boolean isCaptureCandidate(Device device) {
        return device != null && device.source && device.captureCandidate;
    }

    /**
     * A null device counts as one channel, matching the minimum the constructor enforces.
     */
    static int maxChannelCount(Device device) {
        return device == null ? 1 : Math.max(1, device.channelCount);
    }

    /**
     * The first choice is a recordable built-in mic on channel 0, then any recordable entry, and
     * finally position 0. A null or empty list also returns 0.
     */
    public static int preferredDefaultPosition(List<MicOption> options) {
        if (options == null || options.isEmpty()) return 0;
        for (int i = 0; i < options.size(); i++) {
            MicOption option = options.get(i);
            if (option.type == TYPE_BUILTIN_MIC && option.recordable && option.channelIndex == 0) {
                return i;
            }
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).recordable) return i;
        }
        return 0;
    }

    /**
     * Selects another channel of the same device, then (API 28+) channel zero
     * of a device in the same physical-microphone group, otherwise the
     * primary position itself.
     */
    public static int preferredPartnerPosition(
            Context context,
            List<MicOption> options,
            int primaryPosition
    ) {
        if (options == null || options.isEmpty()) return 0;
        // The requested position is clamped into range; for example, 9 with four options becomes
        // 3.
        int position = Math.max(0, Math.min(primaryPosition, options.size() - 1));
        MicOption primary = options.get(position);

        // The first other channel of the same device in list order wins, before any cross-device
        // search.
        for (int i = 0; i < options.size(); i++) {
            MicOption option = options.get(i);
            if (option.recordable
                    && option.id == primary.id
                    && option.channelIndex != primary.channelIndex) {
                return i;
            }
        }

        if (Build.VERSION.SDK_INT < 28) return position;
        Device primaryDevice = findById(context, primary.id);
        for (int i = 0; i < options.size(); i++) {
            MicOption option = options.get(i);
            // Only channel 0 of other recordable devices is considered. findById runs once for
            // each such candidate.
            if (!option.recordable || option.channelIndex != 0 || option.id == primary.id) continue;
            Device candidate = findById(context, option.id);
            if (samePhysicalMicrophoneGroup(context, primaryDevice, candidate)) return i;
        }
        return position;
    }

    /**
     * Selects another channel of the same device, otherwise the primary
     * position itself.
     */
    public static int preferredPartnerPosition(List<MicOption> options, int primaryPosition) {
        if (options == null || options.isEmpty()) return 0;
        int position = Math.max(0, Math.min(primaryPosition, options.size() - 1));
        MicOption primary = options.get(position);
        for (int i = 0; i < options.size(); i++) {
            MicOption option = options.get(i);
            if (option.recordable
                    && option.id == primary.id
                    && option.channelIndex != primary.channelIndex) {
                return i;
            }
        }
        return position;
    }

    static boolean samePhysicalMicrophoneGroup(Context context, Device first, Device second) {
        // Short-circuits to false below API 28 without touching Api28MicrophoneCatalog.
        return Build.VERSION.SDK_INT >= 28
                && Api28MicrophoneCatalog.samePhysicalMicrophoneGroup(context, first, second);
    }

    static String physicalPairSummary(Context context, Device first, Device second) {
        if (Build.VERSION.SDK_INT < 28) {
            return "physical microphone grouping unavailable below Android API 28";
        }
        return Api28MicrophoneCatalog.physicalPairSummary(context, first, second);
    }

    static String describe(Device device) {
        if (device == null) return "none";
        // The class field reports CAPTURE or SYSTEM_ROUTE from captureCandidate alone, not from
        // source.
        return "id=" + device.id
                + " type=" + typeName(device.type)
                + " class=" + (device.captureCandidate ? "CAPTURE" : "SYSTEM_ROUTE")
                + " product=" + device.productName
                + " max_channels=" + device.channelCount;
    }

    public static String diagnosticDump(Context context) {
        // Below API 23 a fixed explanatory text replaces enumeration.
        if (Build.VERSION.SDK_INT < 23) {
            return "Android API " + Build.VERSION.SDK_INT + " legacy microphone mode\n"
                    + "AudioDeviceInfo endpoint enumeration and setPreferredDevice are unavailable.\n"
                    + "mellaLia records from the system default input and probes mono/stereo at runtime.\n";
        }

        // The API 23 dump comes first, then a physical-metadata section whose body depends on
        // whether the API level is at least 28.
        StringBuilder out = new StringBuilder(Api23MicrophoneCatalog.diagnosticDump(context));
        out.append("\nPHYSICAL MICROPHONE METADATA\n");
        if (Build.VERSION.SDK_INT >= 28) {
            out.append(Api28MicrophoneCatalog.diagnosticDump(context));
        } else {
            out.append("Unavailable before Android API 28.\n");
        }
        return out.toString();
    }

    static String describePhysicalMicrophone(Object microphone) {
        return Build.VERSION.SDK_INT >= 28
                ? Api28MicrophoneCatalog.describePhysicalMicrophone(microphone)
                : "unavailable";
    }

    private static List<Device> devices(Context context) {
        // The legacy path returns a new single-entry list on each call.
        if (Build.VERSION.SDK_INT < 23) {
            List<Device> legacy = new ArrayList<>();
            legacy.add(Device.legacyDefault());
            return legacy;
        }
        return Api23MicrophoneCatalog.devices(context);
    }

    private static String optionLabel(
            Device device,
            int channel,
            int channelCount,
            boolean captureCandidate
    ) {
        // The legacy check runs first, so the synthesized device always gets its own label even
        // though it is a capture candidate. Capture labels read, for example, "[CAPTURE CH 2/2] ID
        // 5 — BUILTIN_MIC — name — rates=[48000]".
        if (device.id == LEGACY_DEFAULT_DEVICE_ID) {
            return String.format(Locale.US,
                    "[API 22 DEFAULT INPUT CH %d/%d — runtime stereo probe] %s",
                    channel + 1, channelCount, device.productName);
        }
        // System-route labels also list channel counts, because no per-channel entries are created
        // for them.
        if (!captureCandidate) {
            return String.format(Locale.US,
                    "[SYSTEM ROUTE — NOT APP-RECORDABLE] ID %d — %s — %s — rates=%s channels=%s",
                    device.id, typeName(device.type), device.productName,
                    arrayOrUnspecified(device.sampleRates), arrayOrUnspecified(device.channelCounts));
        }
        return String.format(Locale.US,
                "[CAPTURE CH %d/%d] ID %d — %s — %s — rates=%s",
                channel + 1, channelCount, device.id, typeName(device.type), device.productName,
                arrayOrUnspecified(device.sampleRates));
    }

    private static String arrayOrUnspecified(int[] values) {
        // For example, {44100, 48000} becomes "[44100, 48000]".
        if (values == null || values.length == 0) return "unspecified";
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.append(", ");
            out.append(values[i]);
        }
        return out.append(']').toString();
    }

    public static String typeName(int type) {
        switch (type) {
            case TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
            case TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            case TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case TYPE_USB_DEVICE: return "USB_DEVICE";
            case TYPE_BUS: return "BUS";
            case TYPE_REMOTE_SUBMIX: return "REMOTE_SUBMIX";
            case TYPE_USB_HEADSET: return "USB_HEADSET";
            case TYPE_BLE_HEADSET: return "BLE_HEADSET";
            case TYPE_FM_TUNER: return "FM_TUNER";
            case TYPE_TV_TUNER: return "TV_TUNER";
            case TYPE_TELEPHONY: return "TELEPHONY";
            case TYPE_IP: return "IP";
            default: return "TYPE_" + type;
        }
    }
}
