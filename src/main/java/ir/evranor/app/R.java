package ir.evranor.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050043;
        public static int evranor_amber = 0x7f050044;
        public static int evranor_loading_text = 0x7f050045;
        public static int evranor_teal = 0x7f050046;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f070074;
        public static int ic_launcher_monochrome = 0x7f070075;
        public static int ic_splash_bell = 0x7f070076;
        public static int ic_splash_logo = 0x7f070077;
        public static int ic_splash_tile = 0x7f070078;
        public static int ic_stat_bell = 0x7f070079;
        public static int splash = 0x7f070088;
    }

    public static final class font {
        private font() {
        }

        public static int vazirmatn_extrabold = 0x7f080000;
        public static int vazirmatn_regular = 0x7f080001;
    }

    public static final class id {
        private id() {
        }

        public static int evranor_loading_bell = 0x7f09006d;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0c001c;
        public static int evranor_loading = 0x7f0c0021;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f0036;
        public static int gcm_defaultSenderId = 0x7f0f0038;
        public static int google_api_key = 0x7f0f0039;
        public static int google_app_id = 0x7f0f003a;
        public static int google_crash_reporting_api_key = 0x7f0f003b;
        public static int google_storage_bucket = 0x7f0f003c;
        public static int evranor_loading_description = 0x7f0f003d;
        public static int evranor_loading_message = 0x7f0f003e;
        public static int evranor_loading_subtitle = 0x7f0f003f;
        public static int evranor_loading_title = 0x7f0f0040;
        public static int evranor_notif_channel_desc = 0x7f0f0041;
        public static int evranor_notif_channel_name = 0x7f0f0042;
        public static int evranor_notif_more = 0x7f0f0043;
        public static int evranor_notif_public_text = 0x7f0f0044;
        public static int evranor_notif_public_title = 0x7f0f0045;
        public static int package_name = 0x7f0f0047;
        public static int project_id = 0x7f0f0048;
        public static int title_activity_main = 0x7f0f004b;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }
}
