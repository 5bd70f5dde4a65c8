package com.mellalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExporterWavRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void monoAndStereoAtBothRatesAreAccepted() throws Exception {
        for (int rate : new int[] {44_100, 48_000}) {
            for (int channels = 1; channels <= 2; channels++) {
                M4aSaveAsExporter.WavInfo info = M4aSaveAsExporter.inspectWav(wav(rate, channels));
                assertEquals(rate, info.sampleRate);
                assertEquals(channels, info.channels);
                assertEquals(400L * channels, info.dataBytes);
            }
        }
    }

    @Test
    public void otherRatesBitDepthsAndTruncatedDataAreRejected() throws Exception {
        File rate = wav(48_000, 2);
        patch(rate, 60, 32_000, 4);
        rejected(rate);
        File bits = wav(48_000, 2);
        patch(bits, 70, 8, 2);
        rejected(bits);
        File truncated = wav(48_000, 2);
        try (RandomAccessFile out = new RandomAccessFile(truncated, "rw")) {
            out.setLength(out.length() - 100);
        }
        rejected(truncated);
    }

    @Test
    public void rf64IsReadFromItsDs64Chunk() throws Exception {
        File file = folder.newFile();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            PcmWavFile.writeHeaderForTest(out, 48_000, 2, 400, 100);
            out.seek(0);
            out.writeBytes("RF64");
            out.writeInt(-1);
            out.seek(12);
            out.writeBytes("ds64");
            out.seek(out.length() - 4);
            out.writeInt(-1);
            out.setLength(out.length() + 400);
        }
        patch(file, 20, 472, 8);
        patch(file, 28, 400, 8);
        patch(file, 36, 100, 8);
        M4aSaveAsExporter.WavInfo info = M4aSaveAsExporter.inspectWav(file);
        assertTrue(info.rf64);
        assertEquals(400, info.dataBytes);
    }

    private File wav(int rate, int channels) throws IOException {
        File file = folder.newFile();
        try (PcmWavFile wav = new PcmWavFile(file, rate, channels)) {
            if (channels == 1) wav.writeMono(new short[200], 0, 200);
            else wav.writeInterleavedStereo(new short[400], 0, 200);
        }
        return file;
    }

    private static void patch(File file, int offset, long value, int bytes) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.seek(offset);
            for (int i = 0; i < bytes; i++) out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private static void rejected(File file) {
        try {
            M4aSaveAsExporter.inspectWav(file);
            fail("accepted " + file);
        } catch (IOException expected) {
            // refused as it should be
        }
    }
}
