/*
 * Streams 16-bit little-endian PCM into a WAV file through a FileChannel. An 80-byte header is
 * reserved up front and rewritten in place with the current lengths at each checkpoint. The
 * constructor truncates the file and writes a zero-length header. Writes append at the channel
 * position and add to framesWritten, the only record of payload size. checkpoint verifies the file
 * size, rewrites the header and forces it to storage. close runs checkpoint before closing the
 * owner, and abortClose closes without touching the header. Once sizes exceed 32 bits the header
 * switches to RF64 in the same 80 bytes, so the data offset never moves.
 */
package com.mellalia.android;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/** Fixed-header PCM16 WAV writer for mono and interleaved stereo, switching to RF64 for large files. */
final class PcmWavChannelFile implements Closeable {
    private static final int BITS_PER_SAMPLE = 16;
    private static final int HEADER_BYTES = 80;
    private static final long UINT32_MAX = 0xFFFF_FFFFL;
    /**
     * The RIFF size field counts everything after its own 8 bytes ("RIFF" and the size), so it
     * equals 72 plus the data bytes.
     */
    private static final long RIFF_SIZE_BASE = HEADER_BYTES - 8;

    private final FileChannel channel;
    /**
     * This Closeable is what close and abortClose shut down; this class never closes the channel
     * directly.
     */
    private final Closeable owner;
    private final int sampleRate;
    private final int channels;
    /**
     * Bytes per frame: 2 for mono, 4 for stereo.
     */
    private final int blockAlign;
    private long framesWritten;
    /**
     * Reused encode buffer that grows on demand and never shrinks.
     */
    private byte[] scratch = new byte[0];
    /**
     * Set by close or abortClose; after that every write and checkpoint fails with IOException.
     */
    private boolean closed;

    PcmWavChannelFile(FileChannel channel, Closeable owner, int sampleRate, int channels)
            throws IOException {
        if (channel == null) throw new IllegalArgumentException("channel is null");
        if (owner == null) throw new IllegalArgumentException("owner is null");
        if (sampleRate != 44_100 && sampleRate != 48_000) {
            throw new IllegalArgumentException("sampleRate must be 44100 or 48000");
        }
        if (channels != 1 && channels != 2) {
            throw new IllegalArgumentException("channels must be 1 or 2");
        }
        this.channel = channel;
        this.owner = owner;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.blockAlign = channels * 2;

        // Discard any previous content before writing a fixed RIFF header.  The writer always
        // reserves 80 bytes, with a JUNK chunk that becomes ds64 once the file needs RF64.
        channel.truncate(0L);
        writeHeader(0L, 0L, false);
        // Audio always starts right after the header; later relative writes append from this
        // position.
        channel.position(HEADER_BYTES);
    }

    int getChannels() {
        return channels;
    }

    long getFramesWritten() {
        return framesWritten;
    }

    long getDataBytesWritten() {
        // Payload size is frames times bytes per frame; for example, 48000 stereo frames give
        // 192000 bytes.
        return CheckedMath.multiply(framesWritten, blockAlign);
    }

    long getExpectedLength() {
        return CheckedMath.add(HEADER_BYTES, getDataBytesWritten());
    }

    void writeMono(short[] data, int offset, int frames) throws IOException {
        requireOpen();
        requireChannels(1);
        if (data == null || offset < 0 || frames < 0 || offset + frames > data.length) {
            throw new IllegalArgumentException("invalid mono range");
        }
        final int byteCount = checkedByteCount(frames);
        ensureScratch(byteCount);
        int cursor = 0;
        for (int i = 0; i < frames; i++) {
            final short sample = data[offset + i];
            // WAV samples are little-endian, low byte first, and masking keeps one byte of the
            // sign-extended shift; −2 is written as FE FF.
            scratch[cursor++] = (byte) (sample & 0xFF);
            scratch[cursor++] = (byte) ((sample >>> 8) & 0xFF);
        }
        writeFully(ByteBuffer.wrap(scratch, 0, byteCount));
        framesWritten = CheckedMath.add(framesWritten, frames);
    }

    /** Write separate left and right buffers as interleaved stereo frames. */
    void writeDualMono(short[] left, short[] right, int offset, int frames) throws IOException {
        requireOpen();
        requireChannels(2);
        if (left == null
                || right == null
                || offset < 0
                || frames < 0
                || offset + frames > left.length
                || offset + frames > right.length) {
            throw new IllegalArgumentException("invalid stereo range");
        }
        final int byteCount = checkedByteCount(frames);
        ensureScratch(byteCount);
        int cursor = 0;
        // Each frame is written left then right, so left 1 and right −1 become 01 00 FF FF.
        for (int i = 0; i < frames; i++) {
            final short l = left[offset + i];
            final short r = right[offset + i];
            scratch[cursor++] = (byte) (l & 0xFF);
            scratch[cursor++] = (byte) ((l >>> 8) & 0xFF);
            scratch[cursor++] = (byte) (r & 0xFF);
            scratch[cursor++] = (byte) ((r >>> 8) & 0xFF);
        }
        writeFully(ByteBuffer.wrap(scratch, 0, byteCount));
        framesWritten = CheckedMath.add(framesWritten, frames);
    }

    /** Write interleaved stereo frames L,R,L,R. */
    void writeInterleavedStereo(short[] data, int frameOffset, int frames) throws IOException {
        requireOpen();
        requireChannels(2);
        // Sample offsets are computed in long so large frame values cannot wrap before the range
        // check.
        final long sampleOffsetLong = CheckedMath.multiply(frameOffset, 2L);
        final long sampleCountLong = CheckedMath.multiply(frames, 2L);
        if (data == null
                || frameOffset < 0
                || frames < 0
                || sampleOffsetLong + sampleCountLong > data.length) {
            throw new IllegalArgumentException("invalid interleaved stereo range");
        }
        final int sampleOffset = CheckedMath.toInt(sampleOffsetLong);
        final int sampleCount = CheckedMath.toInt(sampleCountLong);
        // frames·4 bytes equals sampleCount·2 bytes, so the scratch buffer fits exactly.
        final int byteCount = checkedByteCount(frames);
        ensureScratch(byteCount);
        int cursor = 0;
        for (int i = 0; i < sampleCount; i++) {
            final short sample = data[sampleOffset + i];
            scratch[cursor++] = (byte) (sample & 0xFF);
            scratch[cursor++] = (byte) ((sample >>> 8) & 0xFF);
        }
        writeFully(ByteBuffer.wrap(scratch, 0, byteCount));
        framesWritten = CheckedMath.add(framesWritten, frames);
    }

    /** Verify the file length, update the WAV lengths in the header and force data and metadata. */
    void checkpoint() throws IOException {
        requireOpen();
        final long dataBytes;
        final long expectedLength;
        // Size arithmetic failing with ArithmeticException is reported as an IOException, so
        // callers see a single failure type.
        try {
            dataBytes = getDataBytesWritten();
            expectedLength = CheckedMath.add(HEADER_BYTES, dataBytes);
        } catch (ArithmeticException error) {
            throw new IOException("WAV size counter overflow", error);
        }
        // If the file size differs from header plus counted payload, the method fails before the
        // header is touched. As a result, the header never describes bytes that are not there.
        final long actualLength = channel.size();
        if (actualLength != expectedLength) {
            throw new IOException("Continuous WAV payload length mismatch: expected="
                    + expectedLength + " actual=" + actualLength);
        }
        // This positional write at offset 0 leaves the channel position at the end of the payload,
        // so appends continue normally after a checkpoint.
        writeHeader(dataBytes, framesWritten, true);
        // force(true) also flushes file metadata, so the updated file length persists along with
        // the data.
        channel.force(true);
    }

    /**
     * Closes the owner without a checkpoint, so the header keeps the lengths from the last
     * checkpoint, or zero; close errors are dropped.
     */
    void abortClose() {
        if (closed) return;
        closed = true;
        try {
            owner.close();
        } catch (IOException ignored) {
            // Best effort close; the header is not updated.
        }
    }

    @Override
    public void close() throws IOException {
        // Repeated calls do nothing. closed is set even when the checkpoint fails, so the owner is
        // still closed. The checkpoint error stays primary, and a close error is attached to it as
        // suppressed.
        if (closed) return;
        IOException failure = null;
        try {
            checkpoint();
        } catch (IOException error) {
            failure = error;
        }
        closed = true;
        try {
            owner.close();
        } catch (IOException closeError) {
            if (failure == null) {
                failure = closeError;
            } else {
                failure.addSuppressed(closeError);
            }
        }
        if (failure != null) throw failure;
    }

    private void writeHeader(long dataBytes, long sampleFrames, boolean absolute)
            throws IOException {
        final long riffSize;
        try {
            riffSize = CheckedMath.add(RIFF_SIZE_BASE, dataBytes);
        } catch (ArithmeticException error) {
            throw new IOException("WAV RIFF size overflow", error);
        }
        // RF64 is used once the data exceeds 4294967223 bytes, which pushes riffSize past
        // 0xFFFFFFFF. The 32-bit size fields then hold 0xFFFFFFFF, and the real 64-bit sizes go
        // into ds64.
        final boolean rf64 = riffSize > UINT32_MAX || dataBytes > UINT32_MAX;
        final ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        putFourCc(header, rf64 ? "RF64" : "RIFF");
        header.putInt((int) (rf64 ? UINT32_MAX : riffSize));
        putFourCc(header, "WAVE");
        putFourCc(header, rf64 ? "ds64" : "JUNK");
        // Both variants use a 28-byte body: ds64 holds three 8-byte sizes and a 4-byte table
        // count. The header is therefore always 12 + 8 + 28 + 8 + 16 + 8 = 80 bytes.
        header.putInt(28);
        if (rf64) {
            header.putLong(riffSize);
            header.putLong(dataBytes);
            header.putLong(sampleFrames);
            // The ds64 table has zero entries.
            header.putInt(0);
        } else {
            for (int i = 0; i < 28; i++) header.put((byte) 0);
        }
        putFourCc(header, "fmt ");
        header.putInt(16);
        // Format tag 1 means integer PCM.
        header.putShort((short) 1);
        header.putShort((short) channels);
        header.putInt(sampleRate);
        // Byte rate is sampleRate·blockAlign, for example 48000·4 = 192000.
        header.putInt(CheckedMath.multiply(sampleRate, blockAlign));
        header.putShort((short) blockAlign);
        header.putShort((short) BITS_PER_SAMPLE);
        putFourCc(header, "data");
        header.putInt((int) (rf64 ? UINT32_MAX : dataBytes));
        if (header.position() != HEADER_BYTES) {
            throw new IOException("Internal continuous WAV header size mismatch: " + header.position());
        }
        ((Buffer) header).flip();
        // A relative write is used only by the constructor, right after truncation, where the
        // position is 0.
        if (absolute) {
            writeFullyAt(header, 0L);
        } else {
            writeFully(header);
        }
    }

    private static void putFourCc(ByteBuffer target, String value) {
        if (value == null || value.length() != 4) {
            throw new IllegalArgumentException("FourCC must contain four characters");
        }
        for (int i = 0; i < 4; i++) {
            target.put((byte) value.charAt(i));
        }
    }

    /**
     * Loops until the buffer is drained because a channel write may take fewer bytes than offered;
     * a zero-byte write yields the thread before retrying.
     */
    private void writeFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            final int written = channel.write(buffer);
            if (written < 0) throw new IOException("Unexpected EOF writing WAV");
            if (written == 0) Thread.yield();
        }
    }

    /**
     * Advances its own cursor because positional writes leave the channel position unchanged.
     */
    private void writeFullyAt(ByteBuffer buffer, long position) throws IOException {
        long cursor = position;
        while (buffer.hasRemaining()) {
            final int written = channel.write(buffer, cursor);
            if (written < 0) throw new IOException("Unexpected EOF writing WAV header");
            if (written == 0) {
                Thread.yield();
            } else {
                cursor += written;
            }
        }
    }

    /**
     * frames·blockAlign must fit in an int because it sizes a byte array and a ByteBuffer view.
     */
    private int checkedByteCount(int frames) {
        return CheckedMath.toInt(CheckedMath.multiply((long) frames, (long) blockAlign));
    }

    private void ensureScratch(int byteCount) {
        if (scratch.length < byteCount) {
            scratch = new byte[byteCount];
        }
    }

    private void requireOpen() throws IOException {
        if (closed) throw new IOException("Continuous WAV file already closed");
    }

    private void requireChannels(int expected) {
        if (channels != expected) {
            throw new IllegalStateException(
                    "WAV has " + channels + " channel(s), expected " + expected);
        }
    }
}
