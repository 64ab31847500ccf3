package com.welnerix.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_banner = 2131034112;
        public static int app_icon = 2131034113;
        public static int ic_nav_account = 2131034201;
        public static int ic_nav_guide = 2131034202;
        public static int ic_nav_home = 2131034203;
        public static int ic_nav_live = 2131034204;
        public static int ic_nav_logout = 2131034205;
        public static int ic_nav_profile = 2131034206;
        public static int ic_player_back = 2131034207;
        public static int welnerix_logo = 2131034221;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }
}
