/*
 * Runs the recorder's main screen. It lists audio input routes in two dropdowns (Mic A and Mic B),
 * shows level meters, and sends start, stop, gain and DSP changes to RecorderService as intents;
 * the service does the capture itself. A 250 ms ticker on the main-looper handler polls the
 * service's state, meters and status text, refreshes the buttons, and reopens a
 * MicrophonePreviewMonitor for live metering whenever nothing else owns the microphones. Preview,
 * playback, M4A export and recording exclude one another: each of those paths stops the preview
 * first, and ensureLivePreview will not reopen it while a player, an export or an active recorder
 * exists. Mic keys, sample rate, output tree, gain and DSP values are kept in one
 * SharedPreferences file so they survive restarts.
 */
package com.mellalia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Request codes tell apart the directory picker, the two runtime permission prompts and the
     * Save As picker when results come back in onActivityResult and onRequestPermissionsResult.
     * They only need to differ from one another.
     */
    private static final int REQUEST_DIRECTORY = 1103;
    private static final int REQUEST_RECORD_AUDIO = 1101;
    private static final int REQUEST_NOTIFICATIONS = 1102;
    private static final int REQUEST_SAVE_AS_M4A = 1104;

    /**
     * Main-looper handler. The ticker, the debounced gain and DSP updates and the delayed preview
     * reopens all run here on the UI thread, so they can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The preferences file holds mic_a_key/mic_b_key, rate, tree_uri, latest_uri/latest_name,
     * master_gain_tenths_db and the dsp_* values. It is also passed to
     * RecorderService.readDspSettings.
     */
    private SharedPreferences prefs;

    private Spinner spinnerMicA;
    private Spinner spinnerMicB;
    private Spinner spinnerSampleRate;
    private TextView textDirectory;
    private TextView textStatus;
    private TextView textMeterA;
    private TextView textMeterB;
    private ProgressBar meterA;
    private ProgressBar meterB;
    private SeekBar seekMasterGain;
    private TextView textMasterGain;
    private Button buttonStart;
    private Button buttonStop;
    private Button buttonSave;
    private Button buttonPlay;
    private Button buttonMinimize;

    /**
     * Both adapters wrap the same microphones list object. When that list is changed in place,
     * both adapters must be notified.
     */
    private ArrayAdapter<MicrophoneCatalog.MicOption> micAAdapter;
    private ArrayAdapter<MicrophoneCatalog.MicOption> micBAdapter;
    private final List<MicrophoneCatalog.MicOption> microphones = new ArrayList<>();

    /**
     * The open preview monitor, or null when none is open. stopLivePreview clears this field
     * before it stops the old monitor.
     */
    private MicrophonePreviewMonitor preview;
    private Uri selectedTreeUri;
    private MediaPlayer player;
    /**
     * Set when START had to ask for RECORD_AUDIO, so that a grant resumes startRecorder.
     * pendingMinimize does the same job for the notification prompt.
     */
    private boolean pendingStart;
    private boolean pendingMinimize;
    /**
     * Holds the suggested .m4a name from the moment the Save As picker opens until its result
     * arrives. Every outcome clears it.
     */
    private String pendingM4aDisplayName;
    private boolean activityResumed;
    /**
     * Both fields are elapsed-realtime deadlines that gate ensureLivePreview.
     * previewBlockedUntilMs is set 2 s ahead when recording starts, and to Long.MAX_VALUE during
     * an export; the ticker resets it to 0 once the export service stops. previewRetryAfterMs is
     * set 3 s ahead after a preview failure.
     */
    private long previewBlockedUntilMs;
    private long previewRetryAfterMs;
    /**
     * The keys and rate the open preview was built with. ensureLivePreview compares them with the
     * current selection to decide whether the running monitor can stay. Null and -1 mean no
     * preview.
     */
    private String previewMicAKey = null;
    private String previewMicBKey = null;
    private int previewRate = -1;
    /**
     * The last status text shown, so the ticker calls setText only when the text actually changes.
     */
    private String lastUiStatusText = "";

    private View tabRecorderContent;
    private View tabDspContent;
    private Button buttonRecordingTab;
    private Button buttonDspTab;
    private CheckBox checkDspHp;
    private CheckBox checkDspLp;
    private CheckBox checkDspNr;
    private Spinner spinnerDspPreset;
    private SeekBar seekDspHp;
    private SeekBar seekDspLp;
    private SeekBar seekDspNr;
    private SeekBar seekDspAvg;
    private TextView textDspHp;
    private TextView textDspLp;
    private TextView textDspNr;
    private TextView textDspAvg;
    /**
     * True while setDspControls writes values into the widgets. The DSP listeners check it, so
     * changes made from code are not saved or sent again.
     */
    private boolean dspControlsSync;

    /**
     * Kept as fields so the same Runnable instance can be removed and posted again. This is how
     * the gain and DSP updates are debounced.
     */
    private final Runnable dspUpdateRunnable = this::sendLiveDspUpdate;

    private final Runnable gainUpdateRunnable = this::sendLiveGainUpdate;

    /**
     * Each tick mirrors the service status, meters and buttons, lifts an export block that has
     * ended, and tries to open the preview. Any error is logged and swallowed, and the repost sits
     * outside the try, so one bad tick never stops the loop.
     */
    private final Runnable statusTicker = new Runnable() {
        @Override public void run() {
            try {
                String text = RecorderService.peekUiStatus(MainActivity.this);
                if (!text.equals(lastUiStatusText)) {
                    lastUiStatusText = text;
                    textStatus.setText(text);
                }
                updateMeters();
                // An export sets the block to Long.MAX_VALUE. Once the export service reports it
                // is no longer running, the block is lifted here, so the ensureLivePreview call
                // below can reopen the preview.
                if (!M4aExportService.isRunning() && previewBlockedUntilMs == Long.MAX_VALUE) {
                    previewBlockedUntilMs = 0L;
                }
                updateButtonStates();
                ensureLivePreview();
            } catch (Throwable error) {
                AppDiagnostics.logError("UI TICK", error);
            }
            handler.postDelayed(this, 250L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // prefs must be assigned before any listener is attached, because the gain, rate and mic
        // listeners all write to it.
        prefs = getSharedPreferences("mellalia", MODE_PRIVATE);

        spinnerMicA = findViewById(R.id.spinnerMicA);
        spinnerMicB = findViewById(R.id.spinnerMicB);
        spinnerSampleRate = findViewById(R.id.spinnerSampleRate);
        textDirectory = findViewById(R.id.textDirectory);
        textStatus = findViewById(R.id.textStatus);
        textMeterA = findViewById(R.id.textMeterA);
        textMeterB = findViewById(R.id.textMeterB);
        meterA = findViewById(R.id.meterA);
        meterB = findViewById(R.id.meterB);
        seekMasterGain = findViewById(R.id.seekMasterGain);
        textMasterGain = findViewById(R.id.textMasterGain);
        Button buttonRefresh = findViewById(R.id.buttonRefreshMics);
        Button buttonStereoPairs = findViewById(R.id.buttonStereoPairs);
        Button buttonDirectory = findViewById(R.id.buttonDirectory);
        Button buttonCopyDebug = findViewById(R.id.buttonCopyDebug);

        buttonStart = findViewById(R.id.buttonStart);
        buttonStop = findViewById(R.id.buttonStop);
        buttonSave = findViewById(R.id.buttonSave);
        buttonPlay = findViewById(R.id.buttonPlay);
        buttonMinimize = findViewById(R.id.buttonMinimize);
        // The DSP widgets are bound and loaded from prefs before the rest of the screen is wired.
        setupVoiceDspControls();

        // The meters span 0..600 because meterProgress maps -60..0 dBFS in tenths of a dB. The
        // gain bar spans 0..200 progress steps, which selectedGainTenthsDb reads as tenths of a dB
        // after MasterGain.clampTenthsDb.
        meterA.setMax(600);
        meterB.setMax(600);
        seekMasterGain.setMax(MasterGain.MAX_TENTHS_DB);
        int savedGain = MasterGain.clampTenthsDb(prefs.getInt("master_gain_tenths_db", 0));
        seekMasterGain.setProgress(savedGain);
        updateMasterGainLabel(savedGain);
        // Publishes the restored gain to diagnostics before any preview meter is reported, since
        // onMeters adjusts levels by it.
        AppDiagnostics.setMasterGainTenthsDb(savedGain);
        // Every change updates the label, the preference and diagnostics at once. A user drag
        // reaches the service only through a 60 ms debounce: each move cancels the pending
        // runnable and posts it again, so a fast drag sends one SET_GAIN after it pauses.
        // Releasing the thumb cancels the wait and sends at once.
        seekMasterGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int gainTenths = MasterGain.clampTenthsDb(progress);
                updateMasterGainLabel(gainTenths);
                prefs.edit().putInt("master_gain_tenths_db", gainTenths).apply();
                AppDiagnostics.setMasterGainTenthsDb(gainTenths);
                if (fromUser) {
                    handler.removeCallbacks(gainUpdateRunnable);
                    handler.postDelayed(gainUpdateRunnable, 60L);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(gainUpdateRunnable);
                sendLiveGainUpdate();
            }
        });

        textStatus.setTextIsSelectable(true);
        textDirectory.setTextIsSelectable(true);

        // Spinner items show MicOption.toString() through the stock simple_spinner_item layout.
        micAAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, microphones);
        micAAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        micBAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, microphones);
        micBAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMicA.setAdapter(micAAdapter);
        spinnerMicB.setAdapter(micBAdapter);

        // Only two rates are offered. Position 1 means 44100 and any other position means 48000,
        // matching selectedRate. A saved rate of 44100 selects position 1; every other stored
        // value falls back to 48000.
        String[] rates = new String[]{"48000 Hz", "44100 Hz"};
        ArrayAdapter<String> rateAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, rates);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSampleRate.setAdapter(rateAdapter);
        spinnerSampleRate.setSelection(prefs.getInt("rate", 48000) == 44100 ? 1 : 0);
        // Each selection saves the rate and reopens the preview at that rate, after the usual 120
        // ms delay.
        spinnerSampleRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt("rate", selectedRate()).apply();
                restartLivePreview();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Only the URI text is restored here. The persistable read/write grant for it was taken in
        // onActivityResult when the tree was picked.
        String savedTree = prefs.getString("tree_uri", null);
        if (savedTree != null) selectedTreeUri = Uri.parse(savedTree);
        updateDirectoryLabel();

        // Fills the dropdowns and attaches the mic listeners. The button handlers below rely on
        // the adapters already being set.
        refreshMicrophones();

        buttonRefresh.setOnClickListener(view -> refreshMicrophones());
        buttonStereoPairs.setOnClickListener(view -> showStereoPairChooser());
        buttonDirectory.setOnClickListener(view -> chooseDirectory());
        buttonStart.setOnClickListener(view -> beginStartFlow());
        buttonStop.setOnClickListener(view ->
                sendServiceCommand("com.mellalia.android.STOP"));
        buttonSave.setOnClickListener(view -> beginSaveAsM4a());
        buttonPlay.setOnClickListener(view -> playLatest());
        buttonMinimize.setOnClickListener(view -> minimizeToStatusBar());
        buttonCopyDebug.setOnClickListener(view -> copyDebugText());

        // Asks for RECORD_AUDIO first. Only when that is already granted does it ask for
        // POST_NOTIFICATIONS on API 33+. If RECORD_AUDIO is granted later,
        // onRequestPermissionsResult makes the notification request instead, so only one prompt is
        // raised at a time.
        if (!PlatformCompat.hasPermission(this, android.Manifest.permission.RECORD_AUDIO)) {
            AppDiagnostics.setPreviewStatus("waiting for RECORD_AUDIO permission");
            PlatformCompat.requestPermission(this,
                    android.Manifest.permission.RECORD_AUDIO,
                    REQUEST_RECORD_AUDIO);
        } else if (Build.VERSION.SDK_INT >= 33
                && !PlatformCompat.hasPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
            PlatformCompat.requestPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    REQUEST_NOTIFICATIONS);
        }

        // The interrupted-session notice is consumed on every create. Orphaned temp segments are
        // cleaned only when the service is neither recording nor starting, so files of a session
        // in progress are left alone.
        String interruptedNotice = RecorderService.consumeInterruptedSessionNotice(this);
        if (!RecorderService.isRecording()
                && !"STARTING".equals(RecorderService.currentState())) {
            SegmentSink.cleanupOrphanTemps(this);
        }
        if (interruptedNotice != null) {
            AppDiagnostics.setStatus(interruptedNotice);
            Toast.makeText(this, "Previous recording was interrupted; the continuous WAV remains valid through its last checkpoint.", Toast.LENGTH_LONG).show();
        }
        AppDiagnostics.log("ACTIVITY", "Created version=API22_COMPAT_FIX18_VOCAL_DSP");
        // Starts the 250 ms polling loop; onDestroy removes it.
        handler.post(statusTicker);
    }

    /** Repopulates both dropdowns while preserving saved selections. */
    private void refreshMicrophones() {
        // The preview is stopped and both listeners are detached before the list changes.
        // Otherwise the setSelection calls below would fire persistMicListener, overwrite the
        // saved keys and restart the preview partway through the refresh.
        stopLivePreview("endpoint refresh");
        spinnerMicA.setOnItemSelectedListener(null);
        spinnerMicB.setOnItemSelectedListener(null);
        String savedAKey = prefs.getString("mic_a_key", null);
        String savedBKey = prefs.getString("mic_b_key", null);
        // Selection priority is the key shown in the spinner now, then the key saved in prefs,
        // then the catalog default. Keys are used rather than positions because positions shift
        // when the list is rebuilt.
        MicrophoneCatalog.MicOption currentA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption currentB = selectedMicOption(spinnerMicB);
        String selectedAKey = currentA == null ? savedAKey : currentA.key;
        String selectedBKey = currentB == null ? savedBKey : currentB.key;

        // The list is cleared and refilled in place because both adapters hold this same list
        // object.
        microphones.clear();
        microphones.addAll(MicrophoneCatalog.enumerate(this));
        micAAdapter.notifyDataSetChanged();
        micBAdapter.notifyDataSetChanged();

        // With no routes, the listeners stay detached and no preview is started.
        // updateButtonStates then finds no selection and disables START.
        if (microphones.isEmpty()) {
            String emptyMessage = "Android reported no audio input routes.";
            AppDiagnostics.logChanged("mic-catalog", "MIC LIST", emptyMessage
                    + " Full catalog remains available in COPY DEBUG TEXT.");
            Toast.makeText(this, emptyMessage, Toast.LENGTH_LONG).show();
            updateButtonStates();
            return;
        }
        int defaultIndex = MicrophoneCatalog.preferredDefaultPosition(microphones);
        selectMicKey(spinnerMicA, selectedAKey, defaultIndex);
        // Mic B falls back to the preferred partner of the selected Mic A.
        int defaultA = spinnerMicA.getSelectedItemPosition();
        // Math.max turns an invalid position of -1 into 0 before the partner lookup.
        int micBIndex = MicrophoneCatalog.preferredPartnerPosition(this, microphones, Math.max(0, defaultA));
        selectMicKey(spinnerMicB, selectedBKey, micBIndex);
        // Listeners are attached again only after both selections are settled.
        spinnerMicA.setOnItemSelectedListener(persistMicListener(true));
        spinnerMicB.setOnItemSelectedListener(persistMicListener(false));

        // Counts routes the app can record versus system or virtual ones, for the diagnostics line
        // only.
        int recordableCount = 0;
        for (MicrophoneCatalog.MicOption option : microphones) if (option.recordable) recordableCount++;
        AppDiagnostics.logChanged("mic-catalog", "MIC LIST", "entries=" + microphones.size()
                + " recordable=" + recordableCount
                + " system_or_virtual=" + (microphones.size() - recordableCount)
                + "; full route and physical-microphone catalog is in COPY DEBUG TEXT");
        restartLivePreview();
        updateButtonStates();
    }

    /**
     * Builds the selection listener for one spinner. It stores both the stable key and the numeric
     * id under the side's own pref names, logs through logChanged (which is keyed per side), warns
     * when the route cannot be recorded by the app, and then restarts the preview and refreshes
     * the buttons.
     */
    private AdapterView.OnItemSelectedListener persistMicListener(boolean micA) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                Object value = parent.getItemAtPosition(position);
                // Ignores any item that is not a MicOption.
                if (!(value instanceof MicrophoneCatalog.MicOption)) return;
                MicrophoneCatalog.MicOption option =
                        (MicrophoneCatalog.MicOption) value;
                prefs.edit()
                        .putString(micA ? "mic_a_key" : "mic_b_key", option.key)
                        .putInt(micA ? "mic_a" : "mic_b", option.id)
                        .apply();
                String side = micA ? "A" : "B";
                AppDiagnostics.logChanged("selection-" + side, "SELECTION",
                        "Mic " + side + "=" + option.shortDescription() + " key=" + option.key
                                + (option.recordable ? "" : " [NOT APP-RECORDABLE]"));
                if (!option.recordable) {
                    AppDiagnostics.logChanged("selection-warning-" + side, "SELECTION",
                            "Mic " + side + " is a system/virtual route; preview may show unavailable and recording will fall back to Mic A mono when authorized.");
                }
                restartLivePreview();
                updateButtonStates();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
    }

    private void showStereoPairChooser() {
        // The pair cannot change while the recorder is starting, recording or stopping, because
        // the spinners feed the session in progress.
        String state = RecorderService.currentState();
        if ("STARTING".equals(state) || "RECORDING".equals(state) || "STOPPING".equals(state)) {
            Toast.makeText(this, "STOP recording before changing the stereo pair", Toast.LENGTH_LONG).show();
            return;
        }
        // Choices are rebuilt on every open, so the current pair's label carries fresh meter
        // readings.
        final List<StereoPairChoice> choices = buildStereoPairChoices();
        if (choices.isEmpty()) {
            Toast.makeText(this, "No selectable stereo stream pairs were reported", Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++) labels[i] = choices.get(i).label;
        // The dialog index maps straight into choices, because the labels were copied in the same
        // order.
        new AlertDialog.Builder(this)
                .setTitle("Select stereo stream pair")
                .setItems(labels, (dialog, which) -> applyStereoPairChoice(choices.get(which)))
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Walks every unordered pair i<j of recordable options and keeps two kinds. A stream pair is
     * two different channels of one device id, e.g. ID 7 CH 1 and ID 7 CH 2. A grouped pair is
     * channel 0 of two different ids that MicrophoneCatalog reports as the same physical
     * microphone group. Each pair key is kept once, and the pair matching the current A/B
     * selection is moved to the front.
     */
    private List<StereoPairChoice> buildStereoPairChoices() {
        List<StereoPairChoice> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        MicrophoneCatalog.MicOption currentA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption currentB = selectedMicOption(spinnerMicB);
        // Empty when either side is unselected, so no pair is marked current.
        String currentKey = currentA != null && currentB != null ? pairKey(currentA, currentB) : "";
        for (int i = 0; i < microphones.size(); i++) {
            MicrophoneCatalog.MicOption a = microphones.get(i);
            if (!a.recordable) continue;
            for (int j = i + 1; j < microphones.size(); j++) {
                MicrophoneCatalog.MicOption b = microphones.get(j);
                if (!b.recordable) continue;
                boolean sameStreamPair = a.id == b.id
                        && a.channelIndex != b.channelIndex;
                // The && chain short-circuits, so the catalog lookups run only for channel-0
                // entries with different ids.
                boolean sameMicrophoneGroup = a.id != b.id
                        && a.channelIndex == 0
                        && b.channelIndex == 0
                        && MicrophoneCatalog.samePhysicalMicrophoneGroup(
                        this,
                        MicrophoneCatalog.findById(this, a.id),
                        MicrophoneCatalog.findById(this, b.id));
                if (!sameStreamPair && !sameMicrophoneGroup) continue;
                String key = pairKey(a, b);
                // Skips a pair key that has already been produced.
                if (!seen.add(key)) continue;
                boolean current = key.equals(currentKey);
                String prefix = sameStreamPair ? "STREAM PAIR" : "GROUPED ROUTES";
                // Only the current pair shows meters, read from AppDiagnostics in dBFS with one
                // decimal.
                String label = prefix + " — " + pairDescription(a, b)
                        + (current ? String.format(Locale.US, " — CURRENT meters %.1f/%.1f dBFS",
                        AppDiagnostics.getMeterA(), AppDiagnostics.getMeterB()) : "");
                StereoPairChoice choice = new StereoPairChoice(a, b, label);
                // Inserting at index 0 puts the current pair first in the dialog.
                if (current) result.add(0, choice);
                else result.add(choice);
            }
        }
        return result;
    }

    private void applyStereoPairChoice(StereoPairChoice choice) {
        // The preview is stopped first. positionOfMicKey falls back to position 0 if a key is no
        // longer in the list. The explicit prefs write stores both sides together rather than
        // relying on the spinner listeners.
        stopLivePreview("stereo pair selection");
        int aIndex = positionOfMicKey(choice.a.key, 0);
        int bIndex = positionOfMicKey(choice.b.key, 0);
        spinnerMicA.setSelection(aIndex);
        spinnerMicB.setSelection(bIndex);
        prefs.edit()
                .putString("mic_a_key", choice.a.key)
                .putString("mic_b_key", choice.b.key)
                .putInt("mic_a", choice.a.id)
                .putInt("mic_b", choice.b.id)
                .apply();
        AppDiagnostics.log("STEREO PAIR SELECTED", pairDescription(choice.a, choice.b)
                + "; physical-microphone metadata is advisory; runtime PCM verification is authoritative.");
        Toast.makeText(this, "Stereo pair selected: " + pairDescription(choice.a, choice.b), Toast.LENGTH_LONG).show();
        // Reopens the preview 150 ms later through ensureLivePreview, after the spinner selections
        // have settled.
        handler.postDelayed(this::ensureLivePreview, 150L);
    }

    /**
     * Orders the two keys lexicographically so (a,b) and (b,a) give the same key. For example,
     * keys "x" and "m" both yield "m|x".
     */
    private static String pairKey(MicrophoneCatalog.MicOption a, MicrophoneCatalog.MicOption b) {
        return a.key.compareTo(b.key) <= 0 ? a.key + "|" + b.key : b.key + "|" + a.key;
    }

    /**
     * Channels are shown 1-based. Same id gives "ID 7 <type> CH 1/2 + CH 2/2"; different ids give
     * "ID 7 CH 1 + ID 9 CH 1".
     */
    private static String pairDescription(MicrophoneCatalog.MicOption a, MicrophoneCatalog.MicOption b) {
        if (a.id == b.id) {
            return "ID " + a.id + " " + MicrophoneCatalog.typeName(a.type)
                    + " CH " + (a.channelIndex + 1) + "/" + a.advertisedChannelCount
                    + " + CH " + (b.channelIndex + 1) + "/" + b.advertisedChannelCount;
        }
        return "ID " + a.id + " CH " + (a.channelIndex + 1) + " + ID "
                + b.id + " CH " + (b.channelIndex + 1);
    }

    private void chooseDirectory() {
        // Persistable and prefix grants are requested so that onActivityResult can take a lasting
        // permission on the whole tree.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_DIRECTORY);
        } catch (Throwable error) {
            AppDiagnostics.logError("DIRECTORY PICKER", error);
            Toast.makeText(this, "Cannot open directory picker: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order: output directory, both mics selected, Mic A recordable. Mic B is not
     * required to be recordable here, and START is always sent with mono fallback allowed.
     */
    private void beginStartFlow() {
        if (selectedTreeUri == null) {
            Toast.makeText(this, "Select an output directory first",
                    Toast.LENGTH_LONG).show();
            AppDiagnostics.log("START BLOCKED",
                    "No output directory selected");
            return;
        }
        MicrophoneCatalog.MicOption micA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption micB = selectedMicOption(spinnerMicB);
        if (micA == null || micB == null) {
            Toast.makeText(this, "Select Mic A and Mic B",
                    Toast.LENGTH_LONG).show();
            AppDiagnostics.log("START BLOCKED", "Microphone selection missing");
            return;
        }
        if (!micA.recordable) {
            String message = "Mic A must be an app-recordable CAPTURE source. Mic A becomes the mono source when true dual-microphone capture is unavailable.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            AppDiagnostics.log("START BLOCKED", message + " A=" + micA.label);
            return;
        }
        AppDiagnostics.logChanged("start-policy", "START POLICY",
                "No confirmation dialog: attempt the selected stereo pair, let runtime PCM verification decide stereo, and fall back automatically to truthful Mic A mono when required.");
        startRecorder(true);
    }

    /**
     * Without RECORD_AUDIO it sets pendingStart and asks; a grant calls back into this method.
     * Otherwise it blocks the preview for 2 s and stops it so the service can open the
     * microphones, saves the DSP panel, and sends START with device ids, 0-based channel indexes,
     * rate, tree URI and gain.
     */
    private void startRecorder(boolean allowMonoFallback) {
        if (!PlatformCompat.hasPermission(this, android.Manifest.permission.RECORD_AUDIO)) {
            pendingStart = true;
            AppDiagnostics.log("PERMISSION", "Requesting RECORD_AUDIO");
            PlatformCompat.requestPermission(this,
                    android.Manifest.permission.RECORD_AUDIO,
                    REQUEST_RECORD_AUDIO);
            return;
        }
        // The 2 s block stops the ticker from reopening the preview before the service reports
        // STARTING, which ensureLivePreview then sees as an active state.
        previewBlockedUntilMs = SystemClock.elapsedRealtime() + 2000L;
        stopLivePreview("recording start");
        MicrophoneCatalog.MicOption micA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption micB = selectedMicOption(spinnerMicB);
        // Returns quietly if either selection has gone, e.g. after a refresh found no routes.
        if (micA == null || micB == null) return;
        // DSP values travel through prefs, not as extras on the START intent.
        persistDspSettings(selectedDspSettings());

        Intent intent = new Intent(this, RecorderService.class)
                .setAction("com.mellalia.android.START")
                .putExtra("mic_a", micA.id)
                .putExtra("mic_a_channel", micA.channelIndex)
                .putExtra("mic_b", micB.id)
                .putExtra("mic_b_channel", micB.channelIndex)
                .putExtra("sample_rate", selectedRate())
                .putExtra("tree_uri", selectedTreeUri.toString())
                .putExtra("allow_mono_fallback", allowMonoFallback)
                .putExtra("master_gain_tenths_db", selectedGainTenthsDb());
        try {
            // Goes through PlatformCompat so that starting a service able to run in the foreground
            // works across API levels.
            PlatformCompat.startForegroundCapableService(this, intent);
            AppDiagnostics.log("START COMMAND", "Sent micA=device:" + micA.id
                    + "/channel:" + (micA.channelIndex + 1)
                    + " micB=device:" + micB.id
                    + "/channel:" + (micB.channelIndex + 1)
                    + " rate=" + selectedRate()
                    + " allow_mono_fallback=" + allowMonoFallback
                    + " master_gain=" + MasterGain.formatDb(selectedGainTenthsDb()));
        } catch (Throwable error) {
            // A failed start is reflected in the shared diagnostics state, so the ticker's next
            // status poll shows it too.
            AppDiagnostics.setState("ERROR");
            AppDiagnostics.setStatus("START COMMAND FAILED\n" + error);
            AppDiagnostics.logError("START COMMAND", error);
            Toast.makeText(this, "Cannot start recorder service: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends an intent carrying only the action; STOP uses it. Failures are logged and shown as a
     * toast.
     */
    private void sendServiceCommand(String action) {
        try {
            startService(new Intent(this, RecorderService.class).setAction(action));
            AppDiagnostics.log("COMMAND", action);
        } catch (Throwable error) {
            AppDiagnostics.logError("COMMAND " + action, error);
            Toast.makeText(this, "Command failed: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void beginSaveAsM4a() {
        // Needs an idle recorder, no running export, and a finished WAV: either a document URI
        // under latest_uri or a playback cache file longer than 80 bytes.
        String state = RecorderService.currentState();
        if ("STARTING".equals(state)
                || "RECORDING".equals(state) || "STOPPING".equals(state)) {
            Toast.makeText(this, "STOP recording before SAVE AS M4A",
                    Toast.LENGTH_LONG).show();
            AppDiagnostics.log("SAVE AS M4A BLOCKED",
                    "Recorder state=" + state);
            return;
        }
        if (M4aExportService.isRunning()) {
            Toast.makeText(this, "An M4A export is already running in the status bar",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String latestUri = prefs.getString("latest_uri", null);
        File latestCache = SegmentSink.playbackCacheFile(this);
        // A cache file of 80 bytes or less counts as having no recording, the same rule
        // updateButtonStates uses.
        if (latestUri == null && (!latestCache.isFile() || latestCache.length() <= PcmWavFile.HEADER_BYTES)) {
            Toast.makeText(this,
                    "No finalized WAV is available. Record and STOP first.",
                    Toast.LENGTH_LONG).show();
            AppDiagnostics.log("SAVE AS M4A BLOCKED",
                    "No continuous WAV URI or legacy playback cache");
            return;
        }
        String latestName = prefs.getString("latest_name", "mellaLia_latest.wav");
        // The suggested name is derived from latest_name and held until the picker returns.
        pendingM4aDisplayName = toM4aName(latestName);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/mp4")
                .putExtra(Intent.EXTRA_TITLE, pendingM4aDisplayName)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The preview stays stopped while the picker is up. The cancel, failure and success paths
        // each call ensureLivePreview afterwards.
        stopLivePreview("SAVE AS M4A picker");
        try {
            startActivityForResult(intent, REQUEST_SAVE_AS_M4A);
            AppDiagnostics.log("SAVE AS M4A",
                    "Picker opened suggested_name=" + pendingM4aDisplayName
                            + " bitrate=128kbps");
        } catch (Throwable error) {
            // The picker never opened, so the stored name is dropped at once.
            pendingM4aDisplayName = null;
            AppDiagnostics.logError("SAVE AS M4A PICKER", error);
            Toast.makeText(this, "Cannot open Save As picker: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
            ensureLivePreview();
        }
    }

    /**
     * Runs with the destination the user chose in Save As. The document under latest_uri takes
     * priority; the legacy cache file is used only when no URI is stored, and exactly one source
     * is passed to the service with the other null. The name prefers what the provider reports for
     * the destination, then the suggested name.
     */
    private void exportLatestAsM4a(Uri destination) {
        String latestUriText = prefs.getString("latest_uri", null);
        Uri latestUri = latestUriText == null ? null : Uri.parse(latestUriText);
        File latestCache = SegmentSink.playbackCacheFile(this);
        boolean usingDocument = latestUri != null;
        String fallbackName = pendingM4aDisplayName == null
                ? "mellaLia_latest.m4a" : pendingM4aDisplayName;
        // Consumed here so a later export cannot reuse a stale name.
        pendingM4aDisplayName = null;
        String displayName = resolveDocumentDisplayName(destination, fallbackName);
        // Checked again because the cache file may have disappeared while the picker was open.
        if (!usingDocument && (!latestCache.isFile() || latestCache.length() <= PcmWavFile.HEADER_BYTES)) {
            AppDiagnostics.log("SAVE AS M4A", "Latest WAV vanished before export");
            Toast.makeText(this, "Latest WAV is no longer available", Toast.LENGTH_LONG).show();
            ensureLivePreview();
            return;
        }
        // Guards against a second result arriving while the first export still runs.
        if (M4aExportService.isRunning()) {
            AppDiagnostics.log("SAVE AS M4A", "Duplicate export request blocked");
            Toast.makeText(this, "An M4A export is already running", Toast.LENGTH_LONG).show();
            ensureLivePreview();
            return;
        }
        // Blocks the live preview until the export service stops running.
        previewBlockedUntilMs = Long.MAX_VALUE;
        stopLivePreview("M4A foreground export");
        AppDiagnostics.setM4aStatus("QUEUED " + displayName
                + " destination=" + destination);
        AppDiagnostics.log("SAVE AS M4A",
                "Starting foreground export source=" + (usingDocument
                        ? "continuous document " + latestUri
                        : "legacy cache " + latestCache)
                        + " destination=" + destination
                        + " name=" + displayName + " bitrate=128kbps");
        try {
            // The application context is passed so the export is not tied to this activity's
            // lifetime.
            M4aExportService.startExport(
                    getApplicationContext(),
                    usingDocument ? latestUri : null,
                    usingDocument ? null : latestCache,
                    destination, displayName);
            Toast.makeText(this,
                    "M4A encoding started. Progress and ETA are shown in the status bar.",
                    Toast.LENGTH_LONG).show();
        } catch (Throwable error) {
            // The export never started, so the block is lifted now instead of waiting for the
            // ticker.
            previewBlockedUntilMs = 0L;
            AppDiagnostics.setM4aStatus("FAILED to start: " + error.getMessage());
            AppDiagnostics.logError("SAVE AS M4A START", error);
            Toast.makeText(this, "Cannot start M4A export: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
            ensureLivePreview();
        }
        updateButtonStates();
    }

    /**
     * Asks the provider for DISPLAY_NAME and returns it trimmed. A null cursor, an empty result, a
     * missing column, a blank value or any exception all fall back to the given name.
     * try-with-resources closes the cursor.
     */
    private String resolveDocumentDisplayName(Uri destination, String fallback) {
        try (Cursor cursor = getContentResolver().query(destination,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                if (column >= 0) {
                    String value = cursor.getString(column);
                    if (value != null && !value.trim().isEmpty()) return value.trim();
                }
            }
        } catch (Throwable error) {
            AppDiagnostics.log("SAVE AS M4A",
                    "Could not resolve selected document name; using suggested name. "
                            + error);
        }
        return fallback;
    }

    /**
     * Examples: "take1.WAV" becomes "take1.m4a", "take1.flac" becomes "take1.flac.m4a", and null
     * or blank becomes "mellaLia_latest.m4a". The match is case-insensitive, and the substring
     * removes exactly the four characters of ".wav".
     */
    private static String toM4aName(String latestName) {
        String base = latestName == null || latestName.trim().isEmpty()
                ? "mellaLia_latest" : latestName.trim();
        if (base.toLowerCase(Locale.US).endsWith(".wav")) {
            base = base.substring(0, base.length() - 4);
        }
        return base + ".m4a";
    }

    private void playLatest() {
        // Playback is refused while recording or starting, so the speaker output does not feed
        // back into the microphones.
        if (RecorderService.isRecording()
                || "STARTING".equals(RecorderService.currentState())) {
            Toast.makeText(this, "STOP recording before PLAY to avoid acoustic feedback", Toast.LENGTH_LONG).show();
            return;
        }
        String latestUri = prefs.getString("latest_uri", null);
        String latestName = prefs.getString("latest_name", "unknown");
        File latestCache = SegmentSink.playbackCacheFile(this);
        // Proceeds when either a stored document URI or a cache file exists; the URI is preferred
        // below.
        if (!latestCache.isFile() && latestUri == null) {
            Toast.makeText(this, "No saved WAV is available", Toast.LENGTH_LONG).show();
            return;
        }
        // The preview is stopped and any earlier player released before a new player is assigned.
        // While player is non-null, ensureLivePreview stays idle.
        stopLivePreview("playback");
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        try {
            final String source;
            if (latestUri != null) {
                player.setDataSource(this, Uri.parse(latestUri));
                source = "continuous document URI " + latestUri;
            } else {
                player.setDataSource(latestCache.getAbsolutePath());
                source = "legacy private playback cache " + latestCache;
            }
            // prepareAsync returns at once and playback starts only from this listener.
            player.setOnPreparedListener(mediaPlayer -> {
                AppDiagnostics.log("PLAY", "Prepared " + latestName + " from " + source);
                mediaPlayer.start();
            });
            // Releasing the player clears the field, which lets ensureLivePreview reopen the
            // preview.
            player.setOnCompletionListener(mediaPlayer -> {
                AppDiagnostics.log("PLAY", "Completed " + latestName);
                releasePlayer();
                ensureLivePreview();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                String message = "Playback failed: what=" + what
                        + " extra=" + extra + " source=" + source;
                AppDiagnostics.log("PLAY", message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                releasePlayer();
                ensureLivePreview();
                return true;
            });
            player.prepareAsync();
        } catch (Throwable error) {
            // Covers a setDataSource or prepareAsync failure: the player is released and the
            // preview resumed.
            releasePlayer();
            AppDiagnostics.logError("PLAY", error);
            Toast.makeText(this, "Cannot open latest WAV: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
            ensureLivePreview();
        }
    }

    private void copyDebugText() {
        // Copies the full RecorderService.peekStatus text, not the shorter UI status shown on
        // screen.
        String debug = RecorderService.peekStatus(this);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(this, "Clipboard service unavailable",
                    Toast.LENGTH_LONG).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
                "mellaLia diagnostics", debug));
        Toast.makeText(this, "Complete debug text copied",
                Toast.LENGTH_SHORT).show();
        AppDiagnostics.log("UI", "Diagnostics copied to clipboard");
    }

    /**
     * Called every tick. It reads both levels from the service and labels them RECORDING or LIVE
     * PREVIEW. When the recording mode starts with "mono_fallback", Mic B's line says it is not
     * recorded and drops the signal suffix.
     */
    private void updateMeters() {
        double a = RecorderService.meterA();
        double b = RecorderService.meterB();
        meterA.setProgress(meterProgress(a));
        meterB.setProgress(meterProgress(b));
        String measured = RecorderService.isRecording() ? "RECORDING"
                : "LIVE PREVIEW";
        boolean monoRecording = RecorderService.isRecording()
                && AppDiagnostics.getRecordingMode().startsWith("mono_fallback");
        MicrophoneCatalog.MicOption selectedA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption selectedB = selectedMicOption(spinnerMicB);
        String aRoute = selectedA == null ? "unselected" : selectedA.shortDescription();
        String bRoute = selectedB == null ? "unselected" : selectedB.shortDescription();
        if (monoRecording) {
            textMeterA.setText(String.format(Locale.US,
                    "Mic A / WAV Mono: %.1f dBFS%s  [%s]\n%s",
                    a, signalSuffix(a), measured, aRoute));
            textMeterB.setText(String.format(Locale.US,
                    "Mic B / UNUSED IN MONO: %.1f dBFS  [%s]\n%s\nnot recorded",
                    b, measured, bRoute));
        } else {
            textMeterA.setText(String.format(Locale.US,
                    "Mic A / WAV Left: %.1f dBFS%s  [%s]\n%s",
                    a, signalSuffix(a), measured, aRoute));
            textMeterB.setText(String.format(Locale.US,
                    "Mic B / WAV Right: %.1f dBFS%s  [%s]\n%s",
                    b, signalSuffix(b), measured, bRoute));
        }
    }

    /**
     * Clamps to -60..0 dBFS and scales to tenths of a dB on the 0..600 bar. Example: -12.34 gives
     * (60 - 12.34) × 10 = 476.6, which rounds to 477; -75 clamps to -60 and gives 0; +3 clamps to
     * 0 and gives 600.
     */
    private static int meterProgress(double dbfs) {
        double clamped = Math.max(-60.0, Math.min(0.0, dbfs));
        return (int) Math.round((60.0 + clamped) * 10.0);
    }

    /**
     * At or below -90 dBFS counts as no activity, and at or above -1 dBFS as near clipping.
     * Anything in between gets no suffix.
     */
    private static String signalSuffix(double dbfs) {
        if (dbfs <= -90.0) return "  [no detected activity]";
        if (dbfs >= -1.0) return "  [near clipping]";
        return "";
    }

    /**
     * Called every tick and after selection changes. START needs an idle recorder, both mics with
     * Mic A recordable, and an output tree. STOP is enabled only while starting or recording, not
     * while stopping. SAVE and PLAY need an idle recorder, no export, and either a latest_uri or a
     * cache file over 80 bytes. All three spinners lock while the recorder is active.
     */
    private void updateButtonStates() {
        String state = RecorderService.currentState();
        boolean active = "STARTING".equals(state)
                || "RECORDING".equals(state) || "STOPPING".equals(state);
        MicrophoneCatalog.MicOption micA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption micB = selectedMicOption(spinnerMicB);
        boolean selectionReady = micA != null && micB != null && micA.recordable;
        buttonStart.setEnabled(!active && selectionReady
                && selectedTreeUri != null);
        buttonStop.setEnabled("STARTING".equals(state)
                || "RECORDING".equals(state));
        File cache = SegmentSink.playbackCacheFile(this);
        boolean hasWav = prefs.getString("latest_uri", null) != null
                || (cache.isFile() && cache.length() > PcmWavFile.HEADER_BYTES);
        buttonSave.setEnabled(!active && !M4aExportService.isRunning()
                && hasWav);
        buttonPlay.setEnabled(!active && !M4aExportService.isRunning()
                && hasWav);
        spinnerMicA.setEnabled(!active);
        spinnerMicB.setEnabled(!active);
        spinnerSampleRate.setEnabled(!active);
    }

    /**
     * Called every tick and after most actions. It opens a preview only when the activity is
     * resumed, there is no player, no export is running, routes exist, both deadlines have passed,
     * the recorder is idle, RECORD_AUDIO is granted and both mics are selected. A running monitor
     * whose keys and rate match is kept; otherwise the old one is stopped and a new one is built.
     */
    private void ensureLivePreview() {
        if (!activityResumed || player != null || M4aExportService.isRunning()
                || microphones.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        if (now < previewBlockedUntilMs || now < previewRetryAfterMs) return;
        String state = RecorderService.currentState();
        // An active recorder also tears down any preview still open, so the service has the
        // microphones to itself.
        if ("STARTING".equals(state) || "RECORDING".equals(state)
                || "STOPPING".equals(state)) {
            stopLivePreview("recorder active");
            return;
        }
        if (!PlatformCompat.hasPermission(this, android.Manifest.permission.RECORD_AUDIO)) {
            AppDiagnostics.setPreviewStatus("permission not granted");
            return;
        }
        MicrophoneCatalog.MicOption micA = selectedMicOption(spinnerMicA);
        MicrophoneCatalog.MicOption micB = selectedMicOption(spinnerMicB);
        if (micA == null || micB == null) return;
        int rate = selectedRate();
        // Returning here is the common case on most ticks; it avoids reopening audio every 250 ms.
        if (preview != null && preview.isRunning()
                && micA.key.equals(previewMicAKey)
                && micB.key.equals(previewMicBKey)
                && previewRate == rate) return;
        stopLivePreview("configuration change");
        // The keys are remembered before start, so the next tick sees a match and leaves the
        // monitor running.
        previewMicAKey = micA.key;
        previewMicBKey = micB.key;
        previewRate = rate;
        AppDiagnostics.setPreviewStatus("opening A=" + micA.key
                + " B=" + micB.key + " rate=" + rate);
        MicrophonePreviewMonitor created = new MicrophonePreviewMonitor(this, micA, micB, rate,
                new MicrophonePreviewMonitor.Listener() {
            // Preview levels are shifted by the current master gain through
            // MasterGain.adjustedDbfs before being published, so the preview meters reflect the
            // gain setting.
            @Override public void onMeters(double micADbfs, double micBDbfs) {
                int gain = selectedGainTenthsDb();
                AppDiagnostics.updateMeters(
                        MasterGain.adjustedDbfs(micADbfs, gain),
                        MasterGain.adjustedDbfs(micBDbfs, gain));
            }

            @Override public void onStatus(String status) {
                // A status report clears the failure backoff.
                previewRetryAfterMs = 0L;
                AppDiagnostics.setPreviewStatus(status);
                AppDiagnostics.logChanged("preview-state", "PREVIEW",
                        AppDiagnostics.compactFirstLine(status)
                        + " A=" + micA.key + " B=" + micB.key + " rate=" + rate);
            }

            @Override public void onFailure(Throwable error) {
                // A failure delays the next attempt by 3 s; after that, the ticker's next call
                // reopens the preview.
                previewRetryAfterMs = SystemClock.elapsedRealtime() + 3000L;
                AppDiagnostics.setPreviewStatus("FAILED; retry in 3 s: "
                        + AppDiagnostics.compactThrowable(error));
                AppDiagnostics.logCompactError("preview-failure",
                        "PREVIEW FAILED", error);
            }
        });
        preview = created;
        created.start();
    }

    /**
     * Clears the failure backoff, stops the monitor, and lets ensureLivePreview reopen it 120 ms
     * later on the handler.
     */
    private void restartLivePreview() {
        previewRetryAfterMs = 0L;
        stopLivePreview("restart requested");
        handler.postDelayed(this::ensureLivePreview, 120L);
    }

    /**
     * Clears the field and the remembered keys and rate before stopping the old monitor, so the
     * next ensureLivePreview always builds a fresh one. Only some reasons are written to the log;
     * the others stop quietly. Calling it with no preview open does nothing beyond the reset.
     */
    private void stopLivePreview(String reason) {
        MicrophonePreviewMonitor old = preview;
        preview = null;
        previewMicAKey = null;
        previewMicBKey = null;
        previewRate = -1;
        if (old != null) {
            old.stop();
            if ("recording start".equals(reason) || "playback".equals(reason)
                    || "M4A encoding".equals(reason)
                    || "activity paused".equals(reason)) {
                AppDiagnostics.logChanged("preview-stop", "PREVIEW",
                        "Stopped: " + reason);
            }
        }
    }

    /**
     * Returns 0 before the seek bar is bound.
     */
    private int selectedGainTenthsDb() {
        return seekMasterGain == null ? 0
                : MasterGain.clampTenthsDb(seekMasterGain.getProgress());
    }

    private void updateMasterGainLabel(int gainTenthsDb) {
        if (textMasterGain != null) {
            textMasterGain.setText("Master gain: "
                    + MasterGain.formatDb(gainTenthsDb)
                    + "  (digital; saturating clip protection)");
        }
    }

    /**
     * Always saves the gain and publishes it to diagnostics. SET_GAIN is sent only while the
     * recorder is starting or recording; when idle, the gain reaches the service through the next
     * START intent.
     */
    private void sendLiveGainUpdate() {
        int gain = selectedGainTenthsDb();
        prefs.edit().putInt("master_gain_tenths_db", gain).apply();
        AppDiagnostics.setMasterGainTenthsDb(gain);
        String state = RecorderService.currentState();
        if (!"STARTING".equals(state) && !"RECORDING".equals(state)) return;
        try {
            startService(new Intent(this, RecorderService.class)
                    .setAction("com.mellalia.android.SET_GAIN")
                    .putExtra("master_gain_tenths_db", gain));
            AppDiagnostics.logChanged("master-gain", "MASTER GAIN",
                    "Live master gain set to "
                            + MasterGain.formatDb(gain));
        } catch (Throwable error) {
            AppDiagnostics.logError("MASTER GAIN", error);
            Toast.makeText(this, "Cannot update master gain: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the DSP tab and loads saved settings through RecorderService.readDspSettings before
     * any listener exists, so loading triggers no save. Preset position 0 is a placeholder:
     * picking another entry applies that preset, saves it and schedules sending, then the spinner
     * returns to 0 so the same preset can be chosen again.
     */
    private void setupVoiceDspControls() {
        tabRecorderContent = findViewById(R.id.tabRecorderContent);
        tabDspContent = findViewById(R.id.tabDspContent);
        buttonRecordingTab = findViewById(R.id.buttonRecordingTab);
        buttonDspTab = findViewById(R.id.buttonDspTab);
        checkDspHp = findViewById(R.id.checkDspHp);
        checkDspLp = findViewById(R.id.checkDspLp);
        checkDspNr = findViewById(R.id.checkDspNr);
        spinnerDspPreset = findViewById(R.id.spinnerDspPreset);
        seekDspHp = findViewById(R.id.seekDspHp);
        seekDspLp = findViewById(R.id.seekDspLp);
        seekDspNr = findViewById(R.id.seekDspNr);
        seekDspAvg = findViewById(R.id.seekDspAvg);
        textDspHp = findViewById(R.id.textDspHp);
        textDspLp = findViewById(R.id.textDspLp);
        textDspNr = findViewById(R.id.textDspNr);
        textDspAvg = findViewById(R.id.textDspAvg);
        buttonRecordingTab.setOnClickListener(view -> showDspTab(false));
        buttonDspTab.setOnClickListener(view -> showDspTab(true));
        // The recording tab is shown first.
        showDspTab(false);

        String[] presets = new String[]{"Custom / current", "Natural voice",
                "Noisy room", "Flat / DSP bypass"};
        ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, presets);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDspPreset.setAdapter(presetAdapter);
        setDspControls(RecorderService.readDspSettings(prefs));

        // Slider changes made from code are ignored. User moves and thumb release both go to
        // onDspControlChanged, where the 120 ms debounce applies to both.
        SeekBar.OnSeekBarChangeListener onSlider = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                if (fromUser) onDspControlChanged();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { onDspControlChanged(); }
        };
        seekDspHp.setOnSeekBarChangeListener(onSlider);
        seekDspLp.setOnSeekBarChangeListener(onSlider);
        seekDspNr.setOnSeekBarChangeListener(onSlider);
        seekDspAvg.setOnSeekBarChangeListener(onSlider);
        // Checkbox listeners also fire for setChecked calls from code; dspControlsSync makes those
        // calls no-ops.
        checkDspHp.setOnCheckedChangeListener((button, checked) -> onDspControlChanged());
        checkDspLp.setOnCheckedChangeListener((button, checked) -> onDspControlChanged());
        checkDspNr.setOnCheckedChangeListener((button, checked) -> onDspControlChanged());

        spinnerDspPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                // Returns for position 0, which includes the setSelection(0) reset below, and
                // while controls are being set from code.
                if (dspControlsSync || position == 0) return;
                if (position == 1) setDspControls(VoiceDspSettings.defaults());
                // Arguments follow the constructor order used in selectedDspSettings: all three
                // stages on, 100 Hz low-cut, 11000 Hz high-cut, strength 55, 750 ms averaging.
                if (position == 2) setDspControls(new VoiceDspSettings(true, true, true, 100, 11000, 55, 750));
                if (position == 3) setDspControls(VoiceDspSettings.bypass());
                onDspControlChanged();
                spinnerDspPreset.setSelection(0);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        Button reset = findViewById(R.id.buttonDspReset);
        // Reset restores the defaults and saves and sends them like any user change.
        reset.setOnClickListener(view -> {
            setDspControls(VoiceDspSettings.defaults());
            onDspControlChanged();
        });
    }

    /**
     * The button for the tab being shown is disabled, and the other one enabled.
     */
    private void showDspTab(boolean showDsp) {
        tabRecorderContent.setVisibility(showDsp ? View.GONE : View.VISIBLE);
        tabDspContent.setVisibility(showDsp ? View.VISIBLE : View.GONE);
        buttonRecordingTab.setEnabled(showDsp);
        buttonDspTab.setEnabled(!showDsp);
    }

    /**
     * Maps settings to slider positions, the inverse of selectedDspSettings: HP = Hz - 40, LP =
     * (Hz - 3000) / 100, averaging = (ms - 100) / 50. Integer division truncates, so an LP of
     * 11050 Hz shows as progress 80 and reads back as 11000. The finally block clears the sync
     * flag even if a widget throws.
     */
    private void setDspControls(VoiceDspSettings settings) {
        dspControlsSync = true;
        try {
            checkDspHp.setChecked(settings.highPass);
            checkDspLp.setChecked(settings.lowPass);
            checkDspNr.setChecked(settings.noiseReduction);
            seekDspHp.setProgress(settings.highPassHz - VoiceDspSettings.HP_MIN_HZ);
            seekDspLp.setProgress((settings.lowPassHz - VoiceDspSettings.LP_MIN_HZ) / 100);
            seekDspNr.setProgress(settings.noiseStrength);
            seekDspAvg.setProgress((settings.averagingMs - VoiceDspSettings.AVERAGE_MIN_MS) / 50);
            refreshDspLabels(settings);
        } finally {
            dspControlsSync = false;
        }
    }

    /**
     * Builds settings from the widgets. For example, HP progress 60 gives 100 Hz, LP progress 80
     * gives 11000 Hz, and averaging progress 13 gives 750 ms.
     */
    private VoiceDspSettings selectedDspSettings() {
        return new VoiceDspSettings(checkDspHp.isChecked(), checkDspLp.isChecked(),
                checkDspNr.isChecked(),
                seekDspHp.getProgress() + VoiceDspSettings.HP_MIN_HZ,
                seekDspLp.getProgress() * 100 + VoiceDspSettings.LP_MIN_HZ,
                seekDspNr.getProgress(),
                seekDspAvg.getProgress() * 50
                        + VoiceDspSettings.AVERAGE_MIN_MS);
    }

    /**
     * The floor is strength × -18 / 100 dB, so strength 55 shows -9.9 dB. The NR label shows OFF
     * according to noiseActive(), not only the checkbox.
     */
    private void refreshDspLabels(VoiceDspSettings settings) {
        textDspHp.setText("Low-cut (HP4): " + settings.highPassHz + " Hz"
                + (settings.highPass ? "" : " • OFF"));
        textDspLp.setText("High-cut (LP4): " + settings.lowPassHz + " Hz"
                + (settings.lowPass ? "" : " • OFF"));
        textDspNr.setText("Spectral noise reduction: " + settings.noiseStrength
                + "% • floor "
                + String.format(Locale.US, "%.1f", settings.noiseStrength
                * -18.0 / 100.0)
                + " dB" + (settings.noiseActive() ? "" : " • OFF"));
        textDspAvg.setText("Noise power averaging: "
                + settings.averagingMs + " ms");
    }

    /**
     * These key names match the extras sent with SET_DSP.
     */
    private void persistDspSettings(VoiceDspSettings settings) {
        prefs.edit()
                .putBoolean("dsp_hp_enabled", settings.highPass)
                .putBoolean("dsp_lp_enabled", settings.lowPass)
                .putBoolean("dsp_nr_enabled", settings.noiseReduction)
                .putInt("dsp_hp_hz", settings.highPassHz)
                .putInt("dsp_lp_hz", settings.lowPassHz)
                .putInt("dsp_nr_strength", settings.noiseStrength)
                .putInt("dsp_nr_average_ms", settings.averagingMs)
                .apply();
    }

    /**
     * Labels and prefs update at once. The service update waits until 120 ms after the last
     * change, because each call cancels and posts the runnable again.
     */
    private void onDspControlChanged() {
        if (dspControlsSync) return;
        VoiceDspSettings settings = selectedDspSettings();
        refreshDspLabels(settings);
        persistDspSettings(settings);
        handler.removeCallbacks(dspUpdateRunnable);
        handler.postDelayed(dspUpdateRunnable, 120L);
    }

    /**
     * Reads the widgets again when it runs, so the latest values are sent. It saves them, then
     * sends SET_DSP only while recording or starting.
     */
    private void sendLiveDspUpdate() {
        VoiceDspSettings settings = selectedDspSettings();
        persistDspSettings(settings);
        String state = RecorderService.currentState();
        if (!"RECORDING".equals(state) && !"STARTING".equals(state)) return;
        try {
            startService(new Intent(this, RecorderService.class)
                    .setAction("com.mellalia.android.SET_DSP")
                    .putExtra("dsp_hp_enabled", settings.highPass)
                    .putExtra("dsp_lp_enabled", settings.lowPass)
                    .putExtra("dsp_nr_enabled", settings.noiseReduction)
                    .putExtra("dsp_hp_hz", settings.highPassHz)
                    .putExtra("dsp_lp_hz", settings.lowPassHz)
                    .putExtra("dsp_nr_strength", settings.noiseStrength)
                    .putExtra("dsp_nr_average_ms", settings.averagingMs));
        } catch (Throwable error) {
            AppDiagnostics.logError("DSP LIVE UPDATE", error);
            Toast.makeText(this, "Could not apply DSP live: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Position 1 is 44100 Hz; every other position, including an invalid one, gives 48000 Hz.
     */
    private int selectedRate() {
        return spinnerSampleRate.getSelectedItemPosition() == 1 ? 44_100 : 48_000;
    }

    /**
     * Returns null for a null spinner, an empty selection or an item that is not a MicOption.
     */
    private static MicrophoneCatalog.MicOption selectedMicOption(Spinner spinner) {
        Object selected = spinner == null ? null : spinner.getSelectedItem();
        return selected instanceof MicrophoneCatalog.MicOption
                ? (MicrophoneCatalog.MicOption) selected : null;
    }

    /**
     * Returns the index of a matching key, or else the fallback clamped into the list. With 3
     * entries and no match, a fallback of 5 gives 2 and -1 gives 0; an empty list always gives 0.
     */
    private int positionOfMicKey(String key, int fallback) {
        if (key != null) {
            for (int i = 0; i < microphones.size(); i++) {
                if (key.equals(microphones.get(i).key)) return i;
            }
        }
        return Math.min(Math.max(0, fallback), Math.max(0, microphones.size() - 1));
    }

    private void selectMicKey(Spinner spinner, String key, int fallback) {
        spinner.setSelection(positionOfMicKey(key, fallback));
    }

    /**
     * Before API 33 no runtime permission is needed for notifications.
     */
    private boolean hasNotificationPermission() {
        return Build.VERSION.SDK_INT < 33
                || PlatformCompat.hasPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Hides the activity while the recorder is active; the foreground service keeps recording.
     */
    private void minimizeToStatusBar() {
        // Minimizing is allowed only while the recorder is starting, recording or stopping. On API
        // 33+ without notification permission it asks first and leaves the move to
        // onRequestPermissionsResult, which moves the task back whether or not the permission is
        // granted.
        String state = RecorderService.currentState();
        boolean recordingOrStarting = "STARTING".equals(state)
                || "RECORDING".equals(state) || "STOPPING".equals(state);
        if (!recordingOrStarting) {
            Toast.makeText(this,
                    "Start recording before minimizing to the status bar.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasNotificationPermission()) {
            pendingMinimize = true;
            PlatformCompat.requestPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    REQUEST_NOTIFICATIONS);
            return;
        }
        pendingMinimize = false;
        AppDiagnostics.log("BACKGROUND",
                "Activity minimized; foreground service continues");
        Toast.makeText(this,
                "Recording continues from the persistent notification.",
                Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
    }

    /**
     * During an active session, Back minimizes instead of finishing the activity.
     */
    @Override public void onBackPressed() {
        String state = RecorderService.currentState();
        if ("STARTING".equals(state) || "RECORDING".equals(state)
                || "STOPPING".equals(state)) {
            minimizeToStatusBar();
            return;
        }
        super.onBackPressed();
    }

    private void updateDirectoryLabel() {
        textDirectory.setText(selectedTreeUri == null
                ? "No directory selected"
                : "Output tree URI:\n" + selectedTreeUri);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SAVE_AS_M4A) {
            // For a cancelled Save As, the stored name is cleared and the preview resumed, since
            // it was stopped when the picker opened.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                pendingM4aDisplayName = null;
                AppDiagnostics.log("SAVE AS M4A", "Save As picker cancelled");
                ensureLivePreview();
                return;
            }
            exportLatestAsM4a(data.getData());
            return;
        }
        // Results from other requests, or a cancelled directory picker, are ignored.
        if (requestCode != REQUEST_DIRECTORY || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            AppDiagnostics.log("DIRECTORY", "Picker returned no URI");
            return;
        }
        // Only the read and write bits of the returned flags are passed on, the ones
        // takePersistableUriPermission accepts.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getContentResolver().takePersistableUriPermission(uri, flags);
            // The tree is saved and START may be enabled only after the grant succeeds; on failure
            // the previous tree stays selected.
            selectedTreeUri = uri;
            prefs.edit().putString("tree_uri", uri.toString()).apply();
            updateDirectoryLabel();
            updateButtonStates();
            AppDiagnostics.log("DIRECTORY", "Persisted URI=" + uri
                    + " flags=" + flags);
        } catch (Throwable error) {
            AppDiagnostics.logError("DIRECTORY PERMISSION", error);
            Toast.makeText(this, "Directory permission was not persisted: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                    String[] permissions,
                                                    int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant with pendingStart goes straight into startRecorder. A plain grant opens the
        // preview and then asks for notifications on API 33+. A denial clears pendingStart and
        // leaves guidance in the status text.
        if (requestCode == REQUEST_RECORD_AUDIO) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            AppDiagnostics.log("PERMISSION",
                    "RECORD_AUDIO granted=" + granted);
            if (granted && pendingStart) {
                pendingStart = false;
                startRecorder(true);
            } else if (granted) {
                ensureLivePreview();
                if (Build.VERSION.SDK_INT >= 33
                        && !PlatformCompat.hasPermission(this,
                        android.Manifest.permission.POST_NOTIFICATIONS)) {
                    PlatformCompat.requestPermission(this,
                            android.Manifest.permission.POST_NOTIFICATIONS,
                            REQUEST_NOTIFICATIONS);
                }
            } else {
                pendingStart = false;
                AppDiagnostics.setStatus("RECORD_AUDIO permission denied. Enable microphone permission in Android App Info and press START again.");
                Toast.makeText(this, "Microphone permission is required. Enable it in system settings.",
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_NOTIFICATIONS) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            AppDiagnostics.log("PERMISSION",
                    "POST_NOTIFICATIONS granted=" + granted);
            // With pendingMinimize set, the task moves back either way; a denial only adds a
            // toast.
            if (pendingMinimize) {
                pendingMinimize = false;
                if (granted) {
                    AppDiagnostics.log("BACKGROUND",
                            "Notification permission granted; minimizing");
                    moveTaskToBack(true);
                } else {
                    Toast.makeText(this,
                            "Recording continues, but Android may hide the foreground-service notification from the notification drawer. It remains in Active apps.",
                            Toast.LENGTH_LONG).show();
                    moveTaskToBack(true);
                }
            }
        }
    }

    /**
     * Clears the field before stopping, so ensureLivePreview can reopen the preview. stop() can
     * throw if the player was never prepared, so that exception is ignored; release() still runs.
     */
    private void releasePlayer() {
        MediaPlayer old = player;
        player = null;
        if (old == null) return;
        try { old.stop(); } catch (RuntimeException ignored) { }
        old.release();
    }

    @Override protected void onResume() {
        super.onResume();
        // Setting the flag first lets the ensureLivePreview call just after it open the preview.
        activityResumed = true;
        ensureLivePreview();
    }

    @Override protected void onPause() {
        // While this flag is false, ensureLivePreview refuses, so the ticker keeps polling in the
        // background without reopening audio.
        activityResumed = false;
        stopLivePreview("activity paused");
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Removes all three handler runnables. Delayed ensureLivePreview posts are not removed,
        // but they return at once because onPause has already cleared activityResumed.
        handler.removeCallbacks(statusTicker);
        handler.removeCallbacks(gainUpdateRunnable);
        handler.removeCallbacks(dspUpdateRunnable);
        stopLivePreview("activity destroyed");
        releasePlayer();
        AppDiagnostics.log("ACTIVITY", "Destroyed");
        super.onDestroy();
    }

    /**
     * One dialog entry: the two options and the label shown for them.
     */
    private static final class StereoPairChoice {
        final MicrophoneCatalog.MicOption a;
        final MicrophoneCatalog.MicOption b;
        final String label;
        StereoPairChoice(MicrophoneCatalog.MicOption a,
                         MicrophoneCatalog.MicOption b,
                         String label) {
            this.a = a; this.b = b; this.label = label;
        }
    }

}
