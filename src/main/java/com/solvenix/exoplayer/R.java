package com.solvenix.exoplayer;

public final class R {

    private R() {
    }

    public static final class id {

        public static int root = 2131362379;
        public static int rootLayout = 2131362380;
        public static int topControlLayout = 2131362519;
        public static int backButton = 2131361892;
        public static int title = 2131362513;
        public static int titleText = 2131362515;
        public static int settingsButton = 2131362410;
        public static int subtitleText = 2131362465;
        public static int speedText = 2131362439;
        public static int action_open_external = 2131361860;
        public static int lockButton = 2131362224;
        public static int playerView = 2131362350;
        public static int brightnessLayout = 2131361908;
        public static int brightnessText = 2131361909;
        public static int volumeLayout = 2131362569;
        public static int volumeText = 2131362570;
        public static int exo_progress = 2131362100;
        public static int exo_duration = 2131362077;
        public static int exo_position = 2131362098;
        public static int btn_next = 2131361915;
        public static int btn_play = 2131361916;
        public static int btn_prev = 2131361917;
        public static int fullscreenButton = 2131362145;
        public static int playList = 2131362346;
        public static int subtitleList = 2131362464;
        public static int playSpeedList = 2131362348;
        public static int playListBtn = 2131362347;
        public static int tv_seek_progress = 2131362547;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_video_player = 2131558428;
        public static int custom_player_control_view_bottom = 2131558432;
        public static int play_list_item = 2131558574;

        private layout() {
        }
    }

    public static final class string {

        public static int unknown = 2131886609;
        public static int open_with = 2131886592;
        public static int open_fail = 2131886591;
        public static int open_with_external_player = 2131886593;
        public static int no_available_player = 2131886590;
        public static int subtitle_text = 2131886608;
        public static int play_speed = 2131886599;

        private string() {
        }
    }

    public static final class drawable {

        public static int ic_back = 2131231041;
        public static int ic_subtitle = 2131231068;
        public static int bottom_control_background = 2131230849;
        public static int ic_volume = 2131231069;
        public static int ic_brightness = 2131231042;
        public static int bottom_info_background = 2131230850;
        public static int ic_previous = 2131231066;
        public static int ic_play_list = 2131231065;
        public static int ic_next = 2131231064;
        public static int ic_lock_open = 2131231055;
        public static int ic_lock_closed = 2131231054;
        public static int top_control_background = 2131231172;
        public static int bg_border_rounded_gray = 2131230844;
        public static int ic_full_screen_exit = 2131231052;
        public static int ic_full_screen = 2131231051;
        public static int ic_menu = 2131231059;
        public static int bg_rounded_blue = 2131230847;
        public static int bg_rounded_gray = 2131230848;
        public static int exo_ic_play = 2131230968;
        public static int exo_ic_pause = 2131230966;

        private drawable() {
        }
    }

    public static final class color {

        public static int black = 2131099682;
        public static int white = 2131100440;
        public static int gray = 2131099758;
        public static int bg_gray = 2131099681;
        public static int btn_tint_selector = 2131099690;
        public static int dark_gray = 2131099700;
        public static int blue = 2131099683;

        private color() {
        }
    }

    public static final class style {
         public static int FullScreenTheme = 2131951945;

        private style() {
        }
    }

    public static final class menu {
        public static int player_options_menu = 2131689473;

        private menu() {
        }
    }

}
