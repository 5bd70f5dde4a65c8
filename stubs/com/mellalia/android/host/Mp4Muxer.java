/*
 * Stand-in for the device's MediaMuxer (Robolectric's writes bare samples): it writes an MP4 file,
 * an ftyp box, an mdat box holding every sample written, and a moov box whose movie header carries
 * the duration spanned by the samples' presentation times.
 */
package com.mellalia.android.host;

import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class Mp4Muxer {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        long id = NEXT.getAndIncrement();
        OUTPUTS.put(id, new Output(fd));
        return id;
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        return OUTPUTS.get(id).tracks++;
    }

    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buffer, int offset,
            int size, long presentationTimeUs, int flags) {
        Output output = OUTPUTS.get(id);
        byte[] sample = new byte[size];
        buffer.duplicate().position(offset).get(sample);
        // Samples from every track go into one mdat in call order, and flags are ignored.
        output.samples.writeBytes(sample);
        output.firstUs = Math.min(output.firstUs, presentationTimeUs);
        output.lastUs = Math.max(output.lastUs, presentationTimeUs);
        output.count++;
    }

    @Implementation
    protected static void nativeStop(long id) throws IOException {
        Output output = OUTPUTS.remove(id);
        long spanUs = output.count == 0 ? 0 : output.lastUs - output.firstUs;
        long durationMs = (output.count > 1 ? spanUs + spanUs / (output.count - 1) : spanUs) / 1000;
        ByteBuffer ftyp = box("ftyp", 16).put("M4A ".getBytes()).putInt(0)
                .put("M4A ".getBytes()).put("isom".getBytes());
        ByteBuffer mvhd = box("mvhd", 100).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt((int) durationMs).putInt(0x10000).putShort((short) 0x100);
        mvhd.position(mvhd.position() + 10).putInt(0x10000).position(mvhd.position() + 12)
                .putInt(0x10000).position(mvhd.position() + 12).putInt(0x40000000)
                .position(mvhd.position() + 24).putInt(2);
        // The moov holds only the movie header, with no track boxes, unlike a file from the
        // device's MediaMuxer. Readers therefore find a duration but no track or sample table.
        ByteBuffer moov = box("moov", mvhd.capacity()).put(mvhd.array());
        FileOutputStream out = new FileOutputStream(output.fd);
        out.write(ftyp.array());
        out.write(box("mdat", output.samples.size()).array(), 0, 8);
        output.samples.writeTo(out);
        out.write(moov.array());
        out.flush();
    }

    private static ByteBuffer box(String type, int payload) {
        return ByteBuffer.allocate(8 + payload).putInt(8 + payload).put(type.getBytes());
    }

    private static final class Output {
        final FileDescriptor fd;
        final ByteArrayOutputStream samples = new ByteArrayOutputStream();
        int tracks;
        int count;
        long firstUs = Long.MAX_VALUE;
        long lastUs = Long.MIN_VALUE;

        Output(FileDescriptor fd) {
            this.fd = fd;
        }
    }
}
