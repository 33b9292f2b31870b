package com.pelbevio.mobile;

public final class R {
    private R() {}

    public static final class id {
        public static int webView = 2131231182;
        public static int progress = 2131231049;
        public static int errorPanel = 2131230882;
        public static int errorTitle = 2131230883;
        public static int errorMessage = 2131230881;
        public static int retryButton = 2131231056;
        public static int errorChangeServerButton = 2131230880;
        public static int settingsButton = 2131231088;

        // Setup screen
        public static int serverUrlInput = 2131231087;
        public static int connectButton = 2131230830;

        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165349;
        public static int ic_notification = 2131165357;
        public static int input_bg = 2131165361;
        public static int ic_settings = 2131165359;
        public static int settings_bg = 2131165434;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        // Setup screen
        public static int activity_setup = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class color {
        public static int bg = 2131034147;
        public static int text = 2131034900;
        public static int text_dim = 2131034901;
        public static int accent = 2131034137;
        public static int accent2 = 2131034138;
        public static int border = 2131034148;
        public static int input_bg = 2131034222;
        public static int settings_bg = 2131034893;

        private color() {}
    }

    public static final class style {
        public static int Theme_SpectoNova = 2131821172;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int error_title = 2131755084;
        public static int error_message = 2131755080;
        public static int error_retry = 2131755081;
        public static int change_server = 2131755051;
        public static int error_ssl = 2131755082;
        public static int error_timeout = 2131755083;

        // Setup screen
        public static int server_url_hint = 2131755224;
        public static int connect = 2131755074;
        public static int invalid_url = 2131755097;

        // File download
        public static int download_started = 2131755077;
        public static int download_description = 2131755075;
        public static int file_chooser_unavailable = 2131755089;
        public static int download_failed = 2131755076;

        public static int setup_title = 2131755227;
        public static int setup_subtitle = 2131755226;
        public static int setup_help = 2131755225;
        public static int ssl_trust_title = 2131755232;
        public static int ssl_trust_message = 2131755230;
        public static int ssl_trust_yes = 2131755233;
        public static int ssl_trust_no = 2131755231;

        // Push notifications
        public static int push_channel_name = 2131755213;
        public static int push_channel_desc = 2131755212;
        public static int push_title_branded = 2131755219;
        public static int push_default_body = 2131755214;
        public static int push_body_detection = 2131755210;
        public static int push_body_detection_cam = 2131755211;
        public static int push_permission_title = 2131755218;
        public static int push_permission_message = 2131755215;
        public static int push_permission_open_settings = 2131755217;
        public static int push_permission_not_now = 2131755216;

        public static int switched_to_cloud = 2131755235;
        public static int paired_ok = 2131755203;
        public static int pair_confirm_title = 2131755201;
        public static int pair_confirm_message = 2131755199;
        public static int pair_confirm_yes = 2131755202;
        public static int pair_confirm_no = 2131755200;

        // Firebase configuration
        public static int gcm_defaultSenderId = 2131755090;
        public static int google_storage_bucket = 2131755094;
        public static int project_id = 2131755209;
        public static int google_api_key = 2131755091;
        public static int google_crash_reporting_api_key = 2131755093;
        public static int google_app_id = 2131755092;

        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {}
    }
}
