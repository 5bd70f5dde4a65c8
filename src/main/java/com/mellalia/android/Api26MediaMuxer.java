/*
 * Creates an MPEG-4 MediaMuxer that writes to an already open file descriptor supplied by the
 * caller.
 */
package com.mellalia.android;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

final class Api26MediaMuxer {
    private Api26MediaMuxer() {
    }

    static MediaMuxer create(FileDescriptor output) throws IOException {
        return new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }
}
