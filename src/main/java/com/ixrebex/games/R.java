package com.ixrebex.games;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131492865;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        private style() {}
    }

    public static final class drawable {
        public static int drink_app_icon = 2131165207;
        public static int ic_launcher = 2131165216;
        public static int ic_launcher_foreground = 2131165217;
        private drawable() {}
    }

    public static final class color {
        public static int launcher_background = 2131034135;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        private mipmap() {}
    }
}
