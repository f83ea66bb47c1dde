package local.questlink.player;

public final class R {

    private R() {}
    public static final class color {

        private color() {}
        public static int icon_background = 2130837506;
    }
    public static final class drawable {

        private drawable() {}
        public static int dragon_pie = 2130968577;
        public static int dragon_pie_banner = 2130968578;
        public static int dragon_pie_foreground = 2130968579;
        public static int questlink_icon = 2130968592;
        public static int skip_next = 2130968593;
        public static int skip_previous = 2130968594;
    }
    public static final class id {

        private id() {}
        public static int connection_panel = 2131034163;
        public static int library_panel = 2131034170;
        public static int playback_panel = 2131034177;
        public static int video_panel = 2131034207;
    }
    public static final class layout {

        private layout() {}
        public static int library = 2131165185;
    }
    public static final class mipmap {

        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class xml {

        private xml() {}
        public static int update_paths = 2131492864;
    }
}
