package com.dramevan.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background=0x7f050047;
        public static int dramevan_notification_color=0x7f050060;
        public static int dramevan_surface_light=0x7f050061;

        private color() {}
    }

    public static final class drawable {
        public static int ic_debt_shortcut=0x7f070075;
        public static int ic_launcher_background=0x7f070076;
        public static int ic_launcher_foreground=0x7f070077;
        public static int ic_stat_dramevan_notification=0x7f07007b;
        public static int splash=0x7f07008b;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f0e001e;
        public static int custom_url_scheme=0x7f0e0039;
        public static int default_web_client_id=0x7f0e003a;
        public static int firebase_database_url=0x7f0e003f;
        public static int gcm_defaultSenderId=0x7f0e0040;
        public static int google_api_key=0x7f0e0041;
        public static int google_app_id=0x7f0e0042;
        public static int google_crash_reporting_api_key=0x7f0e0043;
        public static int google_storage_bucket=0x7f0e0044;
        public static int package_name=0x7f0e0046;
        public static int project_id=0x7f0e0047;
        public static int title_activity_main=0x7f0e004a;

        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f0f0005;
        public static int AppTheme_NoActionBar=0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch=0x7f0f0007;

        private style() {}
    }

    public static final class xml {
        public static int config=0x7f110000;
        public static int file_paths=0x7f110001;

        private xml() {}
    }
}
