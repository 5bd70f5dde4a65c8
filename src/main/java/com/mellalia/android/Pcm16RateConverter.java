/*
 * Resamples 16-bit PCM between two positive rates by linear interpolation, carrying a fractional
 * read position and the last input frame across calls so consecutive blocks join without phase
 * jumps. Positions are exact rationals: nextInputNumerator/outputRate is where the next output
 * sample falls, measured in input frames from the start of the next block; a negative position
 * lies between the previous block's last frame and the next block's first. maxOutputFrames sizes
 * output buffers, and convertMono and convertDualMono both advance the same state, so one instance
 * follows one stream's clock. reset puts the phase back to zero.
 */
package com.mellalia.android;

/** Continuous-phase PCM16 sample-rate conversion with linear interpolation. */
final class Pcm16RateConverter {
    private final int inputRate;
    private final int outputRate;
    /**
     * Position of the next output sample, in units of 1/outputRate input frames, measured from the
     * first frame of the next block.
     */
    private long nextInputNumerator;
    /** The last frame of the previous block, per channel, for positions that fall before a block. */
    private short previousLeft;
    private short previousRight;

    Pcm16RateConverter(int inputRate, int outputRate) {
        if (inputRate <= 0 || outputRate <= 0) {
            throw new IllegalArgumentException("sample rates must be positive");
        }
        this.inputRate = inputRate;
        this.outputRate = outputRate;
        reset();
    }

    void reset() {
        nextInputNumerator = 0L;
    }

    boolean isBypass() {
        return inputRate == outputRate;
    }

    int maxOutputFrames(int inputFrames) {
        if (inputFrames < 0) throw new IllegalArgumentException("inputFrames < 0");
        if (inputFrames == 0) return 0;
        if (isBypass()) return inputFrames;
        // This is the ceiling of inputFrames·outputRate/inputRate plus 4 frames of margin for the
        // carried phase; 441 frames at 44100→48000 gives 480 + 4 = 484.
        final long estimate = ((long) inputFrames * outputRate + inputRate - 1L) / inputRate + 4L;
        if (estimate > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("output frame estimate too large");
        }
        return (int) estimate;
    }

    int convertMono(short[] input, int inputFrames, short[] output) {
        checkMono(input, inputFrames, output);
        if (isBypass()) {
            System.arraycopy(input, 0, output, 0, inputFrames);
            return inputFrames;
        }

        long sourceNumerator = nextInputNumerator;
        // This is the last position readable within this block. Frame left+1 is read only when the
        // fraction is non-zero, so a position landing exactly on the last frame is still emitted.
        // With zero input frames the bound is negative and nothing is written.
        final long inputNumeratorEnd = (long) (inputFrames - 1) * outputRate;
        int written = 0;
        while (sourceNumerator <= inputNumeratorEnd) {
            // Each output step advances inputRate/outputRate input frames. For 48000→44100, the
            // second output has numerator 48000, so left is 1 and the fraction is 3900, blending
            // frames 1 and 2 by 40200:3900.
            final int left = sourceNumerator < 0 ? -1 : (int) (sourceNumerator / outputRate);
            final int fraction = (int) (sourceNumerator - (long) left * outputRate);
            final short right = fraction == 0 ? input[left] : input[left + 1];
            output[written++] = clamp16(interpolate(left < 0 ? previousLeft : input[left], right, fraction, outputRate));
            sourceNumerator += inputRate;
        }
        // Subtracts this block's length in the same units, so the carried position is measured
        // from the next block's first frame.
        nextInputNumerator = sourceNumerator - (long) inputFrames * outputRate;
        if (inputFrames > 0) previousLeft = input[inputFrames - 1];
        return written;
    }

    int convertDualMono(
            short[] leftInput,
            short[] rightInput,
            int inputFrames,
            short[] leftOutput,
            short[] rightOutput) {
        checkMono(leftInput, inputFrames, leftOutput);
        checkMono(rightInput, inputFrames, rightOutput);
        if (isBypass()) {
            System.arraycopy(leftInput, 0, leftOutput, 0, inputFrames);
            System.arraycopy(rightInput, 0, rightOutput, 0, inputFrames);
            return inputFrames;
        }

        long sourceNumerator = nextInputNumerator;
        final long inputNumeratorEnd = (long) (inputFrames - 1) * outputRate;
        int written = 0;
        while (sourceNumerator <= inputNumeratorEnd) {
            // One shared numerator drives both channels, so the left and right outputs stay
            // sample-aligned.
            final int left = sourceNumerator < 0 ? -1 : (int) (sourceNumerator / outputRate);
            final int fraction = (int) (sourceNumerator - (long) left * outputRate);
            final short leftRight = fraction == 0 ? leftInput[left] : leftInput[left + 1];
            final short rightRight = fraction == 0 ? rightInput[left] : rightInput[left + 1];
            leftOutput[written] = clamp16(interpolate(left < 0 ? previousLeft : leftInput[left], leftRight, fraction, outputRate));
            rightOutput[written] = clamp16(interpolate(left < 0 ? previousRight : rightInput[left], rightRight, fraction, outputRate));
            written++;
            sourceNumerator += inputRate;
        }
        nextInputNumerator = sourceNumerator - (long) inputFrames * outputRate;
        if (inputFrames > 0) {
            previousLeft = leftInput[inputFrames - 1];
            previousRight = rightInput[inputFrames - 1];
        }
        return written;
    }

    /**
     * Rejects null buffers and frame counts outside the input array; the output array is only
     * checked for being empty.
     */
    private static void checkMono(short[] input, int inputFrames, short[] output) {
        if (input == null || output == null) throw new NullPointerException("PCM buffer is null");
        if (inputFrames < 0 || inputFrames > input.length) {
            throw new IllegalArgumentException("invalid input frame count " + inputFrames);
        }
        if (output.length == 0 && inputFrames > 0) {
            throw new IllegalArgumentException("output buffer is empty");
        }
    }

    /**
     * Integer weighted average in long arithmetic, (left·(R−f) + right·f)/R, truncated toward
     * zero; left 100, right 200 and f = R/2 give 150.
     */
    private static int interpolate(short left, short right, int fraction, int outputRate) {
        if (fraction == 0) return left;
        final long weightedSum = (long) left * (outputRate - fraction) + (long) right * fraction;
        return (int) (weightedSum / outputRate);
    }

    private static short clamp16(int value) {
        if (value > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (value < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) value;
    }
}
