/*
 * Writes 16-bit little-endian PCM audio (mono or stereo, 44100 or 48000 Hz) to a WAV file. The
 * constructor empties the file and writes an 80-byte placeholder header. Each write call then
 * appends converted samples at the file pointer and adds to the frame count. close() checks the
 * file length against that count, seeks back to offset 0 and overwrites the header in place with
 * the final sizes. It switches to RF64 with a ds64 chunk when the sizes no longer fit in 32 bits.
 * Writes must therefore all happen between construction and close.
 */
package com.mellalia.android;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// header: a 28-byte JUNK block before fmt is reserved so it can be rewritten as ds64 for RF64 output.
public final class PcmWavFile implements Closeable {
    public static final int CHANNELS = 2;
    public static final int BITS_PER_SAMPLE = 16;
    public static final int BLOCK_ALIGN = CHANNELS * (BITS_PER_SAMPLE / 8);
    /**
     * 12 bytes of RIFF/size/WAVE, plus 36 for the JUNK or ds64 chunk (8-byte header and 28-byte
     * body), plus 24 for fmt, plus 8 for the data chunk header gives 80; both header writers must
     * produce exactly this many bytes.
     */
    public static final int HEADER_BYTES = 80;
    /**
     * Kept as a long so that size comparisons and the 0xFFFFFFFF sentinel written by writeLe32
     * never pass through a signed int.
     */
    static final long UINT32_MAX = 0xffff_ffffL;
    /**
     * RIFF size excluding sample data: 80 - 8 = 72, because the RIFF size field does not count its
     * own 8-byte chunk header.
     */
    private static final long RIFF_SIZE_BASE = HEADER_BYTES - 8;

    private final RandomAccessFile file;
    private final int sampleRate;
    private final int channels;
    /**
     * Bytes per frame for this instance: 2 for mono, 4 for stereo; the static BLOCK_ALIGN assumes
     * stereo.
     */
    private final int blockAlign;
    /**
     * Advanced only after a buffer write returns, so close() can compare it against the real file
     * length.
     */
    private long framesWritten;
    /**
     * Reused across write calls and only ever enlarged, so steady-size writes do not allocate.
     */
    private byte[] scratch = new byte[0];
    /**
     * Set at the start of close() so a second close, or any write afterwards, cannot touch the
     * released file.
     */
    private boolean closed;

    public PcmWavFile(File path, int sampleRate) throws IOException {
        this(path, sampleRate, CHANNELS);
    }

    public PcmWavFile(File path, int sampleRate, int channels) throws IOException {
        if (sampleRate != 44100 && sampleRate != 48000) {
            throw new IllegalArgumentException("sampleRate must be 44100 or 48000");
        }
        if (channels != 1 && channels != 2) {
            throw new IllegalArgumentException("channels must be 1 or 2");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.blockAlign = channels * (BITS_PER_SAMPLE / 8);
        // Mode "rw" creates the file if needed; setLength(0) then drops any older contents so no
        // stale bytes remain after the header.
        file = new RandomAccessFile(path, "rw");
        try {
            file.setLength(0L);
            // Leaves the file pointer at 80, which is where all sample writes start appending.
            writeInitialRiffHeader();
        } catch (IOException e) {
            // No object reaches the caller, so the file is closed here.
            file.close();
            throw e;
        }
    }

    public long getFramesWritten() {
        return framesWritten;
    }

    public int getChannels() {
        return channels;
    }

    public void writeMono(short[] mono, int offset, int frames)
            throws IOException {
        requireOpen();
        requireChannels(1);
        // Rejects nulls, negative values and ranges that run past the array before any byte is
        // written.
        if (mono == null || offset < 0 || frames < 0 || offset + frames > mono.length) {
            throw new IllegalArgumentException("invalid mono range");
        }
        ensureScratch(checkedByteCount(frames));
        int p = 0;
        for (int i = 0; i < frames; i++) {
            short sample = mono[offset + i];
            // Low byte first: a sample of -2 (0xFFFE) becomes bytes FE then FF.
            scratch[p++] = (byte) (sample & 0xFF);
            scratch[p++] = (byte) ((sample >>> 8) & 0xFF);
        }
        // One write per call; if it throws, framesWritten is not advanced and close() will report
        // the length mismatch.
        file.write(scratch, 0, p);
        framesWritten = CheckedMath.add(framesWritten, frames);
    }

    public void writeDualMono(short[] left, short[] right, int offset, int frames)
            throws IOException {
        requireOpen();
        requireChannels(2);
        if (left == null || right == null || offset < 0 || frames < 0
                || offset + frames > left.length || offset + frames > right.length) {
            throw new IllegalArgumentException("invalid dual-mono range");
        }
        ensureScratch(checkedByteCount(frames));
        int p = 0;
        for (int i = 0; i < frames; i++) {
            short l = left[offset + i];
            short r = right[offset + i];
            // Each frame is left then right, 4 bytes in total, matching the stereo blockAlign.
            scratch[p++] = (byte) (l & 0xFF);
            scratch[p++] = (byte) ((l >>> 8) & 0xFF);
            scratch[p++] = (byte) (r & 0xFF);
            scratch[p++] = (byte) ((r >>> 8) & 0xFF);
        }
        file.write(scratch, 0, p);
        framesWritten = CheckedMath.add(framesWritten, frames);
    }

    public void writeInterleavedStereo(short[] stereo, int frameOffset, int frames)
            throws IOException {
        requireOpen();
        requireChannels(2);
        // Frame offsets and counts are doubled into short indexes because every stereo frame holds
        // two interleaved samples.
        long sampleOffsetLong = CheckedMath.multiply(frameOffset, 2L);
        long sampleCountLong = CheckedMath.multiply(frames, 2L);
        if (stereo == null || frameOffset < 0 || frames < 0
                || sampleOffsetLong + sampleCountLong > stereo.length) {
            throw new IllegalArgumentException("invalid stereo range");
        }
        int sampleOffset = CheckedMath.toInt(sampleOffsetLong);
        int sampleCount = CheckedMath.toInt(sampleCountLong);
        // Sized from frames and blockAlign, so frames=100 needs 400 bytes, the same as
        // sampleCount=200 times 2 bytes.
        ensureScratch(checkedByteCount(frames));
        int p = 0;
        for (int i = 0; i < sampleCount; i++) {
            short sample = stereo[sampleOffset + i];
            scratch[p++] = (byte) (sample & 0xFF);
            scratch[p++] = (byte) ((sample >>> 8) & 0xFF);
        }
        file.write(scratch, 0, p);
        framesWritten = CheckedMath.add(framesWritten, frames);
    }

    private int checkedByteCount(int frames) {
        // For example, 1000 stereo frames times blockAlign 4 gives 4000 bytes; products beyond int
        // range are rejected by CheckedMath rather than wrapping.
        return CheckedMath.toInt(CheckedMath.multiply((long) frames, (long) blockAlign));
    }

    private void ensureScratch(int bytes) {
        if (scratch.length < bytes) {
            scratch = new byte[bytes];
        }
    }

    private void requireOpen() throws IOException {
        if (closed) {
            throw new IOException("WAV file already closed");
        }
    }

    private void requireChannels(int expected) {
        if (channels != expected) {
            throw new IllegalStateException("WAV has " + channels + " channel(s), expected " + expected);
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        IOException failure = null;
        try {
            // If a partial write or anything else left the length differing from 80 + frames *
            // blockAlign, close refuses to stamp a header and reports the mismatch.
            long dataBytes = CheckedMath.multiply(framesWritten, blockAlign);
            long expectedLength = CheckedMath.add(HEADER_BYTES, dataBytes);
            if (file.length() != expectedLength) {
                throw new IOException("WAV payload length mismatch: expected=" + expectedLength
                        + " actual=" + file.length());
            }
            // The final header overwrites the placeholder at the same offsets, which works only
            // because both are exactly 80 bytes.
            file.seek(0L);
            writeFinalHeader(dataBytes, framesWritten);
            // Flushes the rewritten header and the data to the device before the descriptor is
            // released.
            file.getFD().sync();
        } catch (ArithmeticException e) {
            failure = new IOException("WAV size counter overflow", e);
        } catch (IOException e) {
            failure = e;
        } finally {
            try {
                // Always runs, even after a failure. A close error becomes the main failure only
                // if nothing failed earlier; otherwise it is attached as suppressed.
                file.close();
            } catch (IOException closeError) {
                if (failure == null) {
                    failure = closeError;
                } else {
                    failure.addSuppressed(closeError);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void writeInitialRiffHeader() throws IOException {
        file.writeBytes("RIFF");
        writeLe32(RIFF_SIZE_BASE);
        file.writeBytes("WAVE");
        file.writeBytes("JUNK");
        // The 28-byte body matches the ds64 payload (three 8-byte sizes plus a 4-byte table
        // count), so switching to RF64 later does not move fmt or data.
        writeLe32(28L);
        for (int i = 0; i < 28; i++) {
            file.write(0);
        }
        // Data size 0 until close() knows the real count.
        writeFmtAndDataHeader(0L);
        // Guards the fixed 80-byte layout that close() depends on when it rewrites the header in
        // place.
        if (file.getFilePointer() != HEADER_BYTES) {
            throw new IOException("Internal WAV header size mismatch: " + file.getFilePointer());
        }
    }

    private void writeFinalHeader(long dataBytes, long sampleFrames) throws IOException {
        long riffSize = CheckedMath.add(RIFF_SIZE_BASE, dataBytes);
        // RF64 starts once dataBytes exceeds 4294967223: at that size riffSize = 4294967223 + 72 =
        // 4294967295 still fits, but one more byte does not. At 48000 Hz stereo (192000 bytes/s)
        // that is about 6.2 hours.
        boolean rf64 = riffSize > UINT32_MAX || dataBytes > UINT32_MAX;
        file.writeBytes(rf64 ? "RF64" : "RIFF");
        // In RF64 the 32-bit RIFF and data sizes are set to 0xFFFFFFFF, and readers take the true
        // 64-bit values from ds64.
        writeLe32(rf64 ? UINT32_MAX : riffSize);
        file.writeBytes("WAVE");
        file.writeBytes(rf64 ? "ds64" : "JUNK");
        writeLe32(28L);
        if (rf64) {
            // RIFF size counts everything after the 8-byte RIFF chunk header.
            writeLe64(riffSize);
            writeLe64(dataBytes);
            writeLe64(sampleFrames);
            writeLe32(0L); // no ds64 table entries.
        } else {
            for (int i = 0; i < 28; i++) {
                file.write(0);
            }
        }
        writeFmtAndDataHeader(rf64 ? UINT32_MAX : dataBytes);
    }

    private void writeFmtAndDataHeader(long dataSize32) throws IOException {
        // Bytes per second: for example, 48000 * 4 = 192000 for stereo or 44100 * 2 = 88200 for
        // mono.
        long byteRate = CheckedMath.multiply((long) sampleRate, (long) blockAlign);
        file.writeBytes("fmt ");
        writeLe32(16L);
        writeLe16(1L); // PCM
        writeLe16(channels);
        writeLe32(sampleRate);
        writeLe32(byteRate);
        writeLe16(blockAlign);
        writeLe16(BITS_PER_SAMPLE);
        file.writeBytes("data");
        writeLe32(dataSize32);
    }

    private void writeLe16(long value) throws IOException {
        file.write((int) (value & 0xFF));
        file.write((int) ((value >>> 8) & 0xFF));
    }

    /**
     * Takes a long so unsigned values up to 0xFFFFFFFF, such as the RF64 sentinel, are emitted
     * byte by byte without sign problems.
     */
    private void writeLe32(long value) throws IOException {
        file.write((int) (value & 0xFF));
        file.write((int) ((value >>> 8) & 0xFF));
        file.write((int) ((value >>> 16) & 0xFF));
        file.write((int) ((value >>> 24) & 0xFF));
    }

    private void writeLe64(long value) throws IOException {
        for (int shift = 0; shift < 64; shift += 8) {
            file.write((int) ((value >>> shift) & 0xFF));
        }
    }

    /**
     * Writes a header for arbitrary sizes into a caller-supplied file, so RF64 layouts can be
     * produced without writing gigabytes of samples.
     */
    static void writeHeaderForTest(RandomAccessFile target, int sampleRate, int channels,
                                   long dataBytes, long sampleFrames) throws IOException {
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        PcmWavFileHeader.write(target, sampleRate, channels, dataBytes, sampleFrames);
    }

    /**
     * A static copy of the writeFinalHeader layout that works on any RandomAccessFile and
     * parameters instead of instance state, so changes to either writer must be kept in step.
     */
    private static final class PcmWavFileHeader {
        static void write(RandomAccessFile out, int sampleRate, int channels,
                          long dataBytes, long sampleFrames) throws IOException {
            int blockAlign = channels * (BITS_PER_SAMPLE / 8);
            long riffSize = CheckedMath.add(RIFF_SIZE_BASE, dataBytes);
            boolean rf64 = riffSize > UINT32_MAX || dataBytes > UINT32_MAX;
            // Only the header is written; the target is truncated to the header size.
            out.setLength(HEADER_BYTES);
            out.seek(0L);
            out.writeBytes(rf64 ? "RF64" : "RIFF");
            write32(out, rf64 ? UINT32_MAX : riffSize);
            out.writeBytes("WAVE");
            out.writeBytes(rf64 ? "ds64" : "JUNK");
            write32(out, 28L);
            if (rf64) {
                write64(out, riffSize);
                write64(out, dataBytes);
                write64(out, sampleFrames);
                write32(out, 0L);
            } else {
                for (int i = 0; i < 28; i++) {
                    out.write(0);
                }
            }
            out.writeBytes("fmt ");
            write32(out, 16L);
            write16(out, 1L);
            write16(out, channels);
            write32(out, sampleRate);
            // Byte rate is sampleRate * blockAlign, computed in long arithmetic.
            write32(out, (long) sampleRate * blockAlign);
            write16(out, blockAlign);
            write16(out, BITS_PER_SAMPLE);
            out.writeBytes("data");
            write32(out, rf64 ? UINT32_MAX : dataBytes);
        }

        private static void write16(RandomAccessFile out, long value) throws IOException {
            out.write((int) (value & 0xFF));
            out.write((int) ((value >>> 8) & 0xFF));
        }

        private static void write32(RandomAccessFile out, long value) throws IOException {
            for (int shift = 0; shift < 32; shift += 8) {
                out.write((int) ((value >>> shift) & 0xFF));
            }
        }

        private static void write64(RandomAccessFile out, long value) throws IOException {
            for (int shift = 0; shift < 64; shift += 8) {
                out.write((int) ((value >>> shift) & 0xFF));
            }
        }
    }
}
