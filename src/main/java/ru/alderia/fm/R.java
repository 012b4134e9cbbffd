package ru.alderia.fm;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int fm_bg_amber_day = 2130771968;
        public static int fm_bg_amber_night = 2130771969;
        public static int fm_bg_burgundy_day = 2130771970;
        public static int fm_bg_burgundy_night = 2130771971;
        public static int fm_bg_graphite_day = 2130771972;
        public static int fm_bg_graphite_night = 2130771973;
        public static int fm_bg_pine_day = 2130771974;
        public static int fm_bg_pine_night = 2130771975;
        public static int fm_bg_plum_day = 2130771976;
        public static int fm_bg_plum_night = 2130771977;
        public static int ic_launcher_foreground = 2130771978;
        public static int ic_nav_band = 2130771979;
        public static int ic_nav_mode = 2130771980;
        public static int ic_nav_settings = 2130771981;
        public static int ic_nav_stations = 2130771982;
        public static int ic_radio = 2130771983;
        public static int launcher_art = 2130771984;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_next = 2130837504;
        public static int widget_play = 2130837505;
        public static int widget_prev = 2130837506;
        public static int widget_station = 2130837507;
        public static int widget_title = 2130837508;

        private id() {
        }
    }

    public static final class layout {
        public static int widget = 2130903040;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;

        private mipmap() {}
    }

    public static final class raw {
        public static int update_public_key = 2131034112;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 2131099648;
        public static int FmDialogDark = 2131099649;
        public static int FmDialogLight = 2131099650;

        private style() {}
    }

    public static final class xml {
        public static int widget_info = 2131165184;

        private xml() {}
    }
}
