package com.cysavik.laserdeck.ptt;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int alan = 0x7f010000;
        public static int cizgi = 0x7f010001;
        public static int ic_launcher_background = 0x7f010002;
        public static int kasa = 0x7f010003;
        public static int lazer = 0x7f010004;
        public static int metin = 0x7f010005;
        public static int panel = 0x7f010006;
        public static int soluk = 0x7f010007;
        public static int txt_anahat = 0x7f010008;
        public static int txt_lazer = 0x7f010009;
        public static int txt_ptt = 0x7f01000a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_alan = 0x7f020000;
        public static int bg_panel = 0x7f020001;
        public static int bg_spinner = 0x7f020002;
        public static int bg_uyari = 0x7f020003;
        public static int btn_anahat = 0x7f020004;
        public static int btn_dolu = 0x7f020005;
        public static int btn_kapat = 0x7f020006;
        public static int btn_lazer = 0x7f020007;
        public static int btn_ptt = 0x7f020008;
        public static int ic_chevron = 0x7f020009;
        public static int ic_foto = 0x7f02000a;
        public static int ic_gonder = 0x7f02000b;
        public static int ic_launcher_foreground = 0x7f02000c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class id {
        private id() {
        }

        public static int bannerUpdate = 0x7f030000;
        public static int body = 0x7f030001;
        public static int btnAnswer = 0x7f030002;
        public static int btnBoardPublish = 0x7f030003;
        public static int btnCall = 0x7f030004;
        public static int btnCarrierPost = 0x7f030005;
        public static int btnConnect = 0x7f030006;
        public static int btnDisconnect = 0x7f030007;
        public static int btnHangUp = 0x7f030008;
        public static int btnListen = 0x7f030009;
        public static int btnMeasureCalibrate = 0x7f03000a;
        public static int btnMeasureClose = 0x7f03000b;
        public static int btnMeasureRun = 0x7f03000c;
        public static int btnMute = 0x7f03000d;
        public static int btnPhoto = 0x7f03000e;
        public static int btnPtt = 0x7f03000f;
        public static int btnSend = 0x7f030010;
        public static int btnShowAudio = 0x7f030011;
        public static int btnShowBeacon = 0x7f030012;
        public static int btnShowPulse = 0x7f030013;
        public static int btnShowStop = 0x7f030014;
        public static int btnShowStrobe = 0x7f030015;
        public static int btnSpeaker = 0x7f030016;
        public static int btnTapeMark = 0x7f030017;
        public static int btnTapePower = 0x7f030018;
        public static int btnTransferCancel = 0x7f030019;
        public static int btnUpdate = 0x7f03001a;
        public static int btnUpdateDismiss = 0x7f03001b;
        public static int btnVaultAdd = 0x7f03001c;
        public static int btnVaultLock = 0x7f03001d;
        public static int btnVaultUnlock = 0x7f03001e;
        public static int editBoard = 0x7f03001f;
        public static int editCarrier = 0x7f030020;
        public static int editMessage = 0x7f030021;
        public static int flashOverlay = 0x7f030022;
        public static int imgAttachment = 0x7f030023;
        public static int listMessages = 0x7f030024;
        public static int meterMic = 0x7f030025;
        public static int meterRemote = 0x7f030026;
        public static int paneBoot = 0x7f030027;
        public static int paneCall = 0x7f030028;
        public static int paneChat = 0x7f030029;
        public static int paneMeasure = 0x7f03002a;
        public static int paneModules = 0x7f03002b;
        public static int paneRadio = 0x7f03002c;
        public static int radar = 0x7f03002d;
        public static int radarBlock = 0x7f03002e;
        public static int rootFrame = 0x7f03002f;
        public static int row = 0x7f030030;
        public static int rowMeters = 0x7f030031;
        public static int rowTapeResult = 0x7f030032;
        public static int rowToggles = 0x7f030033;
        public static int rowTransfer = 0x7f030034;
        public static int ruleEnd = 0x7f030035;
        public static int ruleStart = 0x7f030036;
        public static int scanlines = 0x7f030037;
        public static int scrollLog = 0x7f030038;
        public static int spinnerDevices = 0x7f030039;
        public static int tabChat = 0x7f03003a;
        public static int tabModules = 0x7f03003b;
        public static int tabRadio = 0x7f03003c;
        public static int txtBoardOut = 0x7f03003d;
        public static int txtBody = 0x7f03003e;
        public static int txtBoot = 0x7f03003f;
        public static int txtCallInfo = 0x7f030040;
        public static int txtCallLabel = 0x7f030041;
        public static int txtCallPeer = 0x7f030042;
        public static int txtCallTimer = 0x7f030043;
        public static int txtCarrierOut = 0x7f030044;
        public static int txtEmpty = 0x7f030045;
        public static int txtLog = 0x7f030046;
        public static int txtMeasureBand = 0x7f030047;
        public static int txtMeasureHint = 0x7f030048;
        public static int txtMeasureState = 0x7f030049;
        public static int txtMeasureValue = 0x7f03004a;
        public static int txtMeta = 0x7f03004b;
        public static int txtMeterPeer = 0x7f03004c;
        public static int txtRadarRange = 0x7f03004d;
        public static int txtRadarTrend = 0x7f03004e;
        public static int txtShowOut = 0x7f03004f;
        public static int txtStatus = 0x7f030050;
        public static int txtTabChat = 0x7f030051;
        public static int txtTabModules = 0x7f030052;
        public static int txtTabRadio = 0x7f030053;
        public static int txtTapeBand = 0x7f030054;
        public static int txtTapeOut = 0x7f030055;
        public static int txtTapeValue = 0x7f030056;
        public static int txtTransfer = 0x7f030057;
        public static int txtUpdate = 0x7f030058;
        public static int txtVaultOut = 0x7f030059;
        public static int txtVersion = 0x7f03005a;
        public static int undChat = 0x7f03005b;
        public static int undModules = 0x7f03005c;
        public static int undRadio = 0x7f03005d;
        public static int viewLinkRule = 0x7f03005e;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f040000;
        public static int row_message = 0x7f040001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f060000;
        public static int boot_carrier = 0x7f060001;
        public static int boot_codec = 0x7f060002;
        public static int boot_devices = 0x7f060003;
        public static int boot_frame = 0x7f060004;
        public static int boot_kernel = 0x7f060005;
        public static int boot_off = 0x7f060006;
        public static int boot_on = 0x7f060007;
        public static int boot_paired = 0x7f060008;
        public static int boot_radio = 0x7f060009;
        public static int boot_ready = 0x7f06000a;
        public static int boot_records = 0x7f06000b;
        public static int boot_store = 0x7f06000c;
        public static int boot_waiting = 0x7f06000d;
        public static int btn_connect = 0x7f06000e;
        public static int btn_disconnect = 0x7f06000f;
        public static int btn_listen = 0x7f060010;
        public static int call_active = 0x7f060011;
        public static int call_answer = 0x7f060012;
        public static int call_band_narrow = 0x7f060013;
        public static int call_band_wide = 0x7f060014;
        public static int call_decline = 0x7f060015;
        public static int call_dialing = 0x7f060016;
        public static int call_dsp_noise_only = 0x7f060017;
        public static int call_dsp_off = 0x7f060018;
        public static int call_dsp_on = 0x7f060019;
        public static int call_end = 0x7f06001a;
        public static int call_ended_busy = 0x7f06001b;
        public static int call_ended_declined = 0x7f06001c;
        public static int call_ended_failed = 0x7f06001d;
        public static int call_ended_hung_up = 0x7f06001e;
        public static int call_ended_link = 0x7f06001f;
        public static int call_ended_missed = 0x7f060020;
        public static int call_ended_no_answer = 0x7f060021;
        public static int call_incoming = 0x7f060022;
        public static int call_mute = 0x7f060023;
        public static int call_place = 0x7f060024;
        public static int call_ringing = 0x7f060025;
        public static int call_speaker = 0x7f060026;
        public static int call_you = 0x7f060027;
        public static int chat_empty = 0x7f060028;
        public static int chat_hint = 0x7f060029;
        public static int chat_no_peer = 0x7f06002a;
        public static int chat_send = 0x7f06002b;
        public static int chat_too_long = 0x7f06002c;
        public static int hint_roles = 0x7f06002d;
        public static int label_device = 0x7f06002e;
        public static int label_link = 0x7f06002f;
        public static int label_log = 0x7f060030;
        public static int measure_band = 0x7f060031;
        public static int measure_cal_done = 0x7f060032;
        public static int measure_calibrate = 0x7f060033;
        public static int measure_calibrated = 0x7f060034;
        public static int measure_calibrating = 0x7f060035;
        public static int measure_close = 0x7f060036;
        public static int measure_fail_few = 0x7f060037;
        public static int measure_fail_signal = 0x7f060038;
        public static int measure_fail_unstable = 0x7f060039;
        public static int measure_hint = 0x7f06003a;
        public static int measure_hold = 0x7f06003b;
        public static int measure_hw_yes = 0x7f06003c;
        public static int measure_start = 0x7f06003d;
        public static int measure_title = 0x7f06003e;
        public static int measure_uncalibrated = 0x7f06003f;
        public static int mod_add = 0x7f060040;
        public static int mod_audio = 0x7f060041;
        public static int mod_beacon = 0x7f060042;
        public static int mod_board = 0x7f060043;
        public static int mod_board_empty = 0x7f060044;
        public static int mod_board_hint = 0x7f060045;
        public static int mod_carrier = 0x7f060046;
        public static int mod_carrier_empty = 0x7f060047;
        public static int mod_carrier_hint = 0x7f060048;
        public static int mod_lock = 0x7f060049;
        public static int mod_no_link = 0x7f06004a;
        public static int mod_post = 0x7f06004b;
        public static int mod_publish = 0x7f06004c;
        public static int mod_pulse = 0x7f06004d;
        public static int mod_show = 0x7f06004e;
        public static int mod_show_idle = 0x7f06004f;
        public static int mod_show_ready = 0x7f060050;
        public static int mod_show_running = 0x7f060051;
        public static int mod_stop = 0x7f060052;
        public static int mod_stop_publish = 0x7f060053;
        public static int mod_strobe = 0x7f060054;
        public static int mod_tape = 0x7f060055;
        public static int mod_tape_again = 0x7f060056;
        public static int mod_tape_fail_few = 0x7f060057;
        public static int mod_tape_fail_fix = 0x7f060058;
        public static int mod_tape_fix = 0x7f060059;
        public static int mod_tape_gps_off = 0x7f06005a;
        public static int mod_tape_hint = 0x7f06005b;
        public static int mod_tape_idle = 0x7f06005c;
        public static int mod_tape_live = 0x7f06005d;
        public static int mod_tape_mark_a = 0x7f06005e;
        public static int mod_tape_mark_b = 0x7f06005f;
        public static int mod_tape_marking = 0x7f060060;
        public static int mod_tape_need_fine = 0x7f060061;
        public static int mod_tape_no_permission = 0x7f060062;
        public static int mod_tape_off = 0x7f060063;
        public static int mod_tape_on = 0x7f060064;
        public static int mod_tape_point = 0x7f060065;
        public static int mod_tape_result_band = 0x7f060066;
        public static int mod_tape_rule = 0x7f060067;
        public static int mod_tape_same = 0x7f060068;
        public static int mod_tape_searching = 0x7f060069;
        public static int mod_tape_stale = 0x7f06006a;
        public static int mod_unlock = 0x7f06006b;
        public static int mod_vault = 0x7f06006c;
        public static int mod_vault_denied = 0x7f06006d;
        public static int mod_vault_locked = 0x7f06006e;
        public static int mod_vault_nopeer = 0x7f06006f;
        public static int mod_vault_unlocked = 0x7f060070;
        public static int mod_vault_unlocking = 0x7f060071;
        public static int msg_delivered = 0x7f060072;
        public static int msg_queued = 0x7f060073;
        public static int msg_sent = 0x7f060074;
        public static int notif_new_message = 0x7f060075;
        public static int photo_busy = 0x7f060076;
        public static int photo_cancel = 0x7f060077;
        public static int photo_failed = 0x7f060078;
        public static int photo_no_link = 0x7f060079;
        public static int photo_pick = 0x7f06007a;
        public static int photo_received = 0x7f06007b;
        public static int photo_receiving = 0x7f06007c;
        public static int photo_send = 0x7f06007d;
        public static int photo_sending = 0x7f06007e;
        public static int ptt_hint = 0x7f06007f;
        public static int ptt_live = 0x7f060080;
        public static int ptt_receiving = 0x7f060081;
        public static int radar_closing = 0x7f060082;
        public static int radar_holding = 0x7f060083;
        public static int radar_no_permission = 0x7f060084;
        public static int radar_no_signal = 0x7f060085;
        public static int radar_off = 0x7f060086;
        public static int radar_opening = 0x7f060087;
        public static int radar_paused = 0x7f060088;
        public static int radar_range = 0x7f060089;
        public static int radar_unsupported = 0x7f06008a;
        public static int spinner_bt_off = 0x7f06008b;
        public static int spinner_no_paired = 0x7f06008c;
        public static int status_bt_off = 0x7f06008d;
        public static int status_idle = 0x7f06008e;
        public static int status_no_adapter = 0x7f06008f;
        public static int status_no_bluetooth = 0x7f060090;
        public static int tab_chat = 0x7f060091;
        public static int tab_modules = 0x7f060092;
        public static int tab_radio = 0x7f060093;
        public static int toast_need_permissions = 0x7f060094;
        public static int toast_pair_first = 0x7f060095;
        public static int update_available = 0x7f060096;
        public static int update_button = 0x7f060097;
        public static int update_dismiss = 0x7f060098;
        public static int update_dismiss_desc = 0x7f060099;
        public static int update_failed = 0x7f06009a;
        public static int update_none = 0x7f06009b;
    }

    public static final class style {
        public static int Theme_LaserDeck = 0x7f070000;

        private style() {
        }
    }
}
