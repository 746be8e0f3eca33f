package com.alvora.app;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_alvora = 2131165300;
        public static int splash = 2131165315;
        public static int splash_icon = 2131165316;
        public static int splash_logo = 2131165317;
        public static int splash_screen = 2131165318;
    }

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int colorAccent = 2131034159;
        public static int ic_launcher_background = 2131034183;
        public static int splash_background = 2131034212;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int SplashScreenTheme = 2131689669;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int package_name = 2131624003;
        public static int title_activity_main = 2131624007;
        public static int custom_url_scheme = 2131623991;

        public static int default_web_client_id = 2131623992;
        public static int gcm_defaultSenderId = 2131623997;
        public static int google_api_key = 2131623998;
        public static int google_app_id = 2131623999;
        public static int google_crash_reporting_api_key = 2131624000;
        public static int google_storage_bucket = 2131624001;
        public static int project_id = 2131624004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        public static int ic_launcher_round = 2131492868;
    }

    public static final class raw {
        private raw() {}

        public static int alvora_download_patch = 2131558401;
        public static int ting = 2131558402;
    }
}
