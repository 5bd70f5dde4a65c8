/*
 * Converts a user boost given in tenths of a decibel (0 to 200, i.e. 0.0 to 20.0 dB) into a Q16
 * fixed-point multiplier, applies it to 16-bit PCM with saturation, and shifts a dBFS reading and
 * a label by the same boost. Callers convert with q16FromTenthsDb and pass the result to
 * applyInPlace. Every method clamps the tenths value on its own, so out-of-range input is always
 * pulled into 0..200.
 */
package com.mellalia.android;

import java.util.Locale;

final class MasterGain {
    static final int MIN_TENTHS_DB = 0;
    static final int MAX_TENTHS_DB = 200;
    static final int UNITY_Q16 = 65_536;

    private MasterGain() {}

    static int clampTenthsDb(int tenthsDb) {
        return Math.max(MIN_TENTHS_DB, Math.min(MAX_TENTHS_DB, tenthsDb));
    }

    /**
     * The decibel value is converted with 10^(dB/20), then scaled by 65536 and rounded. Example:
     * 60 tenths is 6 dB, about 1.9953, giving 130762. The largest value, 200 tenths, gives exactly
     * 655360. The lower bound makes 0 tenths map to exactly unity.
     */
    static int q16FromTenthsDb(int tenthsDb) {
        int clamped = clampTenthsDb(tenthsDb);
        double linear = Math.pow(10.0, (clamped / 10.0) / 20.0);
        long q16 = Math.round(linear * UNITY_Q16);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(UNITY_Q16, q16));
    }

    /**
     * Applies a Q16 fixed-point gain above unity, rounding half away from zero
     * and hard clipping to the 16-bit range. Returns the number of clipped samples.
     */
    static long applyInPlace(short[] samples, int count, int gainQ16) {
        if (samples == null) throw new NullPointerException("samples");
        if (count < 0 || count > samples.length) throw new IllegalArgumentException(
                "count=" + count + " length=" + samples.length);
        // A gain at or below unity returns before the loop and leaves the samples untouched, so
        // attenuation is never applied here.
        if (gainQ16 <= UNITY_Q16 || count == 0) return 0L;
        long clipped = 0L;
        for (int i = 0; i < count; i++) {
            long value = samples[i];
            // Even 32768 times Integer.MAX_VALUE fits in a long, so this product cannot overflow.
            long product = value * (long) gainQ16;
            long magnitude = product >= 0 ? product : -product;
            // Rounding the magnitude and then restoring the sign rounds halves away from zero.
            // Example: -3 at gain 1.5 (98304) gives -294912, then (294912 + 32768) >> 16 = 5, so
            // the result is -5.
            long rounded = (magnitude + 32_768L) >> 16;
            long signed = product >= 0 ? rounded : -rounded;
            if (signed > Short.MAX_VALUE) {
                samples[i] = Short.MAX_VALUE;
                clipped++;
            } else if (signed < Short.MIN_VALUE) {
                samples[i] = Short.MIN_VALUE;
                clipped++;
            } else {
                samples[i] = (short) signed;
            }
        }
        return clipped;
    }

    /** Returns the dBFS level after the gain, clamped to [-120, 0]. */
    static double adjustedDbfs(double rawDbfs, int tenthsDb) {
        // Non-finite input reports the -120 floor rather than propagating NaN or infinity.
        if (Double.isNaN(rawDbfs) || Double.isInfinite(rawDbfs)) return -120.0;
        // The boost adds directly in dB. Example: -30 dBFS with 60 tenths gives -24.
        double adjusted = rawDbfs + (clampTenthsDb(tenthsDb) / 10.0);
        return Math.max(-120.0, Math.min(0.0, adjusted));
    }

    static String formatDb(int tenthsDb) {
        // The clamp keeps the value non-negative, so the "+" prefix is always correct. Locale.US
        // keeps a period as the decimal separator.
        return String.format(Locale.US, "+%.1f dB", clampTenthsDb(tenthsDb) / 10.0);
    }
}
