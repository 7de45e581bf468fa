package com.melvedex.melvedex;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099745;
        public static int white = 2131100595;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131230869;
        public static int ic_launcher_foreground = 2131230870;
        public static int logo = 2131230880;
    }

    public static final class id {
        private id() {
        }

        public static int globalLoader = 2131296473;
        public static int loaderLottie = 2131296516;
        public static int main = 2131296519;
        public static int swipeContainer = 2131296716;
        public static int webView = 2131296786;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131492892;
        public static int activity_splash = 2131492893;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {
        }

        public static int blue = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_MelveDex = 2131886168;
        public static int Theme_MelveDex = 2131886694;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
