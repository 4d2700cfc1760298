package renretro.mimiron.ir;

public final class R {
    private R() {}

    public static final class color {
        public static int hero_from = 0x7f02000f;
        public static int hero_to = 0x7f020010;
        public static int primary = 0x7f020013;
        public static int primary_dark = 0x7f020014;
        public static int splash_bg = 0x7f020015;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notif = 0x7f04001b;

        private drawable() {}
    }

    public static final class id {
        public static int offline_bar = 0x7f05004a;
        public static int webview = 0x7f050063;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        public static int activity_splash = 0x7f070001;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int channel_desc = 0x7f0a0008;
        public static int channel_name = 0x7f0a0009;
        public static int default_web_client_id = 0x7f0a001c;
        public static int firebase_database_url = 0x7f0a001e;
        public static int gcm_defaultSenderId = 0x7f0a001f;
        public static int google_api_key = 0x7f0a0020;
        public static int google_app_id = 0x7f0a0021;
        public static int google_crash_reporting_api_key = 0x7f0a0022;
        public static int google_storage_bucket = 0x7f0a0023;
        public static int project_id = 0x7f0a0024;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int SplashTheme = 0x7f0b0001;

        private style() {}
    }
}
