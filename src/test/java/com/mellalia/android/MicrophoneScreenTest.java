package com.mellalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellalia.android.host.PhoneAudioInputs;
import com.mellalia.android.host.SystemHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneScreenTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void openScreen() {
        PhoneAudioInputs.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
        prefs = activity.getSharedPreferences("mellalia", 0);
        SystemHost.run(activity, 100);
    }

    @Test
    public void spinnersPickTheDefaultPairAndMetersShowItsTones() {
        assertEquals(5, spinner(R.id.spinnerMicA).getCount());
        assertEquals("10:0", key(R.id.spinnerMicA));
        assertEquals("10:1", key(R.id.spinnerMicB));
        assertTrue(SystemHost.runUntil(activity, () -> Math.abs(RecorderService.meterA() + 12) < 0.5
                && Math.abs(RecorderService.meterB() + 18) < 0.5, 5_000));
        SystemHost.run(activity, 300);
        assertEquals(480, ((ProgressBar) activity.findViewById(R.id.meterA)).getProgress(), 5);
        assertEquals(420, ((ProgressBar) activity.findViewById(R.id.meterB)).getProgress(), 5);
        assertTrue(text(R.id.textMeterB).startsWith("Mic B / WAV Right: -18."));
    }

    @Test
    public void refreshKeepsTheSelection() {
        spinner(R.id.spinnerMicA).setSelection(3);
        spinner(R.id.spinnerMicB).setSelection(2);
        SystemHost.run(activity, 100);
        activity.findViewById(R.id.buttonRefreshMics).performClick();
        SystemHost.run(activity, 100);
        assertEquals("30:0", key(R.id.spinnerMicA));
        assertEquals("20:0", key(R.id.spinnerMicB));
        assertEquals("30:0", prefs.getString("mic_a_key", null));
    }

    @Test
    public void stereoPairsDialogSetsBothMics() {
        activity.findViewById(R.id.buttonStereoPairs).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(2, items.length);
        assertTrue(items[0].toString().startsWith("STREAM PAIR — ID 10 BUILTIN_MIC CH 1/2 + CH 2/2 — CURRENT"));
        assertTrue(items[1].toString().startsWith("GROUPED ROUTES — ID 10 CH 1 + ID 20 CH 1"));
        shadowOf(dialog).clickOnItem(1);
        SystemHost.run(activity, 200);
        assertEquals("10:0", key(R.id.spinnerMicA));
        assertEquals("20:0", key(R.id.spinnerMicB));
        assertEquals("20:0", prefs.getString("mic_b_key", null));
        assertEquals(20, prefs.getInt("mic_b", 0));
    }

    @Test
    public void rateChoiceIsSaved() {
        spinner(R.id.spinnerSampleRate).setSelection(1);
        SystemHost.run(activity, 100);
        assertEquals(44_100, prefs.getInt("rate", 0));
    }

    @Test
    public void gainSliderSetsLabelAndPref() {
        ((SeekBar) activity.findViewById(R.id.seekMasterGain)).setProgress(65);
        assertTrue(text(R.id.textMasterGain).startsWith("Master gain: +6.5 dB"));
        assertEquals(65, prefs.getInt("master_gain_tenths_db", 0));
    }

    @Test
    public void dspTabPresetsAndReset() {
        activity.findViewById(R.id.buttonDspTab).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabDspContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabRecorderContent).getVisibility());
        spinner(R.id.spinnerDspPreset).setSelection(2);
        SystemHost.run(activity, 200);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkDspNr)).isChecked());
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.seekDspHp)).getProgress());
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.seekDspLp)).getProgress());
        assertEquals(13, ((SeekBar) activity.findViewById(R.id.seekDspAvg)).getProgress());
        assertEquals(55, prefs.getInt("dsp_nr_strength", 0));
        assertEquals(0, spinner(R.id.spinnerDspPreset).getSelectedItemPosition());
        activity.findViewById(R.id.buttonDspReset).performClick();
        VoiceDspSettings defaults = VoiceDspSettings.defaults();
        assertEquals(defaults.noiseReduction, prefs.getBoolean("dsp_nr_enabled", true));
        assertEquals(defaults.highPassHz, prefs.getInt("dsp_hp_hz", 0));
        assertEquals(defaults.highPassHz - 40, ((SeekBar) activity.findViewById(R.id.seekDspHp)).getProgress());
        assertEquals("Low-cut (HP4): " + defaults.highPassHz + " Hz", text(R.id.textDspHp));
    }

    @Test
    public void startWithoutAFolderIsRefused() {
        assertTrue(!activity.findViewById(R.id.buttonStart).isEnabled());
        activity.findViewById(R.id.buttonStart).performClick();
        assertEquals("Select an output directory first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private String key(int spinnerId) {
        return ((MicrophoneCatalog.MicOption) spinner(spinnerId).getSelectedItem()).key;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
