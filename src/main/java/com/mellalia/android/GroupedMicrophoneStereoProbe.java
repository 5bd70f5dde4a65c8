/*
 * Searches for one multichannel capture that delivers two selected physical microphones of the
 * same group on separate stream positions. open checks the pair, builds a list of routes and
 * channel sets, and walks audio sources, routes and channel sets in three phases, handing each
 * combination to tryCandidate under one shared attempt budget. tryCandidate opens the record,
 * reads the metadata mapping, gathers PCM through collectPcmEvidence and accepts a pair from
 * independent PCM evidence, then provisional PCM, then metadata. Each rejection or failure is
 * attached to one shared IOException that open throws when nothing is accepted; only an accepted
 * candidate keeps its record open, inside Result.
 */
package com.mellalia.android;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens one multichannel AudioRecord for two physical microphones of the same
 * Android microphone group and finds the stream positions that carry them.
 *
 * A candidate is accepted only after its PCM (or, provisionally, its metadata)
 * identifies two distinct stream positions for the selected pair.
 */
final class GroupedMicrophoneStereoProbe {
    /**
     * Budget shared by all three phases of open; the counter is checked before each candidate, so
     * at most 48 records are opened before the collected error is thrown.
     */
    private static final int MAX_ATTEMPTS = 48;
    /**
     * Caps the full channel set built by channelSets, so no more than four source channels are
     * requested even when a device reports more.
     */
    private static final int MAX_PROBED_STREAM_CHANNELS = 4;

    private GroupedMicrophoneStereoProbe() {
    }

    /**
     * On success the returned Result holds the still-open record and the caller owns it; on
     * failure every record opened along the way has already been released by tryCandidate.
     */
    static Result open(Context context, MicrophoneCatalog.Device requestedA,
            MicrophoneCatalog.Device requestedB, int fallbackA, int fallbackB,
            int sampleRateHz, int chunkFrames, boolean previewOnly) throws IOException {
        // The group check runs before any record is opened, so an invalid pair costs no capture
        // attempt.
        if (!MicrophoneCatalog.samePhysicalMicrophoneGroup(context, requestedA, requestedB)) {
            throw new IOException("Selected input routes are not distinct physical microphones in one Android microphone group. "
                    + MicrophoneCatalog.physicalPairSummary(context, requestedA, requestedB));
        }
        List<MicrophoneCatalog.Device> routes = new ArrayList<>();
        routes.add(requestedA);
        // When both selections have the same id only one route is tried, and phase 3 then has
        // nothing to walk.
        if (requestedB.id != requestedA.id) {
            routes.add(requestedB);
        }
        List<int[]> channelSets = channelSets(requestedA, requestedB, fallbackA, fallbackB);
        int[] sources = AudioCaptureSupport.groupedStereoSourceCandidates(context);
        // Built up front but thrown only at the end or when the budget runs out; every failed
        // candidate adds a suppressed exception, so the final error lists each attempt.
        IOException errors = new IOException(
                "No single multichannel AudioRecord exposed the two selected physical microphones on distinct stream channels. "
                        + MicrophoneCatalog.physicalPairSummary(context, requestedA, requestedB));
        int attempt = 0;
        // channelSets always places the full channel set first, so index 0 always exists.
        int[] primaryChannels = channelSets.get(0);

        // Phase 1: the full channel set on every route and every audio source.
        for (int source : sources) {
            for (MicrophoneCatalog.Device route : routes) {
                // Post-increment means values 0 to 47 proceed and the 49th candidate throws the
                // collected error.
                if (attempt++ >= MAX_ATTEMPTS) throw errors;
                Result result = tryCandidate(context, requestedA, requestedB, sampleRateHz,
                        chunkFrames, previewOnly, route, source, primaryChannels, errors);
                if (result != null) return result;
            }
        }

        // Phase 2: the remaining channel sets on the primary route.
        MicrophoneCatalog.Device primaryRoute = routes.get(0);
        // Starts at 1 because set 0 was already tried on every route in phase 1.
        for (int setIndex = 1; setIndex < channelSets.size(); setIndex++) {
            int[] channels = channelSets.get(setIndex);
            for (int source : sources) {
                if (attempt++ >= MAX_ATTEMPTS) throw errors;
                Result result = tryCandidate(context, requestedA, requestedB, sampleRateHz,
                        chunkFrames, previewOnly, primaryRoute, source, channels, errors);
                if (result != null) return result;
            }
        }

        // Phase 3: the remaining channel sets on the other routes, as a last resort.
        for (int routeIndex = 1; routeIndex < routes.size(); routeIndex++) {
            MicrophoneCatalog.Device route = routes.get(routeIndex);
            for (int setIndex = 1; setIndex < channelSets.size(); setIndex++) {
                int[] channels = channelSets.get(setIndex);
                for (int source : sources) {
                    if (attempt++ >= MAX_ATTEMPTS) throw errors;
                    Result result = tryCandidate(context, requestedA, requestedB, sampleRateHz,
                            chunkFrames, previewOnly, route, source, channels, errors);
                    if (result != null) return result;
                }
            }
        }
        throw errors;
    }

    /**
     * Never throws: a rejected candidate or any throwable yields null, which tells open to move
     * on.
     */
    private static Result tryCandidate(Context context,
            MicrophoneCatalog.Device requestedA,
            MicrophoneCatalog.Device requestedB, int sampleRateHz, int chunkFrames,
            boolean previewOnly, MicrophoneCatalog.Device route, int source,
            int[] channels, IOException errors) {
        AudioCaptureSupport.Opened opened = null;
        // Set only after the Result is built, so the finally block releases the record on every
        // other path, including exceptions from building the log message.
        boolean accepted = false;
        try {
            opened = AudioCaptureSupport.openExactSource(context, route,
                    sampleRateHz, channels, chunkFrames,
                    previewOnly ? "grouped physical-mic preview" : "grouped physical-mic stereo capture",
                    source, previewOnly);
            AudioCaptureSupport.SelectedPhysicalMapping mapping =
                    AudioCaptureSupport.selectedPhysicalMapping(opened.record,
                            opened.streamChannels, requestedA, requestedB);
            int streamPositionA = mapping.streamPositionA;
            int streamPositionB = mapping.streamPositionB;
            // May block while reading more audio; an exception here falls into the catch and
            // becomes one suppressed entry.
            MultichannelPairAnalyzer analyzer = collectPcmEvidence(opened, sampleRateHz,
                    chunkFrames, previewOnly);
            // Independent PCM evidence always wins; the fallbacks below run only while no choice
            // exists and the analyzer has no ready pair.
            MultichannelPairAnalyzer.Choice choice =
                    analyzer.bestIndependent(streamPositionA, streamPositionB);
            boolean provisional = false;
            // Without an independent pair and without ready PCM, fall back to
            // provisional PCM evidence, then to the metadata geometry.
            if (choice == null && !analyzer.hasReadyPair()) {
                choice = analyzer.bestProvisional(streamPositionA, streamPositionB);
                provisional = choice != null;
            }
            // Metadata geometry is used only when the mapping gives two different positions; its
            // summary tag marks the choice as metadata-only.
            if (choice == null && mapping.hasDistinctStreamPositions()
                    && !analyzer.hasReadyPair()) {
                choice = new MultichannelPairAnalyzer.Choice(streamPositionA,
                        streamPositionB, 0.0d, false, false, false, false,
                        "pair=" + streamPositionA + "," + streamPositionB
                                + " state=metadata_provisional_no_active_audio");
                provisional = true;
            }
            if (choice == null && mapping.bothSelectedMicrophonesActive
                    && opened.streamChannels == 2 && !analyzer.hasReadyPair()) {
                // Both selected microphones are reported active but their stream
                // positions are unresolved: a two-channel stream can only carry them at 0 and 1.
                choice = new MultichannelPairAnalyzer.Choice(0, 1, 0.0d,
                        false, false, false, false,
                        "pair=0,1 state=both_mics_active_metadata_unresolved");
                provisional = true;
            }
            // A choice naming the same position twice is rejected like no choice, so an accepted
            // Result always has two distinct stream positions.
            if (choice == null || choice.first == choice.second) {
                errors.addSuppressed(new IOException("route=" + route.id
                        + " source=" + AudioCaptureSupport.audioSourceName(source)
                        + " channels=" + Arrays.toString(channels)
                        + " opened with both physical microphones visible, but no independent PCM stream-position pair was found. mapping="
                        + mapping.summary
                        + " pair_matrix=" + analyzer.matrixSummary()));
                return null;
            }
            // The analyzer orders each pair by position, so Mic A's position may be the second.
            boolean swapped = choice.second == streamPositionA || choice.first == streamPositionB;
            int finalFirst = swapped ? choice.second : choice.first;
            int finalSecond = swapped ? choice.first : choice.second;
            // The same text is both logged and stored as Result.summary.
            String logMessage = "single_multichannel_group_capture=true source="
                    + AudioCaptureSupport.audioSourceName(source)
                    + " requested_route=" + route.id
                    + " requested_source_channels=" + Arrays.toString(channels)
                    + " stream_channels=" + opened.streamChannels
                    + " stream_position_A=" + finalFirst
                    + " stream_position_B=" + finalSecond
                    + " metadata_proven=" + mapping.isMetadataProven()
                    + " pcm_pair_verified=" + choice.independent
                    + " provisional_pcm_verification=" + provisional
                    + " selected_pair_evidence=" + choice.summary
                    + " physical_pair=" + MicrophoneCatalog.physicalPairSummary(
                    context, requestedA, requestedB)
                    + " mapping=" + mapping.summary
                    + " pair_matrix=" + analyzer.matrixSummary();
            // The key is built from both device ids, so each selected pair has its own log entry.
            AppDiagnostics.logChanged(
                    "grouped-mic-probe-success-" + requestedA.id + "-" + requestedB.id,
                    "GROUPED MIC STEREO", logMessage);
            Result result = new Result(opened, finalFirst, finalSecond, route,
                    mapping, logMessage);
            accepted = true;
            return result;
        } catch (Throwable failure) {
            // Catches Throwable so failures from opening, mapping or reading all become suppressed
            // entries, with the original kept as the cause.
            errors.addSuppressed(new IOException("route=" + route.id
                    + " source=" + AudioCaptureSupport.audioSourceName(source)
                    + " channels=" + Arrays.toString(channels)
                    + " failed: " + AppDiagnostics.compactThrowable(failure), failure));
            return null;
        } finally {
            // opened stays null when openExactSource threw, so there is nothing to release.
            if (opened != null && !accepted) AudioCaptureSupport.release(opened.record);
        }
    }

    /**
     * Feeds the probe samples captured at open, then reads more from the same record until the
     * target length is reached.
     */
    private static MultichannelPairAnalyzer collectPcmEvidence(
            AudioCaptureSupport.Opened opened, int sampleRateHz, int chunkFrames,
            boolean previewOnly) throws IOException {
        MultichannelPairAnalyzer analyzer =
                new MultichannelPairAnalyzer(sampleRateHz, opened.streamChannels);
        // The probe is interleaved, so frames are samples divided by channels; 960 samples on 4
        // channels give 240 frames.
        int probeFrames = opened.probe.length / opened.streamChannels;
        analyzer.accept(opened.probe, probeFrames);
        // Collect at least 200 ms of audio; streams with more than two channels
        // collect 333 ms when recording.
        int targetFrames = Math.max(probeFrames, opened.streamChannels > 2
                ? (previewOnly ? sampleRateHz / 5 : sampleRateHz / 3) : sampleRateHz / 5);
        // At 48000 Hz on a 4-channel recording the target is 16000 frames; with a 240-frame probe,
        // 15760 frames remain to read.
        int remainingFrames = targetFrames - probeFrames;
        if (remainingFrames > 0) {
            // Sized for interleaved samples: remaining frames times stream channels.
            short[] buffer = new short[remainingFrames * opened.streamChannels];
            // Timeout is the audio duration plus 750 ms, at least one second; 15760 frames at
            // 48000 Hz give 328 + 750 = 1078 ms.
            long waitMs = Math.max(1_000L, remainingFrames * 1_000L / sampleRateHz + 750L);
            AudioCaptureSupport.readFully(opened.record, buffer, buffer.length, waitMs,
                    previewOnly ? "grouped preview pair probe" : "grouped recording pair probe");
            analyzer.accept(buffer, remainingFrames);
        }
        return analyzer;
    }

    // Channel sets to try, in order: the full set (2 to 4 channels), the
    // fallback pair, then every other channel pair. Duplicates are skipped.
    static List<int[]> channelSets(MicrophoneCatalog.Device first,
            MicrophoneCatalog.Device second, int fallbackA, int fallbackB) {
        // The larger of the two device channel counts is clamped to 2..4; a maximum of 6 gives 4,
        // and a maximum of 1 still gives 2.
        int max = Math.max(MicrophoneCatalog.maxChannelCount(first),
                MicrophoneCatalog.maxChannelCount(second));
        int requestedChannels = Math.max(2, Math.min(MAX_PROBED_STREAM_CHANNELS, max));
        List<int[]> out = new ArrayList<>();
        // Keys are the sorted array text, so {1,0} and {0,1} count as one set; the list keeps
        // first-insertion order.
        Set<String> seen = new LinkedHashSet<>();
        int[] full = new int[requestedChannels];
        for (int channel = 0; channel < requestedChannels; channel++) {
            full[channel] = channel;
        }
        add(out, seen, full);
        // The fallback pair is used only when both indices are in range and distinct; with 2
        // channels a fallback of (1,0) sorts to [0,1], duplicates the full set and is dropped.
        if (fallbackA >= 0 && fallbackB >= 0
                && fallbackA < requestedChannels && fallbackB < requestedChannels
                && fallbackA != fallbackB) {
            add(out, seen, new int[]{fallbackA, fallbackB});
        }
        // With 4 channels this adds six pairs, minus any equal to the fallback; with 2 channels
        // the only pair equals the full set, so the list has one entry and phases 2 and 3 do
        // nothing.
        for (int left = 0; left < requestedChannels; left++) {
            for (int right = left + 1; right < requestedChannels; right++) {
                add(out, seen, new int[]{left, right});
            }
        }
        return out;
    }

    /**
     * Stores a sorted copy, so the caller's array is unchanged and every set in the list is
     * ascending.
     */
    private static void add(List<int[]> out, Set<String> seen, int[] requested) {
        int[] set = requested.clone();
        Arrays.sort(set);
        String key = Arrays.toString(set);
        if (seen.add(key)) out.add(set);
    }

    /**
     * Carries the open record out of open; whoever holds it is responsible for releasing
     * opened.record.
     */
    static final class Result {
        final AudioCaptureSupport.Opened opened;
        final int streamPositionA;
        final int streamPositionB;
        final MicrophoneCatalog.Device requestedRoute;
        final AudioCaptureSupport.SelectedPhysicalMapping physicalMapping;
        final String summary;

        Result(AudioCaptureSupport.Opened opened, int streamPositionA,
                int streamPositionB, MicrophoneCatalog.Device requestedRoute,
                AudioCaptureSupport.SelectedPhysicalMapping physicalMapping,
                String summary) {
            this.opened = opened;
            this.streamPositionA = streamPositionA;
            this.streamPositionB = streamPositionB;
            this.requestedRoute = requestedRoute;
            this.physicalMapping = physicalMapping;
            this.summary = summary;
        }
    }
}
