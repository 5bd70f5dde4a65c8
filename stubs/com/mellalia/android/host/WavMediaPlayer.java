/*
 * Stand-in for the device's media player: MediaPlayer takes a WAV (a document URI or a file path),
 * reports that WAV's real duration from its header, and completes after playing for that long.
 */
package com.mellalia.android.host;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class WavMediaPlayer {
    private WavMediaPlayer() { }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String location = ReflectionHelpers.getField(source, "dataSource");
            try (InputStream in = location.startsWith("content:")
                    ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(location))
                    : new FileInputStream(location)) {
                return new ShadowMediaPlayer.MediaInfo(durationMs(in.readNBytes(80)), 0);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** The data length over the byte rate of a PCM WAV header (RF64 sizes from its ds64 chunk). */
    static int durationMs(byte[] header) {
        ByteBuffer in = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long dataBytes = in.getInt(header.length - 4) & 0xffffffffL;
        if (header[0] == 'R' && header[1] == 'F') dataBytes = in.getLong(28);
        return (int) (dataBytes * 1000 / in.getInt(header.length - 16));
    }
}
