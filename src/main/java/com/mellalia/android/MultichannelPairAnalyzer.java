/*
 * Accumulates running energy and equality sums for every unordered pair of channels in an
 * interleaved PCM16 stream, then classifies each pair as duplicate, silent, independent or still
 * collecting. accept feeds each frame into per-pair Stats kept in the upper triangle of a square
 * array. choice, bestIndependent, bestProvisional and matrixSummary all run the same evaluate over
 * those sums, so their answers change only as more frames arrive. Pair selection gives the
 * currently active pair a small bias, so it is kept unless another pair scores clearly higher.
 */
package com.mellalia.android;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Bounded, per-pair evidence matrix for telling independent channel pairs from duplicates and silence. */
final class MultichannelPairAnalyzer {
    /**
     * A frame is skipped as inactive when both channels are below this magnitude; the same value
     * is the loud-channel threshold in the silent test.
     */
    private static final int MIN_ACTIVE_SAMPLE = 16;
    private final int streamChannels;
    private final int sampleRate;
    private final long minimumActiveSamples;
    /**
     * Only entries with first < second are allocated; the diagonal and lower triangle stay null,
     * so callers must order the two indices before indexing.
     */
    private final Stats[][] stats;

    MultichannelPairAnalyzer(int sampleRate, int streamChannels) {
        if (sampleRate <= 0) throw new IllegalArgumentException("sampleRate");
        if (streamChannels < 2) throw new IllegalArgumentException("streamChannels");
        this.sampleRate = sampleRate;
        this.streamChannels = streamChannels;
        // The readiness threshold is at least 2048 active samples, or an eighth of a second when
        // that is larger: 48000 Hz gives 6000, and 8000 Hz gives 2048.
        this.minimumActiveSamples = Math.max(2048L, (long) sampleRate / 8L);
        this.stats = new Stats[streamChannels][streamChannels];
        for (int first = 0; first < streamChannels; first++) {
            for (int second = first + 1; second < streamChannels; second++) {
                stats[first][second] = new Stats();
            }
        }
    }

    void accept(short[] interleaved, int frames) {
        if (interleaved == null) return;
        // Only whole frames are processed, capped by both the requested count and the buffer
        // length; a partial trailing frame is ignored, and a negative frames value processes
        // nothing.
        final int available = Math.min(frames, interleaved.length / streamChannels);
        for (int frame = 0; frame < available; frame++) {
            final int base = frame * streamChannels;
            // Each frame updates streamChannels·(streamChannels−1)/2 pairs, for example 6 pairs
            // for 4 channels.
            for (int first = 0; first < streamChannels; first++) {
                final short a = interleaved[base + first];
                for (int second = first + 1; second < streamChannels; second++) {
                    stats[first][second].accept(a, interleaved[base + second]);
                }
            }
        }
    }

    /**
     * Returns null for equal or out-of-range channels; argument order does not matter because the
     * indices are sorted into the upper triangle.
     */
    Choice choice(int firstChannel, int secondChannel) {
        if (firstChannel == secondChannel
                || firstChannel < 0
                || secondChannel < 0
                || firstChannel >= streamChannels
                || secondChannel >= streamChannels) {
            return null;
        }

        final int first = Math.min(firstChannel, secondChannel);
        final int second = Math.max(firstChannel, secondChannel);
        final Stats value = stats[first][second];
        if (value == null) return null;
        return evaluate(first, second, value);
    }

    Choice bestIndependent(int activeFirst, int activeSecond) {
        // Starts with an empty exclusion set, so every pair is eligible.
        return bestIndependent(activeFirst, activeSecond, new HashSet<String>());
    }

    /**
     * Returns the highest-scoring independent pair not listed in historicalDuplicates, or null
     * when none qualifies. Both the candidate and the incumbent get +0.05 when they are the active
     * pair, so the active pair keeps its place within that margin: if the active pair scores 6.00
     * and another pair scores 6.04, then 6.04 is not greater than 6.05 and the active pair stays.
     * The comparison is strict, so a tie between other pairs keeps the one found first.
     */
    Choice bestIndependent(int activeFirst, int activeSecond, Set<String> historicalDuplicates) {
        Choice best = null;
        for (int first = 0; first < streamChannels; first++) {
            for (int second = first + 1; second < streamChannels; second++) {
                final String key = key(first, second);
                if (historicalDuplicates != null && historicalDuplicates.contains(key)) {
                    continue;
                }
                final Choice candidate = evaluate(first, second, stats[first][second]);
                if (!candidate.independent) {
                    continue;
                }
                final double bias = samePair(first, second, activeFirst, activeSecond) ? 0.05 : 0.0;
                final double incumbentBias = best == null
                        ? 0.0
                        : samePair(best.first, best.second, activeFirst, activeSecond) ? 0.05 : 0.0;
                if (best == null || candidate.score + bias > best.score + incumbentBias) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Best pair that is currently neither a duplicate nor silent, whether or not enough samples
     * have been collected yet.
     */
    Choice bestProvisional(int activeFirst, int activeSecond) {
        Choice best = null;
        for (int first = 0; first < streamChannels; first++) {
            for (int second = first + 1; second < streamChannels; second++) {
                final Choice candidate = evaluate(first, second, stats[first][second]);
                // Unlike bestIndependent, pairs still collecting are eligible here, and their
                // score is a quarter of the full formula; no historical exclusion set is applied.
                if (candidate.duplicate || candidate.silent) continue;
                final double bias = samePair(first, second, activeFirst, activeSecond) ? 0.05 : 0.0;
                final double incumbentBias = best == null
                        ? 0.0
                        : samePair(best.first, best.second, activeFirst, activeSecond) ? 0.05 : 0.0;
                if (best == null || candidate.score + bias > best.score + incumbentBias) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Becomes true as soon as any single pair reaches minimumActiveSamples, whatever that pair's
     * classification.
     */
    boolean hasReadyPair() {
        for (int first = 0; first < streamChannels; first++) {
            for (int second = first + 1; second < streamChannels; second++) {
                if (stats[first][second].activeSamples >= minimumActiveSamples) return true;
            }
        }
        return false;
    }

    /**
     * Produces one summary per pair in index order, joined by " | ".
     */
    String matrixSummary() {
        final StringBuilder out = new StringBuilder();
        for (int first = 0; first < streamChannels; first++) {
            for (int second = first + 1; second < streamChannels; second++) {
                if (out.length() > 0) out.append(" | ");
                final Choice choice = evaluate(first, second, stats[first][second]);
                out.append(choice.summary);
            }
        }
        return out.toString();
    }

    private Choice evaluate(int first, int second, Stats value) {
        final long n = value.activeSamples;
        final boolean ready = n >= minimumActiveSamples;
        // This is the fraction of active samples where the two channels were bit-identical; it is
        // 0 when nothing is active, which avoids dividing by zero.
        final double equalRatio = n == 0 ? 0.0 : (double) value.equalSamples / (double) n;
        // Difference energy relative to total energy; the 1.0 floor keeps the ratio finite when
        // all sums are zero.
        final double differenceRatio = value.differenceEnergy
                / Math.max(1.0, value.firstEnergy + value.secondEnergy);
        // Correlation without mean removal, Σab/√(Σa²·Σb²), which lies in [−1, 1].
        final double normalizedCrossCorrelation = value.crossEnergy
                / Math.sqrt(Math.max(1.0, value.firstEnergy * value.secondEnergy));
        // Least-squares gain g that fits first ≈ g·second. The residual Σ(a − g·b)² is expanded
        // from the stored sums as Ea − 2g·Eab + g²·Eb. For second = 2·first, g = 0.5 and the
        // residual is 0, so scaled or inverted copies are caught even though exactDuplicate misses
        // them.
        final double fittedGain = value.crossEnergy / Math.max(1.0, value.secondEnergy);
        final double fittedResidual = value.firstEnergy
                - 2.0 * fittedGain * value.crossEnergy
                + fittedGain * fittedGain * value.secondEnergy;
        // Clamped at zero because floating-point cancellation in the expansion can leave a
        // slightly negative residual; the result is then scaled by the first channel's energy.
        final double fittedResidualRatio = Math.max(0.0, fittedResidual)
                / Math.max(1.0, value.firstEnergy);
        // RMS is taken over active samples only, so skipped quiet frames do not dilute it.
        final double firstRms = n == 0 ? 0.0 : Math.sqrt(value.firstEnergy / n);
        final double secondRms = n == 0 ? 0.0 : Math.sqrt(value.secondEnergy / n);

        // An exact duplicate needs at least 99.95% identical samples and practically zero
        // difference energy, and only once the pair is ready.
        final boolean exactDuplicate = ready
                && equalRatio >= 0.9995
                && differenceRatio <= 1e-8;
        final boolean scaledDuplicate = ready
                && Math.abs(normalizedCrossCorrelation) >= 0.999999
                && fittedResidualRatio <= 1e-6;
        final boolean duplicate = exactDuplicate || scaledDuplicate;
        // A pair is silent when one channel stays below 1 LSB RMS while the other reaches at least
        // 16, so one side is dead while the other carries signal. Two quiet channels fail this
        // test.
        final boolean silent = ready
                && Math.min(firstRms, secondRms) < 1.0
                && Math.max(firstRms, secondRms) >= MIN_ACTIVE_SAMPLE;
        final boolean independent = ready && !duplicate && !silent;
        // The residual term adds up to 4 and saturates at a ratio of 0.02. The difference term
        // adds up to 2 and saturates at 0.05. Decorrelation adds up to 1, and level adds up to
        // 0.25 at RMS 256, for a maximum of 7.25. Ready pairs that are not independent get −1.
        // Pairs still collecting get a quarter of the same sum, so they can still be ranked
        // provisionally.
        final double score = independent
                ? Math.min(1.0, fittedResidualRatio * 50.0) * 4.0
                + Math.min(1.0, differenceRatio * 20.0) * 2.0
                + Math.max(0.0, 1.0 - Math.min(1.0, Math.abs(normalizedCrossCorrelation)))
                + Math.min(1.0, Math.min(firstRms, secondRms) / 256.0) * 0.25
                : ready ? -1.0 : 0.25 * (
                        Math.min(1.0, fittedResidualRatio * 50.0) * 4.0
                                + Math.min(1.0, differenceRatio * 20.0) * 2.0
                                + Math.max(0.0, 1.0 - Math.min(1.0, Math.abs(normalizedCrossCorrelation)))
                                + Math.min(1.0, Math.min(firstRms, secondRms) / 256.0) * 0.25);
        // The first matching state wins, so a pair that meets both tests is reported as duplicate
        // rather than silent.
        final String state = duplicate
                ? "duplicate"
                : silent
                ? "silent"
                : independent
                ? "independent"
                : ready ? "ready_unresolved" : "collecting";
        // Locale.US keeps the decimal separator fixed whatever the device locale.
        final String summary = String.format(Locale.US,
                "pair=%d,%d state=%s active=%d equal=%.6f diff=%.9g corr=%.9f residual=%.9g rms=%.2f/%.2f score=%.6f",
                first, second, state, n, equalRatio, differenceRatio, normalizedCrossCorrelation,
                fittedResidualRatio, firstRms, secondRms, score);
        return new Choice(first, second, score, ready, independent, duplicate, silent, summary);
    }

    /**
     * Canonical "low:high" key, so (3,1) and (1,3) give "1:3"; this is the form looked up in
     * historicalDuplicates.
     */
    static String key(int first, int second) {
        final int low = Math.min(first, second);
        final int high = Math.max(first, second);
        return low + ":" + high;
    }

    /**
     * Order-insensitive equality of two channel pairs.
     */
    private static boolean samePair(int firstA, int secondA, int firstB, int secondB) {
        return Math.min(firstA, secondA) == Math.min(firstB, secondB)
                && Math.max(firstA, secondA) == Math.max(firstB, secondB);
    }

    /**
     * Running sums for one channel pair; only accept changes them and only evaluate reads them.
     */
    private static final class Stats {
        long activeSamples;
        long equalSamples;
        double firstEnergy;
        double secondEnergy;
        double crossEnergy;
        double differenceEnergy;

        void accept(short rawFirst, short rawSecond) {
            final int first = rawFirst;
            final int second = rawSecond;
            // Frames where both channels are below 16 in magnitude add nothing to any sum or
            // count; for example (10, −5) is skipped, while (10, 20) is counted.
            if (Math.abs(first) < MIN_ACTIVE_SAMPLE && Math.abs(second) < MIN_ACTIVE_SAMPLE) {
                return;
            }
            activeSamples++;
            if (first == second) equalSamples++;
            final double a = first;
            final double b = second;
            firstEnergy += a * a;
            secondEnergy += b * b;
            crossEnergy += a * b;
            final double difference = a - b;
            differenceEnergy += difference * difference;
        }
    }

    /**
     * Immutable result of one evaluation; summary is the formatted line used by matrixSummary.
     */
    static final class Choice {
        final int first;
        final int second;
        final double score;
        final boolean ready;
        final boolean independent;
        final boolean duplicate;
        final boolean silent;
        final String summary;

        Choice(
                int first,
                int second,
                double score,
                boolean ready,
                boolean independent,
                boolean duplicate,
                boolean silent,
                String summary) {
            this.first = first;
            this.second = second;
            this.score = score;
            this.ready = ready;
            this.independent = independent;
            this.duplicate = duplicate;
            this.silent = silent;
            this.summary = summary;
        }

        String key() {
            return MultichannelPairAnalyzer.key(first, second);
        }
    }
}
