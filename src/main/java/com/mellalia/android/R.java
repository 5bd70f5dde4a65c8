package com.mellalia.android;

public final class R {
    private R() { }

    public static final class layout {
        public static int activity_main = 0x7f030000;
        private layout() { }
    }

    public static final class id {
        public static int spinnerMicA = 0x7f020017;
        public static int buttonRefreshMics = 0x7f020007;
        public static int buttonStereoPairs = 0x7f02000a;
        public static int spinnerMicB = 0x7f020018;
        public static int spinnerSampleRate = 0x7f020019;
        public static int checkDspHp = 0x7f02000c;
        public static int seekDspHp = 0x7f020012;
        public static int textDspHp = 0x7f02001e;
        public static int checkDspLp = 0x7f02000d;
        public static int seekDspLp = 0x7f020013;
        public static int textDspLp = 0x7f02001f;
        public static int seekDspNr = 0x7f020014;
        public static int textDspNr = 0x7f020020;
        public static int seekDspAvg = 0x7f020011;
        public static int textDspAvg = 0x7f02001d;
        public static int checkDspNr = 0x7f02000e;
        public static int seekMasterGain = 0x7f020015;
        public static int textMasterGain = 0x7f020021;
        public static int meterA = 0x7f02000f;
        public static int textMeterA = 0x7f020022;
        public static int meterB = 0x7f020010;
        public static int textMeterB = 0x7f020023;
        public static int buttonPlay = 0x7f020005;
        public static int buttonStart = 0x7f020009;
        public static int buttonStop = 0x7f02000b;
        public static int buttonMinimize = 0x7f020004;
        public static int textDirectory = 0x7f02001c;
        public static int buttonDirectory = 0x7f020001;
        public static int buttonSave = 0x7f020008;
        public static int buttonDspTab = 0x7f020003;
        public static int buttonRecordingTab = 0x7f020006;
        public static int tabDspContent = 0x7f02001a;
        public static int tabRecorderContent = 0x7f02001b;
        public static int spinnerDspPreset = 0x7f020016;
        public static int buttonDspReset = 0x7f020002;
        public static int buttonCopyDebug = 0x7f020000;
        public static int textStatus = 0x7f020024;
        private id() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() { }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int recording_service_description = 0x7f040001;
        private string() { }
    }

    public static final class drawable {
        public static int ic_mellalia      = 0x7f010001;
        public static int ic_stat_mellalia = 0x7f010000;
        private drawable() { }
    }
}
