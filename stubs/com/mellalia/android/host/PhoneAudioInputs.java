/*
 * Stand-in for the phone's audio inputs, which Robolectric does not have. It lists four input
 * devices with AudioManager (a bottom built-in mic with two channels, a back built-in mic that
 * getMicrophones() reports in the same physical-microphone group, a USB mic, and an FM tuner that
 * apps cannot record), and feeds every AudioRecord from the device it was routed to: each physical
 * microphone gives its own sine tone at its own RMS level, paced to real time. The bottom route's
 * second channel is the back microphone, as on a phone whose built-in route carries both. A test can
 * silence one microphone, as a blocked or broken capsule is, or unplug one device, whose records
 * then fail as a dead input does.
 */
package com.mellalia.android.host;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.MicrophoneInfo;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioManager.class)
public class PhoneAudioInputs extends ShadowAudioManager {
    public static final int BOTTOM_MIC = 10;
    public static final int BACK_MIC = 20;
    public static final int USB_MIC = 30;
    public static final int FM_TUNER = 40;

    private static final Map<AudioRecord, Tone> TONES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile int silentMicrophone = -1;
    private static volatile int unpluggedDevice = -1;

    /** Lists the devices with AudioManager and feeds every AudioRecord from its device's tones. */
    public static void install(Context context) {
        ShadowAudioManager audio = Shadow.extract(context.getSystemService(AudioManager.class));
        audio.setInputDevices(Arrays.asList(
                device(BOTTOM_MIC, AudioSystem.DEVICE_IN_BUILTIN_MIC, "Bottom microphone", "bottom", 2),
                device(BACK_MIC, AudioSystem.DEVICE_IN_BACK_MIC, "Back microphone", "back", 1),
                device(USB_MIC, AudioSystem.DEVICE_IN_USB_DEVICE, "USB microphone", "usb", 1),
                device(FM_TUNER, AudioSystem.DEVICE_IN_FM_TUNER, "FM tuner", "fm", 2)));
        ShadowAudioRecord.setSourceProvider(record -> TONES.computeIfAbsent(record, Tone::new));
        silence(-1);
        unplug(-1);
    }

    /** Makes a microphone give digital silence from now on; -1 gives every microphone its tone. */
    public static void silence(int microphone) {
        silentMicrophone = microphone;
    }

    /** Makes every read from a device's records fail as from a dead input; -1 plugs it back. */
    public static void unplug(int deviceId) {
        unpluggedDevice = deviceId;
    }

    /** The physical microphone on a device channel: 0 bottom, 1 back, 2 USB, 3 and 4 FM. */
    public static int microphone(int deviceId, int channel) {
        if (deviceId == BOTTOM_MIC || deviceId == BACK_MIC) return (deviceId == BACK_MIC ? 1 : 0) ^ channel & 1;
        return deviceId == USB_MIC ? 2 : 3 + channel;
    }

    /** The RMS level of a microphone's tone: bottom -12 dBFS, back -18, USB -24. */
    public static double levelDbfs(int microphone) {
        return -12.0 - 6.0 * microphone;
    }

    /** The frequency of a microphone's tone: bottom 440 Hz, back 550 Hz, USB 660 Hz. */
    public static double frequencyHz(int microphone) {
        return 440.0 + 110.0 * microphone;
    }

    @Implementation
    protected List<MicrophoneInfo> getMicrophones() {
        return Arrays.asList(microphone(BOTTOM_MIC, "bottom", 0), microphone(BACK_MIC, "back", 1));
    }

    private static AudioDeviceInfo device(int id, int internalType, String name, String address,
            int channels) {
        int[] channelIndexMasks = channels == 2 ? new int[] {1, 3} : new int[] {1};
        Object handle = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(PhoneAudioInputs.class.getClassLoader(), "android.media.AudioHandle"),
                ClassParameter.from(int.class, id));
        Object port = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(PhoneAudioInputs.class.getClassLoader(), "android.media.AudioDevicePort"),
                ClassParameter.from(handle.getClass(), handle),
                ClassParameter.from(String.class, name),
                ClassParameter.from(int[].class, new int[] {44_100, 48_000}),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, channelIndexMasks),
                ClassParameter.from(int[].class, new int[] {AudioFormat.ENCODING_PCM_16BIT}),
                ClassParameter.from(AudioGain[].class, null),
                ClassParameter.from(int.class, internalType),
                ClassParameter.from(String.class, address),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]));
        return ReflectionHelpers.callConstructor(AudioDeviceInfo.class,
                ClassParameter.from(port.getClass(), port));
    }

    private static MicrophoneInfo microphone(int id, String address, int indexInGroup) {
        MicrophoneInfo info = ReflectionHelpers.callConstructor(MicrophoneInfo.class,
                ClassParameter.from(String.class, address + "_mic"),
                ClassParameter.from(int.class, AudioSystem.DEVICE_IN_BUILTIN_MIC),
                ClassParameter.from(String.class, address),
                ClassParameter.from(int.class, MicrophoneInfo.LOCATION_MAINBODY),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, indexInGroup),
                ClassParameter.from(MicrophoneInfo.Coordinate3F.class, MicrophoneInfo.POSITION_UNKNOWN),
                ClassParameter.from(MicrophoneInfo.Coordinate3F.class, MicrophoneInfo.ORIENTATION_UNKNOWN),
                ClassParameter.from(List.class, new ArrayList<>()),
                ClassParameter.from(List.class, new ArrayList<>()),
                ClassParameter.from(float.class, MicrophoneInfo.SENSITIVITY_UNKNOWN),
                ClassParameter.from(float.class, MicrophoneInfo.SPL_UNKNOWN),
                ClassParameter.from(float.class, MicrophoneInfo.SPL_UNKNOWN),
                ClassParameter.from(int.class, MicrophoneInfo.DIRECTIONALITY_OMNI));
        ReflectionHelpers.callInstanceMethod(info, "setId", ClassParameter.from(int.class, id));
        return info;
    }

    /** The samples of one AudioRecord: its device's channels, as its format selects them. */
    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /** The physical microphone on each stream channel. */
        private final int[] channels;
        private final int deviceId;
        private final int rate;
        private long startNanos = -1;
        private long startClockNanos;
        private long frames;

        Tone(AudioRecord record) {
            AudioDeviceInfo device = record.getPreferredDevice();
            deviceId = device == null ? BOTTOM_MIC : device.getId();
            int mask = record.getFormat().getChannelIndexMask();
            channels = mask != 0 ? bits(mask) : record.getChannelCount() == 1 ? new int[] {0} : new int[] {0, 1};
            for (int c = 0; c < channels.length; c++) channels[c] = microphone(deviceId, channels[c]);
            rate = record.getSampleRate();
        }

        @Override
        public synchronized int readInShortArray(short[] out, int offset, int size, boolean blocking) {
            if (deviceId == unpluggedDevice) return AudioRecord.ERROR_DEAD_OBJECT;
            // Blocking reads keep to wall time. Polling reads also follow SystemClock, which the
            // app's own short waits move ahead; later blocking reads wait until wall time catches up.
            long now = System.nanoTime();
            if (startNanos < 0) {
                startNanos = now;
                startClockNanos = SystemClock.elapsedRealtimeNanos();
            }
            int wanted = size / channels.length;
            long elapsed = blocking ? now - startNanos
                    : Math.max(now - startNanos, SystemClock.elapsedRealtimeNanos() - startClockNanos);
            long due = elapsed * rate / 1_000_000_000L - frames;
            if (blocking && due < wanted) {
                try {
                    Thread.sleep((wanted - due) * 1000L / rate + 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int count = blocking ? wanted : (int) Math.max(0, Math.min(wanted, due));
            for (int frame = 0; frame < count; frame++, frames++) {
                for (int c = 0; c < channels.length; c++) {
                    out[offset + frame * channels.length + c] = sample(channels[c], frames);
                }
            }
            return count * channels.length;
        }

        private short sample(int microphone, long frame) {
            if (microphone == silentMicrophone) return 0;
            double amplitude = Math.sqrt(2) * 32767 * Math.pow(10, levelDbfs(microphone) / 20);
            return (short) Math.round(amplitude
                    * Math.sin(2 * Math.PI * frequencyHz(microphone) * frame / rate));
        }

        private static int[] bits(int mask) {
            int[] result = new int[Integer.bitCount(mask)];
            for (int i = 0, bit = 0; i < result.length; bit++) {
                if ((mask & (1 << bit)) != 0) result[i++] = bit;
            }
            return result;
        }
    }
}
