/*
 * Tests the app's WAV writing and rate conversion with JUnit 4. Each WAV test writes through
 * PcmWavFile or PcmWavChannelFile into a TemporaryFolder file. It then reads the bytes back with
 * RecordingTest.Wav or a little-endian ByteBuffer and compares header fields and samples. The RF64
 * test writes only a header that claims five gibibytes of data, so no large file is needed. The
 * converter tests require that block size never changes what Pcm16RateConverter produces. The
 * local assertThrows passes when the action throws any Exception.
 */
package com.mellalia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pcmWavFileWritesAWavThatReadsBack() throws Exception {
        File file = folder.newFile("take.wav");
        // Six interleaved shorts are 3 stereo frames, so the data is 3 frames × 2 channels × 2
        // bytes = 12 bytes, the value checked as headerDataBytes.
        short[] stereo = {1, -1, 2, -2, 300, -300};
        try (PcmWavFile wav = new PcmWavFile(file, 44_100)) {
            wav.writeInterleavedStereo(stereo, 0, 3);
            assertEquals(3, wav.getFramesWritten());
        }
        // The file is read only after the try block has closed the writer, so the sizes checked
        // are those the file holds after close.
        RecordingTest.Wav read = new RecordingTest.Wav(Files.readAllBytes(file.toPath()));
        assertEquals(2, read.channels);
        assertEquals(44_100, read.rate);
        assertEquals(12, read.headerDataBytes);
        assertArrayEquals(stereo, read.samples);
    }

    @Test
    public void channelFileCheckpointsARiffHeaderAndRejectsOtherFormats() throws Exception {
        File file = folder.newFile("mono.wav");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            PcmWavChannelFile wav = new PcmWavChannelFile(raf.getChannel(), raf, 48_000, 1);
            // 100 mono 16-bit frames are 200 data bytes.
            wav.writeMono(new short[100], 0, 100);
            wav.checkpoint();
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(header.array(), 0, 4));
            // The RIFF size counts from byte 8. An 80-byte header plus 200 data bytes, less 8,
            // gives 72 + 200 = 272. The RF64 test below shows the same 80-byte layout, with the
            // data size at offset 76.
            assertEquals(72 + 200, header.getInt(4));
            assertEquals(200, new RecordingTest.Wav(header.array()).headerDataBytes);
            wav.close();
            // After close, reopening the same file with another rate or channel count is expected
            // to throw, so the constructor is expected to match an existing header against the
            // requested format.
            assertThrows(() -> new PcmWavChannelFile(raf.getChannel(), raf, 32_000, 1));
            assertThrows(() -> new PcmWavChannelFile(raf.getChannel(), raf, 48_000, 3));
        }
    }

    @Test
    public void rf64HeaderCarriesSizesPastFourGibibytesInDs64() throws Exception {
        File file = folder.newFile("long.wav");
        // 5 << 30 is 5 GiB, too large for a 32-bit size field.
        long dataBytes = 5L << 30;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // With 2 channels of 16 bits, a frame is 4 bytes, so dataBytes / 4 is the frame count.
            PcmWavFile.writeHeaderForTest(raf, 48_000, 2, dataBytes, dataBytes / 4);
        }
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RF64", new String(header.array(), 0, 4));
        // In RF64 the 32-bit RIFF size is set to -1 and the real size is kept in ds64. The ds64
        // chunk's 64-bit fields start at offset 20: the RIFF size, then the data size at 28, then
        // the frame count at 36.
        assertEquals(-1, header.getInt(4));
        assertEquals("ds64", new String(header.array(), 12, 4));
        assertEquals(72 + dataBytes, header.getLong(20));
        assertEquals(dataBytes, header.getLong(28));
        assertEquals(dataBytes / 4, header.getLong(36));
        assertEquals(-1, header.getInt(76));
    }

    @Test
    public void rateConverterKeepsTheLengthAcrossBlocks() {
        Pcm16RateConverter converter = new Pcm16RateConverter(48_000, 44_100);
        short[] input = new short[960];
        short[] output = new short[converter.maxOutputFrames(960)];
        long total = 0;
        // 50 blocks of 960 frames at 48 kHz are one second, so about 44 100 frames should come
        // out. The delta of 1 allows for rounding carried from block to block.
        for (int block = 0; block < 50; block++) total += converter.convertMono(input, 960, output);
        assertEquals(44_100, total, 1);
        Pcm16RateConverter bypass = new Pcm16RateConverter(48_000, 48_000);
        assertEquals(960, bypass.maxOutputFrames(960));
        assertEquals(960, bypass.convertMono(input, 960, new short[960]));
        assertThrows(() -> new Pcm16RateConverter(0, 44_100));
    }

    @Test
    public void rateConverterJoinsConsecutiveBlocksAsOneStream() {
        // The ramp runs from -13 000 up to -13 000 + 30 × 881 = 13 430, well inside the short
        // range.
        short[] ramp = new short[882];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (30 * i - 13_000);
        // The first pair converts 882 frames whole and then as two blocks of 441. The second pair
        // feeds one frame at a time through the dual-mono path. Each pair must give identical
        // arrays.
        assertArrayEquals(resample(44_100, 48_000, ramp, ramp.length, false), resample(44_100, 48_000, ramp, 441, false));
        assertArrayEquals(resample(48_000, 44_100, ramp, ramp.length, true), resample(48_000, 44_100, ramp, 1, true));
    }

    /** Converts the input in blocks of the given size, as one stream or as two (right = -left). */
    private static short[] resample(int from, int to, short[] input, int block, boolean dual) {
        Pcm16RateConverter converter = new Pcm16RateConverter(from, to);
        short[] left = new short[converter.maxOutputFrames(block)];
        short[] right = new short[left.length];
        // Left output fills the first half of result and right output the second. When only mono
        // is converted, right is never written, so that half stays zero.
        short[] result = new short[2 * converter.maxOutputFrames(input.length)];
        int written = 0;
        for (int at = 0; at < input.length; at += block) {
            // copyOfRange pads with zeros past the end, but every block size used here divides
            // 882, so no padding occurs.
            short[] a = Arrays.copyOfRange(input, at, at + block);
            short[] b = new short[block];
            for (int i = 0; i < block; i++) b[i] = (short) -a[i];
            int frames = dual ? converter.convertDualMono(a, b, block, left, right) : converter.convertMono(a, block, left);
            System.arraycopy(left, 0, result, written, frames);
            System.arraycopy(right, 0, result, result.length / 2 + written, frames);
            written += frames;
        }
        return result;
    }

    private static void assertThrows(ThrowingRunnable action) {
        // Only Exception is caught, so an AssertionError raised inside the action still fails the
        // test.
        try {
            action.run();
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("no exception");
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
