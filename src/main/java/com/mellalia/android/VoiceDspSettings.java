/*
 * Holds one immutable set of voice-chain options, clamping every numeric field into its range at
 * construction so the processor never receives an out-of-range cutoff, strength or averaging time.
 * The processor reads these flags and the derived predicates on every block.
 */
package com.mellalia.android;

/** Immutable settings for the voice processing chain. */
final class VoiceDspSettings {
    static final int HP_MIN_HZ = 40, HP_MAX_HZ = 300;
    static final int LP_MIN_HZ = 3_000, LP_MAX_HZ = 18_000;
    static final int AVERAGE_MIN_MS = 100, AVERAGE_MAX_MS = 2_000;

    /**
     * noiseReduction alone does not enable the reducer; noiseActive also needs a nonzero strength.
     */
    final boolean highPass, lowPass, noiseReduction;
    final int highPassHz, lowPassHz, noiseStrength, averagingMs;

    VoiceDspSettings(boolean highPass, boolean lowPass, boolean noiseReduction,
            int highPassHz, int lowPassHz, int noiseStrength, int averagingMs) {
        this.highPass = highPass; this.lowPass = lowPass; this.noiseReduction = noiseReduction;
        // Out-of-range values move to the nearest bound: a 20 Hz high-pass becomes 40 Hz and a 20
        // kHz low-pass becomes 18 kHz.
        this.highPassHz = clamp(highPassHz, HP_MIN_HZ, HP_MAX_HZ);
        this.lowPassHz = clamp(lowPassHz, LP_MIN_HZ, LP_MAX_HZ);
        this.noiseStrength = clamp(noiseStrength, 0, 100);
        this.averagingMs = clamp(averagingMs, AVERAGE_MIN_MS, AVERAGE_MAX_MS);
    }

    /**
     * Noise reduction is off here, yet strength 35 is kept so enabling the switch with these
     * values gives 35%.
     */
    static VoiceDspSettings defaults() { return new VoiceDspSettings(true, true, false, 80, 14_000, 35, 500); }
    static VoiceDspSettings bypass() { return new VoiceDspSettings(false, false, false, 80, 14_000, 0, 500); }

    boolean noiseActive() { return noiseReduction && noiseStrength > 0; }
    /**
     * True only when no stage would change the signal, letting the processor skip its sample loop.
     */
    boolean isBypass() { return !highPass && !lowPass && !noiseActive(); }

    /**
     * HP4 and LP4 name the fourth-order filters made of two cascaded sections each; disabled
     * stages print off.
     */
    String summary() {
        return "HP4=" + (highPass ? highPassHz + "Hz" : "off")
                + " LP4=" + (lowPass ? lowPassHz + "Hz" : "off")
                + " spectralNR=" + (noiseActive() ? noiseStrength + "%" : "off")
                + " noise_averaging=" + averagingMs + "ms";
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
