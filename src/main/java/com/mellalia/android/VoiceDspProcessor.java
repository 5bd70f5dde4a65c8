/*
 * Filters 16-bit PCM voice audio in place through an optional high-pass stage, an optional
 * low-pass stage and an optional spectral noise reducer. Each channel keeps its own filter and
 * reducer state. Callers hand in settings through setSettings, which lets every Channel reset only
 * the state whose switch changed. Blocks then go through processMono or processStereo, and the
 * current settings object is read on every block. Each filter is two cascaded Biquad sections, and
 * the reducer is a windowed FFT overlap-add stage with 1023 samples of delay whose output is
 * cross-faded in and out when it is switched.
 */
package com.mellalia.android;

import java.util.Arrays;

/** Voice processing chain. Stereo is processed independently per channel. */
final class VoiceDspProcessor {
    private final int sampleRate;
    private VoiceDspSettings settings;
    /**
     * Index 0 serves mono and the left channel, index 1 only the right; processMono never touches
     * index 1, so its state stays as it was.
     */
    private final Channel[] channel = new Channel[2];

    VoiceDspProcessor(int sampleRate, VoiceDspSettings initial) {
        // Only these two rates are accepted; filter coefficients, reducer time constants and
        // crossfade length are all derived from the rate fixed here.
        if (sampleRate != 44_100 && sampleRate != 48_000)
            throw new IllegalArgumentException("Unsupported DSP sample rate " + sampleRate);
        this.sampleRate = sampleRate;
        channel[0] = new Channel(sampleRate);
        channel[1] = new Channel(sampleRate);
        // Called while settings is still null, so each channel treats this as a first
        // configuration and clears all filter state.
        setSettings(initial);
    }

    VoiceDspSettings settings() { return settings; }

    void setSettings(VoiceDspSettings next) {
        if (next == null) throw new NullPointerException("DSP settings");
        // The previous settings are kept so channels can compare switches and reset only what was
        // toggled; coefficients are recomputed every time.
        VoiceDspSettings before = settings;
        settings = next;
        for (Channel c : channel) c.configure(before, next);
    }

    /**
     * Clears every filter and reducer history; if the reducer is active it restarts its warmup and
     * fade-in as if just switched on.
     */
    void reset() { for (Channel c : channel) c.reset(); }

    /**
     * Only the first frames entries are rewritten; a frame count of zero leaves the buffer
     * untouched.
     */
    void processMono(short[] samples, int frames) {
        check(samples, frames);
        channel[0].process(samples, frames, settings);
    }

    void processStereo(short[] left, short[] right, int frames) {
        check(left, frames);
        check(right, frames);
        channel[0].process(left, frames, settings);
        channel[1].process(right, frames, settings);
    }

    /**
     * Rejects a null buffer or a frame count outside 0..length; stereo calls check both buffers
     * before either is changed.
     */
    private static void check(short[] data, int frames) {
        if (data == null || frames < 0 || frames > data.length)
            throw new IllegalArgumentException("Invalid DSP PCM buffer");
    }

    /**
     * Per-channel state: four biquads, one reducer and three countdowns that sequence the
     * reducer's warmup, fade-in and fade-out.
     */
    private static final class Channel {
        private final Biquad hp1 = new Biquad(), hp2 = new Biquad();
        private final Biquad lp1 = new Biquad(), lp2 = new Biquad();
        private final SpectralNoiseReducer denoiser;
        /**
         * About 10 ms of samples with a floor of 64: 441 at 44.1 kHz, 480 at 48 kHz.
         */
        private final int crossfadeSamples;
        private VoiceDspSettings current;
        /**
         * Counters in samples: warmup passes the dry signal while the reducer fills its
         * 1023-sample delay, fadeIn then blends wet in, and fadeOut blends wet out after switching
         * off.
         */
        private int fadeInSamples, fadeOutSamples, warmupSamples;

        Channel(int sampleRate) {
            denoiser = new SpectralNoiseReducer(sampleRate);
            crossfadeSamples = Math.max(64, sampleRate / 100);
        }

        void configure(VoiceDspSettings prior, VoiceDspSettings next) {
            // Filter history is cleared only when a stage is switched on or off, so changing just
            // the cutoff keeps the running state.
            if (prior == null || prior.highPass != next.highPass) { hp1.reset(); hp2.reset(); }
            if (prior == null || prior.lowPass != next.lowPass) { lp1.reset(); lp2.reset(); }
            // Coefficients are refreshed even for disabled stages so they are ready when the stage
            // is enabled; the rate is read from the reducer because Channel keeps no copy.
            hp1.setCutoff(true, next.highPassHz, denoiser.sampleRate); hp2.setCutoff(true, next.highPassHz, denoiser.sampleRate);
            lp1.setCutoff(false, next.lowPassHz, denoiser.sampleRate); lp2.setCutoff(false, next.lowPassHz, denoiser.sampleRate);

            // Crossfade state changes only when noiseActive flips: switching on restarts the
            // reducer from empty, switching off starts a fade-out that keeps the reducer running.
            if (prior == null || prior.noiseActive() != next.noiseActive()) {
                if (next.noiseActive()) {
                    denoiser.reset(); warmupSamples = SpectralNoiseReducer.LATENCY;
                    fadeInSamples = crossfadeSamples; fadeOutSamples = 0;
                } else if (prior != null && prior.noiseActive()) {
                    fadeOutSamples = crossfadeSamples; warmupSamples = 0; fadeInSamples = 0;
                }
            }
            current = next;
            // Time constant and gain floor follow the new settings even while noise reduction is
            // off, so they are current when it is next enabled.
            denoiser.configure(next.averagingMs, next.noiseStrength);
        }

        void reset() {
            hp1.reset(); hp2.reset(); lp1.reset(); lp2.reset(); denoiser.reset();
            fadeOutSamples = 0;
            fadeInSamples = (current != null && current.noiseActive()) ? crossfadeSamples : 0;
            warmupSamples = (current != null && current.noiseActive()) ? SpectralNoiseReducer.LATENCY : 0;
        }

        void process(short[] samples, int frames, VoiceDspSettings cfg) {
            // With every stage off and no fade-out pending the buffer is left untouched, without
            // clamping; a pending fade-out keeps the loop running so the wet signal can ramp down.
            if (cfg.isBypass() && fadeOutSamples == 0) return;
            boolean hp = cfg.highPass, lp = cfg.lowPass, nr = cfg.noiseActive();
            for (int i = 0; i < frames; i++) {
                double s = samples[i];
                // Each enabled filter runs as two cascaded second-order sections, hp1 feeding hp2
                // and lp1 feeding lp2.
                if (hp) s = hp2.process(hp1.process(s));
                if (lp) s = lp2.process(lp1.process(s));

                if (nr || fadeOutSamples > 0) {
                    // The reducer is fed on every sample while active or fading out, including
                    // during warmup, so its delay line and noise estimate stay continuous.
                    double wet = denoiser.process(s);
                    if (nr && warmupSamples > 0) {
                        // FFT latency is input to output by 1023 samples. Do not emit a wet zero prefix.
                        warmupSamples--;
                    } else if (nr && fadeInSamples > 0) {
                        // k rises from 0 to 1 - 1/crossfade: at 48 kHz the first fade-in sample is
                        // all dry and the 480th is 479/480 wet.
                        double k = 1.0 - ((double) fadeInSamples / (double) crossfadeSamples);
                        s = s * (1.0 - k) + wet * k;
                        fadeInSamples--;
                    } else if (!nr && fadeOutSamples > 0) {
                        // k falls from 1 to 1/crossfade, so the first sample after switching off
                        // is all wet and the last is mostly dry.
                        double k = (double) fadeOutSamples / (double) crossfadeSamples;
                        s = s * (1.0 - k) + wet * k;
                        fadeOutSamples--;
                    } else if (nr) s = wet;
                }
                // Rounded and saturated to 16 bits; a NaN or infinite value becomes zero.
                samples[i] = clamp16(s);
            }
        }
    }

    /**
     * Second-order section with quality factor 1/sqrt(2), run in transposed direct form II with
     * state values z1 and z2.
     */
    private static final class Biquad {
        private double b0, b1, b2, a1, a2, z1, z2;
        void setCutoff(boolean highPass, int hz, int fs) {
            // Normalised angular frequency; 80 Hz at 48 kHz gives w0 of about 0.01047 rad.
            double w0 = 2.0 * Math.PI * hz / fs;
            double cos = Math.cos(w0), sin = Math.sin(w0);
            double alpha = sin / Math.sqrt(2.0), a0 = 1.0 + alpha;
            // All coefficients are divided by a0 so the recurrence needs no leading denominator;
            // high-pass and low-pass share a1 and a2 and differ only in the numerator.
            if (highPass) { b0 = (1.0 + cos) / (2.0 * a0); b1 = -(1.0 + cos) / a0; b2 = b0; }
            else { b0 = (1.0 - cos) / (2.0 * a0); b1 = (1.0 - cos) / a0; b2 = b0; }
            a1 = (-2.0 * cos) / a0; a2 = (1.0 - alpha) / a0;
        }
        double process(double x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2; z2 = b2 * x - a2 * y;
            // State values below 1e-20 are flushed to zero so a decaying tail does not drift into
            // denormal numbers.
            if (Math.abs(z1) < 1.0e-20) z1 = 0.0; if (Math.abs(z2) < 1.0e-20) z2 = 0.0;
            return y;
        }
        void reset() { z1 = 0.0; z2 = 0.0; }
    }

    /**
     * Short-time spectral suppressor: 1024-sample Hann frames every 256 samples (75% overlap), a
     * per-bin noise-floor tracker, a smoothed Wiener-style gain and weighted overlap-add
     * resynthesis.
     */
    private static final class SpectralNoiseReducer {
        /**
         * LATENCY is the input-to-output delay; RING holds two frames of output sums so frames
         * still being added never overwrite unread slots.
         */
        private static final int N = 1024, LATENCY = N - 1, HOP = 256, RING = 2048;
        final int sampleRate;
        private final double[] input = new double[N];
        private final double[] overlap = new double[RING];
        private final double[] weights = new double[RING];
        private final double[] re = new double[N];
        private final double[] im = new double[N];
        private final double[] window = new double[N];
        private final double[] noise = new double[N / 2 + 1];
        private final double[] average = new double[N / 2 + 1];
        private final double[] gainSmooth = new double[N / 2 + 1];
        private final double[] cos = new double[N / 2];
        private final double[] sin = new double[N / 2];
        private double alpha, gainFloor; private long time; private boolean initialized;

        SpectralNoiseReducer(int sampleRate) {
            this.sampleRate = sampleRate;
            // The half-sample offset leaves no exact zero at either end of the window, so edge
            // samples keep a nonzero weight in the overlap-add.
            for (int i = 0; i < N; i++) window[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * (i + 0.5) / N);
            // Twiddle tables cover the first half circle; shorter butterfly lengths index them
            // with a stride.
            for (int i = 0; i < N / 2; i++) {
                cos[i] = Math.cos(2.0 * Math.PI * i / N);
                sin[i] = Math.sin(2.0 * Math.PI * i / N);
            }
            reset();
        }

        /**
         * At 500 ms and 48 kHz, alpha = exp(-256/24000) ≈ 0.9894 per hop; strength 35 gives a
         * floor of 10^(-6.3/20) ≈ 0.484, strength 100 about 0.126. averagingMs is at least 100
         * through VoiceDspSettings, so the division is finite.
         */
        void configure(int averagingMs, int noiseStrength) {
            double seconds = averagingMs / 1000.0;
            // Noise-floor averaging time constant.
            alpha = Math.exp(-HOP / (sampleRate * seconds));
            // 0..100% maps to at most 18 dB of additional suppression.
            gainFloor = Math.pow(10.0, -(18.0 * (noiseStrength / 100.0)) / 20.0);
        }

        /**
         * gainSmooth restarts at unity, and initialized=false makes the next frame seed the noise
         * estimate afresh.
         */
        void reset() {
            Arrays.fill(input, 0.0); Arrays.fill(overlap, 0.0); Arrays.fill(weights, 0.0);
            Arrays.fill(noise, 0.0); Arrays.fill(average, 0.0); Arrays.fill(gainSmooth, 1.0);
            time = 0L; initialized = false;
        }

        /**
         * Stores one sample and returns the output for the sample LATENCY calls earlier, zero for
         * the first 1023 calls. A frame is analysed when its last sample arrives: at pos 1023 the
         * frame 0..1023, at 1279 the frame 256..1279. By the time slot pos-1023 is read, every
         * frame covering it has been added, so the sum divided by the squared-window weights is
         * final, and the slot is cleared for reuse.
         */
        double process(double x) {
            long pos = time++;
            input[(int) (pos % N)] = x;
            if (pos >= LATENCY && (pos - LATENCY) % HOP == 0L) transformFrame(pos - LATENCY);
            if (pos < LATENCY) return 0.0;
            int out = (int) ((pos - LATENCY) % RING);
            double w = weights[out];
            double y = w > 1.0e-12 ? overlap[out] / w : 0.0;
            overlap[out] = 0.0; weights[out] = 0.0;
            return y;
        }

        /**
         * input is circular, so (start + i) % N unrolls the frame oldest first; gains are computed
         * for bins 0..512 and copied to mirror bins to keep the spectrum conjugate-symmetric and
         * the inverse real.
         */
        private void transformFrame(long start) {
            for (int i = 0; i < N; i++) {
                re[i] = input[(int) ((start + i) % N)] * window[i];
                im[i] = 0.0;
            }
            fft(false);
            for (int k = 0; k <= N / 2; k++) {
                double power = re[k] * re[k] + im[k] * im[k];
                // The first frame seeds the average with its own power and the noise estimate at
                // 15% of it.
                if (!initialized) {
                    average[k] = power; noise[k] = power * 0.15;
                } else {
                    average[k] = alpha * average[k] + (1.0 - alpha) * power;
                    // Adapt faster while the bin stays below 1.6x its local mean; avoid learning speech peaks.
                    double rise = (1.0 - alpha) * (power < average[k] * 1.6 ? 0.80 : 0.02);
                    // With alpha 0.9894 the gap weight is 0.0106: downward moves use the 0.02
                    // minimum, upward moves 0.0085 below 1.6x the mean and 0.0002 above it.
                    double fall = Math.max(0.02, 1.0 - alpha);
                    noise[k] += (power < noise[k] ? fall : rise) * (power - noise[k]);
                }
                // At a noise-to-average ratio of 0.8 or more the Wiener term is zero and the gain
                // heads for gainFloor; at 0.4 with floor 0.484 the target is about 0.849. The gain
                // moves a quarter of the way to its target each frame.
                double snr = noise[k] / (average[k] + 1.0e-12);
                double wiener = Math.sqrt(Math.max(0.0, 1.0 - 1.25 * snr));
                double target = gainFloor + (1.0 - gainFloor) * wiener;
                gainSmooth[k] += (target - gainSmooth[k]) * 0.25;
                double g = gainSmooth[k];
                re[k] *= g; im[k] *= g;
                if (k > 0 && k < N / 2) { re[N - k] *= g; im[N - k] *= g; }
            }
            initialized = true;
            // After the inverse transform each frame is windowed again, and weights collects the
            // same squared window so process can divide out the overlap sum.
            fft(true);
            for (int i = 0; i < N; i++) {
                int pos = (int) ((start + i) % RING);
                double win = window[i];
                overlap[pos] += re[i] * win;
                weights[pos] += win * win;
            }
        }

        /**
         * In-place radix-2 transform over re and im, valid only because N is a power of two; the
         * first loop applies the bit-reversal permutation, the second runs butterflies of length 2
         * up to N.
         */
        private void fft(boolean inverse) {
            for (int i = 1, j = 0; i < N; i++) {
                int bit = N >>> 1;
                for (; (j & bit) != 0; bit >>>= 1) j ^= bit;
                j ^= bit;
                if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
            }
            for (int len = 2; len <= N; len <<= 1) {
                int half = len >>> 1, strideIndex = N / len;
                for (int base = 0; base < N; base += len) {
                    for (int j = 0; j < half; j++) {
                        int k = j * strideIndex;
                        // Forward uses e^(-i theta), inverse e^(+i theta); strideIndex maps j into
                        // the N-point table, so length 4 uses indices 0 and 256.
                        double wc = cos[k], ws = inverse ? sin[k] : -sin[k];
                        int a = base + j, b = a + half;
                        double tr = re[b] * wc - im[b] * ws, ti = im[b] * wc + re[b] * ws;
                        re[b] = re[a] - tr; im[b] = im[a] - ti;
                        re[a] += tr; im[a] += ti;
                    }
                }
            }
            // Only the inverse scales by 1/N, so a forward then inverse pass returns the input.
            if (inverse) for (int i = 0; i < N; i++) { re[i] /= N; im[i] /= N; }
        }
    }

    private static short clamp16(double v) { if (Double.isNaN(v) || Double.isInfinite(v)) return 0; return v > Short.MAX_VALUE ? Short.MAX_VALUE : v < Short.MIN_VALUE ? Short.MIN_VALUE : (short) Math.round(v); }
}
