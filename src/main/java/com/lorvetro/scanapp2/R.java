package com.lorvetro.scanapp2;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034218;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165349;
        public static int ic_launcher_foreground = 2131165350;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 2131230784;
        public static int settings_api_key = 2131231080;
        public static int settings_api_url = 2131231081;
        public static int settings_font_scale = 2131231082;
        public static int settings_sound = 2131231083;
        public static int settings_table_font_scale = 2131231084;
        public static int settings_vibration = 2131231085;

        private id() {
        }
    }

    public static final class layout {
        public static int settings_layout = 2131427434;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int beep = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ScanApp = 2131886705;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
