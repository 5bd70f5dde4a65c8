package com.mellalia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AudioRulesTest {
    private static MicrophoneCatalog.MicOption option(int id, int type, int channel, boolean capture) {
        return new MicrophoneCatalog.MicOption(id, type, channel, 2, capture, id + "/" + channel);
    }

    @Test
    public void catalogPrefersBuiltInChannelZeroAndItsOtherChannel() {
        List<MicrophoneCatalog.MicOption> options = Arrays.asList(
                option(30, MicrophoneCatalog.TYPE_USB_DEVICE, 0, true),
                option(40, MicrophoneCatalog.TYPE_FM_TUNER, -1, false),
                option(10, MicrophoneCatalog.TYPE_BUILTIN_MIC, 1, true),
                option(10, MicrophoneCatalog.TYPE_BUILTIN_MIC, 0, true));
        assertFalse(options.get(1).recordable);
        assertEquals(3, MicrophoneCatalog.preferredDefaultPosition(options));
        assertEquals(2, MicrophoneCatalog.preferredPartnerPosition(options, 3));
        assertEquals(0, MicrophoneCatalog.preferredPartnerPosition(options, 0));
        assertEquals(2, MicrophoneCatalog.preferredPartnerPosition(options, 9));
        assertEquals(0, MicrophoneCatalog.preferredDefaultPosition(options.subList(0, 2)));
        assertEquals(1, MicrophoneCatalog.preferredDefaultPosition(
                Arrays.asList(options.get(1), options.get(0))));
    }

    @Test
    public void masterGainClampsAndSaturates() {
        assertEquals(0, MasterGain.clampTenthsDb(-5));
        assertEquals(200, MasterGain.clampTenthsDb(250));
        assertEquals(655_360, MasterGain.q16FromTenthsDb(999));
        assertEquals(MasterGain.UNITY_Q16, MasterGain.q16FromTenthsDb(-10));
        short[] samples = {1000, 20_000, -20_000, 0};
        assertEquals(2L, MasterGain.applyInPlace(samples, 4, MasterGain.q16FromTenthsDb(60)));
        assertArrayEquals(new short[] {1995, Short.MAX_VALUE, Short.MIN_VALUE, 0}, samples);
        assertEquals(-5.5, MasterGain.adjustedDbfs(-12.0, 65), 1e-9);
        assertEquals(0.0, MasterGain.adjustedDbfs(-1.0, 200), 1e-9);
        assertEquals("+6.5 dB", MasterGain.formatDb(65));
    }

    @Test
    public void voiceDspSettingsClampToTheirRanges() {
        VoiceDspSettings settings = new VoiceDspSettings(true, true, true, 20, 20_000, 150, 5_000);
        assertEquals(40, settings.highPassHz);
        assertEquals(18_000, settings.lowPassHz);
        assertEquals(100, settings.noiseStrength);
        assertEquals(2_000, settings.averagingMs);
        assertTrue(settings.noiseActive());
        assertFalse(new VoiceDspSettings(true, true, true, 400, 1_000, 0, 10).noiseActive());
        assertEquals(300, new VoiceDspSettings(true, true, true, 400, 1_000, 0, 10).highPassHz);
    }

    @Test
    public void pairAnalyzerTellsDuplicateSilentAndIndependentChannelsApart() {
        int rate = 48_000;
        int frames = rate / 2;
        short[] pcm = new short[frames * 4];
        for (int i = 0; i < frames; i++) {
            short a = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            pcm[i * 4] = a;
            pcm[i * 4 + 1] = a;
            pcm[i * 4 + 2] = 0;
            pcm[i * 4 + 3] = (short) (4000 * Math.sin(2 * Math.PI * 660 * i / rate));
        }
        MultichannelPairAnalyzer analyzer = new MultichannelPairAnalyzer(rate, 4);
        assertNull(analyzer.bestIndependent(0, 3));
        analyzer.accept(pcm, frames);
        assertTrue(analyzer.hasReadyPair());
        assertTrue(analyzer.choice(1, 0).duplicate);
        assertTrue(analyzer.choice(0, 2).silent);
        assertTrue(analyzer.choice(3, 0).independent);
        assertFalse(analyzer.choice(2, 3).independent);
        assertNull(analyzer.choice(1, 1));
        MultichannelPairAnalyzer.Choice best = analyzer.bestIndependent(1, 3);
        assertEquals(1, best.first);
        assertEquals(3, best.second);
    }
}
