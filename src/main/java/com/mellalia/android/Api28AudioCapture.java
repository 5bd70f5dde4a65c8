/*
 * Inspects which physical microphones the platform reports as active on an open AudioRecord, and
 * how each one is mapped onto stream channels. activeChannelEvidence() checks whether the first
 * two stream channels come from distinct physical microphones. selectedPhysicalMapping() looks for
 * two distinct stream channels carrying two chosen catalog devices. Both sort mapping entries into
 * direct and processed buckets and skip malformed or out-of-range entries. Both return a result
 * object plus a text report instead of throwing.
 */
package com.mellalia.android;

import android.media.AudioRecord;
import android.media.MicrophoneInfo;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Api28AudioCapture {
    private Api28AudioCapture() {}

    static AudioCaptureSupport.ActiveChannelEvidence activeChannelEvidence(
        AudioRecord audioRecord,
        int streamChannelCount
    ) {
        // A stream count of zero or less is treated as one channel, so the arrays below always
        // have at least one slot.
        int streamChannels = Math.max(1, streamChannelCount);
        @SuppressWarnings("unchecked")
        Set<String>[] directIds = new Set[streamChannels];
        @SuppressWarnings("unchecked")
        Set<String>[] processedIds = new Set[streamChannels];
        for (int channel = 0; channel < streamChannels; channel++) {
            directIds[channel] = new HashSet<String>();
            processedIds[channel] = new HashSet<String>();
        }
        List<String> microphoneDescriptions = new ArrayList<String>();
        try {
            // An empty or null list is not treated as a failure. It only means independence cannot
            // be shown, so both flags stay false.
            List<MicrophoneInfo> microphones = audioRecord.getActiveMicrophones();
            if (microphones == null || microphones.isEmpty()) {
                return new AudioCaptureSupport.ActiveChannelEvidence(
                    false,
                    false,
                    "none reported by HAL; physical independence not proven"
                );
            }
            for (MicrophoneInfo microphone : microphones) {
                // The key joins id, group, index, address and description. Two entries count as
                // the same microphone only when all five match.
                String microphoneId = physicalIdentity(microphone);
                List<Pair<Integer, Integer>> mapping =
                    microphone.getChannelMapping();
                microphoneDescriptions.add(MicrophoneCatalog.describePhysicalMicrophone(microphone));
                if (mapping == null) {
                    continue;
                }
                for (Pair<Integer, Integer> route : mapping) {
                    // Incomplete pairs and channels outside the stream range are ignored rather
                    // than rejected.
                    if (route == null || route.first == null || route.second == null) {
                        continue;
                    }
                    int streamChannel = route.first;
                    if (streamChannel < 0 || streamChannel >= streamChannels) {
                        continue;
                    }
                    // Any mapping value other than DIRECT is counted as processed.
                    if (route.second == MicrophoneInfo.CHANNEL_MAPPING_DIRECT) {
                        directIds[streamChannel].add(microphoneId);
                    } else {
                        processedIds[streamChannel].add(microphoneId);
                    }
                }
            }
            // Only stream channels 0 and 1 are compared, and only their direct sets. For example,
            // {A} and {B} make distinctDirect true. {A} and {A} make sameDirect true. {A, B} and
            // {B} leave both flags false. A mono stream leaves both flags false.
            boolean distinctDirect = false;
            boolean sameDirect = false;
            if (streamChannels >= 2
                && !directIds[0].isEmpty()
                && !directIds[1].isEmpty()) {
                Set<String> intersection = new HashSet<String>(directIds[0]);
                intersection.retainAll(directIds[1]);
                distinctDirect = intersection.isEmpty();
                sameDirect = directIds[0].size() == 1
                    && directIds[0].equals(directIds[1]);
            }
            StringBuilder report = new StringBuilder();
            // sameDirect is checked before distinctDirect. Both cannot be true together, since
            // equal non-empty sets always intersect.
            report.append("physical_channel_evidence=")
                .append(sameDirect
                    ? "SAME_DIRECT_MIC_ON_BOTH_CHANNELS"
                    : (distinctDirect
                        ? "DISTINCT_DIRECT_MICS"
                        : "PROCESSED_OR_UNPROVEN"));
            for (int channel = 0; channel < streamChannels; channel++) {
                report.append(" stream_ch").append(channel + 1)
                    .append("_direct=").append(directIds[channel])
                    .append("_processed=").append(processedIds[channel]);
            }
            report.append(" active=").append(join(microphoneDescriptions));
            return new AudioCaptureSupport.ActiveChannelEvidence(
                distinctDirect,
                sameDirect,
                report.toString()
            );
        } catch (IOException | RuntimeException error) {
            return new AudioCaptureSupport.ActiveChannelEvidence(
                false,
                false,
                "query failed: " + error + "; physical independence not proven"
            );
        }
    }

    /**
     * Finds a distinct stream channel for device left and for device right among the active
     * microphones. A direct pair is preferred over a processed pair, and -1 means unresolved. left
     * and right must be non-null, because their ids are read for the report.
     */
    static AudioCaptureSupport.SelectedPhysicalMapping selectedPhysicalMapping(
        AudioRecord audioRecord,
        int streamChannelCount,
        MicrophoneCatalog.Device left,
        MicrophoneCatalog.Device right
    ) {
        List<Integer> directLeft = new ArrayList<Integer>();
        List<Integer> directRight = new ArrayList<Integer>();
        List<Integer> processedLeft = new ArrayList<Integer>();
        List<Integer> processedRight = new ArrayList<Integer>();
        boolean leftActive = false;
        boolean rightActive = false;
        List<String> activeReports = new ArrayList<String>();
        try {
            List<MicrophoneInfo> activeMicrophones = audioRecord.getActiveMicrophones();
            if (activeMicrophones != null) {
                for (MicrophoneInfo microphone : activeMicrophones) {
                    boolean isLeft = matches(microphone, left);
                    boolean isRight = matches(microphone, right);
                    // The active flags latch once set. One microphone may match both devices, and
                    // then its channels go into both sides' lists.
                    leftActive = leftActive || isLeft;
                    rightActive = rightActive || isRight;
                    activeReports.add(
                        MicrophoneCatalog.describePhysicalMicrophone(microphone)
                    );
                    List<Pair<Integer, Integer>> mapping =
                        microphone.getChannelMapping();
                    if (mapping == null) {
                        continue;
                    }
                    for (Pair<Integer, Integer> entry : mapping) {
                        if (entry == null || entry.first == null || entry.second == null) {
                            continue;
                        }
                        int channel = entry.first;
                        // Unlike activeChannelEvidence(), the raw streamChannelCount is used here,
                        // so a count of zero skips every entry.
                        if (channel < 0 || channel >= streamChannelCount) {
                            continue;
                        }
                        boolean direct =
                            entry.second == MicrophoneInfo.CHANNEL_MAPPING_DIRECT;
                        if (isLeft) {
                            addUnique(direct ? directLeft : processedLeft, channel);
                        }
                        if (isRight) {
                            addUnique(direct ? directRight : processedRight, channel);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException error) {
            return new AudioCaptureSupport.SelectedPhysicalMapping(
                -1,
                -1,
                false,
                false,
                false,
                "selected_physical_mapping_query_failed=" + error
            );
        }
        // Processed channels are tried only when no direct pair exists, and direct is never mixed
        // with processed. For example, directLeft [0] and directRight [0, 1] give the pair {0, 1}.
        int[] directPair = distinctPair(directLeft, directRight);
        int[] processedPair = directPair == null
            ? distinctPair(processedLeft, processedRight)
            : null;
        int leftChannel = directPair != null
            ? directPair[0]
            : (processedPair != null ? processedPair[0] : -1);
        int rightChannel = directPair != null
            ? directPair[1]
            : (processedPair != null ? processedPair[1] : -1);
        // bothActive depends only on matching, not on whether a channel pair was found.
        boolean bothActive = leftActive && rightActive;
        // Status precedence runs direct pair, then processed pair, then both active without a
        // usable mapping, then not both active.
        String status = directPair != null
            ? "DISTINCT_DIRECT"
            : (processedPair != null
                ? "DISTINCT_PROCESSED"
                : (bothActive ? "BOTH_ACTIVE_MAPPING_UNRESOLVED" : "NOT_BOTH_ACTIVE"));
        StringBuilder report = new StringBuilder();
        report.append("selected_physical_mapping=").append(status)
            .append(" device_A=").append(left.id)
            .append(" direct_A=").append(directLeft)
            .append(" processed_A=").append(processedLeft)
            .append(" device_B=").append(right.id)
            .append(" direct_B=").append(directRight)
            .append(" processed_B=").append(processedRight)
            .append(" active=").append(join(activeReports));
        return new AudioCaptureSupport.SelectedPhysicalMapping(
            leftChannel,
            rightChannel,
            bothActive,
            directPair != null,
            processedPair != null,
            report.toString()
        );
    }

    /**
     * Matches by platform id compared as text, then by address. An empty or null microphone
     * address never matches.
     */
    private static boolean matches(MicrophoneInfo microphone, MicrophoneCatalog.Device device) {
        if (microphone == null || device == null) {
            return false;
        }
        if (String.valueOf(microphone.getId()).equals(String.valueOf(device.id))) {
            return true;
        }
        String address = microphone.getAddress() == null ? "" : microphone.getAddress();
        return !address.isEmpty() && address.equals(device.address);
    }

    private static String physicalIdentity(MicrophoneInfo microphone) {
        return "id=" + microphone.getId()
            + "/group=" + microphone.getGroup()
            + "/index=" + microphone.getIndexInTheGroup()
            + "/address=" + microphone.getAddress()
            + "/description=" + microphone.getDescription();
    }

    /**
     * Keeps first-seen order, and that order decides which pair distinctPair() finds first.
     */
    private static void addUnique(List<Integer> values, int channel) {
        if (!values.contains(channel)) {
            values.add(channel);
        }
    }

    /**
     * Returns the first pair with different channels, scanning firstChannels in order against each
     * entry of secondChannels. Returns null when either list is empty or every combination shares
     * one channel, for example [1] and [1].
     */
    private static int[] distinctPair(List<Integer> firstChannels, List<Integer> secondChannels) {
        for (Integer first : firstChannels) {
            for (Integer second : secondChannels) {
                if (!first.equals(second)) {
                    return new int[] {first, second};
                }
            }
        }
        return null;
    }

    /**
     * Joins values with " | ". An empty list gives an empty string.
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(" | ");
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
