package com.evdalio.lcd;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        private layout() {}
    }

    public static final class id {
        public static int root = 0x7f080085;
        public static int idleImage = 0x7f080062;
        public static int idleImageText = 0x7f080063;
        public static int panel = 0x7f08007a;
        public static int headlineText = 0x7f08005c;
        public static int plateText = 0x7f08007c;
        public static int subText = 0x7f0800a4;
        public static int footerText = 0x7f080058;
        public static int statusText = 0x7f0800a3;
        public static int secretTapZone = 0x7f080095;
        public static int networkText = 0x7f080071;
        public static int saveButton = 0x7f080086;
        public static int testButton = 0x7f0800b5;
        public static int chooseImageButton = 0x7f080045;
        public static int resetImageButton = 0x7f080082;
        public static int nameInput = 0x7f080070;
        public static int keepScreenOnCheck = 0x7f080068;
        public static int entryInput = 0x7f080054;
        public static int exitTimeoutInput = 0x7f080055;
        public static int thankYouInput = 0x7f0800ba;
        public static int currencyInput = 0x7f08004a;
        public static int showDurationCheck = 0x7f080099;
        public static int showFooterCheck = 0x7f08009a;
        public static int portInput = 0x7f08007d;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int screen_welcome = 0x7f0d0031;
        public static int screen_entered_at = 0x7f0d002e;
        public static int screen_thank_you = 0x7f0d0030;
        public static int screen_free = 0x7f0d002f;
        public static int screen_drive_safely = 0x7f0d002d;
        public static int footer_no_ip = 0x7f0d0029;
        public static int footer_connected = 0x7f0d0026;
        public static int footer_waiting = 0x7f0d002b;
        public static int footer_not_listening = 0x7f0d002a;
        public static int footer_error = 0x7f0d0027;
        public static int footer_format = 0x7f0d0028;
        public static int duration_hours_minutes = 0x7f0d0024;
        public static int duration_minutes = 0x7f0d0025;
        public static int idle_image_description = 0x7f0d002c;
        public static int secret_tap_hint = 0x7f0d0033;
        public static int settings_no_network = 0x7f0d0041;
        public static int settings_network_hint = 0x7f0d0040;
        public static int settings_status_listening = 0x7f0d004f;
        public static int settings_status_connected = 0x7f0d004d;
        public static int settings_status_down = 0x7f0d004e;
        public static int secret_zone_description = 0x7f0d0034;
        public static int settings_title = 0x7f0d0052;
        public static int settings_section_identity = 0x7f0d0048;
        public static int settings_section_timing = 0x7f0d004a;
        public static int settings_section_network = 0x7f0d0049;
        public static int settings_section_display = 0x7f0d0047;
        public static int settings_name = 0x7f0d003f;
        public static int settings_keep_screen_on = 0x7f0d003e;
        public static int settings_entry_seconds = 0x7f0d0037;
        public static int settings_exit_timeout_seconds = 0x7f0d0039;
        public static int settings_thankyou_seconds = 0x7f0d0051;
        public static int settings_exit_timeout_hint = 0x7f0d0038;
        public static int settings_port = 0x7f0d0043;
        public static int settings_test = 0x7f0d0050;
        public static int settings_currency = 0x7f0d0036;
        public static int settings_show_duration = 0x7f0d004b;
        public static int settings_show_footer = 0x7f0d004c;
        public static int settings_save = 0x7f0d0045;
        public static int settings_saved = 0x7f0d0046;
        public static int settings_choose_image = 0x7f0d0035;
        public static int settings_reset_image = 0x7f0d0044;
        public static int settings_image_reset = 0x7f0d003d;
        public static int settings_no_picker = 0x7f0d0042;
        public static int settings_image_not_persistable = 0x7f0d003c;
        public static int settings_image_default = 0x7f0d003b;
        public static int settings_image_custom = 0x7f0d003a;
        private string() {}
    }

    public static final class style {
        public static int Theme_EvdalioLcd = 0x7f0e0110;
        public static int Theme_EvdalioLcd_Settings = 0x7f0e0111;
        public static int SettingsHeading = 0x7f0e00bd;
        public static int SettingsLabel = 0x7f0e00c0;
        public static int SettingsInput = 0x7f0e00bf;
        public static int SettingsReadout = 0x7f0e00c1;
        public static int SettingsHint = 0x7f0e00be;
        public static int SettingsCheck = 0x7f0e00bc;
        private style() {}
    }

    public static final class color {
        public static int screen_bg = 0x7f050054;
        public static int accent_welcome = 0x7f05001d;
        public static int accent_fare = 0x7f050019;
        public static int accent_free = 0x7f05001a;
        public static int plate_text = 0x7f050049;
        public static int sub_text = 0x7f05005e;
        public static int footer_bg = 0x7f050034;
        public static int footer_text = 0x7f050035;
        public static int settings_bg = 0x7f050059;
        public static int settings_text = 0x7f05005d;
        public static int settings_heading = 0x7f05005b;
        public static int settings_field_bg = 0x7f05005a;
        public static int settings_muted = 0x7f05005c;
        public static int ic_launcher_background = 0x7f05003a;
        private color() {}
    }

    public static final class drawable {
        public static int idle_default = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
}
