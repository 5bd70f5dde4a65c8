/*
 * Uses the platform's static MicrophoneInfo list to relate two catalog devices to physical
 * microphones. descriptor() finds the MicrophoneInfo for a device, matching by id first and then
 * by address. The pair checks then compare group and index-in-group taken from those descriptors.
 * Each descriptor lookup queries AudioManager again, and every failure becomes an unmatched result
 * rather than an exception. diagnosticDump() and describePhysicalMicrophone() format the same data
 * as text.
 */
package com.mellalia.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MicrophoneInfo;

import java.io.IOException;
import java.util.List;

final class Api28MicrophoneCatalog {
    private Api28MicrophoneCatalog() {
    }

    /**
     * Returns true only for two different device ids whose descriptors share a non-negative group
     * but have different indices. For example, group 0 with index 0 and group 0 with index 1 gives
     * true. Any unmatched side gives false.
     */
    static boolean samePhysicalMicrophoneGroup(
        Context context,
        MicrophoneCatalog.Device left,
        MicrophoneCatalog.Device right
    ) {
        if (left == null || right == null || left.id == right.id) {
            return false;
        }
        Descriptor leftDescriptor = descriptor(context, left);
        Descriptor rightDescriptor = descriptor(context, right);
        return leftDescriptor != null
            && rightDescriptor != null
            && leftDescriptor.group >= 0
            && leftDescriptor.group == rightDescriptor.group
            && leftDescriptor.index != rightDescriptor.index;
    }

    /**
     * Uses the same group and index test as samePhysicalMicrophoneGroup() but without its equal-id
     * shortcut. A null or unresolved device is shown as "unmatched".
     */
    static String physicalPairSummary(
        Context context,
        MicrophoneCatalog.Device left,
        MicrophoneCatalog.Device right
    ) {
        Descriptor leftDescriptor = descriptor(context, left);
        Descriptor rightDescriptor = descriptor(context, right);
        boolean same = leftDescriptor != null
            && rightDescriptor != null
            && leftDescriptor.group >= 0
            && leftDescriptor.group == rightDescriptor.group
            && leftDescriptor.index != rightDescriptor.index;
        return "A=" + (leftDescriptor == null ? "unmatched" : leftDescriptor.compact())
            + " B=" + (rightDescriptor == null ? "unmatched" : rightDescriptor.compact())
            + " same_group=" + same;
    }

    /**
     * Writes one line per reported microphone. An empty list, a missing AudioManager or a failed
     * query is written as text instead of thrown.
     */
    static String diagnosticDump(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return "AudioManager unavailable\n";
        }
        StringBuilder output = new StringBuilder();
        try {
            List<MicrophoneInfo> microphones = audioManager.getMicrophones();
            if (microphones == null || microphones.isEmpty()) {
                output.append("none reported\n");
            } else {
                for (MicrophoneInfo microphone : microphones) {
                    output.append(describePhysicalMicrophone(microphone)).append('\n');
                }
            }
        } catch (IOException | RuntimeException error) {
            output.append("query failed: ").append(error).append('\n');
        }
        return output.toString();
    }

    /**
     * Accepts any object, and anything that is not a MicrophoneInfo, null included, gives "none".
     */
    static String describePhysicalMicrophone(Object value) {
        if (!(value instanceof MicrophoneInfo)) {
            return "none";
        }
        MicrophoneInfo microphone = (MicrophoneInfo) value;
        return "device_id=" + microphone.getId()
            + " type=" + MicrophoneCatalog.typeName(microphone.getType())
            + " group=" + microphone.getGroup()
            + " index_in_group=" + microphone.getIndexInTheGroup()
            + " location=" + microphone.getLocation()
            + " address=" + microphone.getAddress()
            + " description=" + microphone.getDescription()
            + " channel_mapping=" + microphone.getChannelMapping();
    }

    /**
     * Each call issues a fresh getMicrophones() query. An id match returns at once. Otherwise the
     * last microphone matching by address wins, so with two such entries the later one is used.
     * Null context, null device, a missing service or a failed query all give null.
     */
    private static Descriptor descriptor(Context context, MicrophoneCatalog.Device device) {
        if (context == null || device == null) {
            return null;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return null;
        }
        try {
            List<MicrophoneInfo> microphones = audioManager.getMicrophones();
            if (microphones == null) {
                return null;
            }
            Descriptor addressCandidate = null;
            for (MicrophoneInfo microphone : microphones) {
                Descriptor candidate = new Descriptor(microphone);
                if (candidate.id.equals(String.valueOf(device.id))) {
                    return candidate;
                }
                // The id branch inside matches() cannot succeed here because ids were already
                // compared, so this effectively tests the address only.
                if (candidate.matches(device)) {
                    addressCandidate = candidate;
                }
            }
            return addressCandidate;
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Snapshot of one MicrophoneInfo, with null address and description normalized to empty
     * strings so comparisons and compact() need no null checks.
     */
    private static final class Descriptor {
        final String id;
        final int group;
        final int index;
        final String address;
        final String description;

        Descriptor(MicrophoneInfo microphone) {
            this.id = String.valueOf(microphone.getId());
            this.group = microphone.getGroup();
            this.index = microphone.getIndexInTheGroup();
            this.address = microphone.getAddress() == null ? "" : microphone.getAddress();
            this.description = microphone.getDescription() != null
                ? microphone.getDescription().toString()
                : "";
        }

        boolean matches(MicrophoneCatalog.Device device) {
            if (device == null) {
                return false;
            }
            if (id.equals(String.valueOf(device.id))) {
                return true;
            }
            // An empty address never matches, so microphones without an address can only be found
            // by id.
            return !address.isEmpty() && address.equals(device.address);
        }

        String compact() {
            return "id=" + id
                + "/group=" + group
                + "/index=" + index
                + "/address=" + address
                + "/description=" + description;
        }
    }
}
