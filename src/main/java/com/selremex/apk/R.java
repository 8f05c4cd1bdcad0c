package com.selremex.apk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_left = 2130772014;
        public static int slide_out_left = 2130772015;

        private anim() {
        }
    }

    public static final class animator {
        public static int card_focus_animator = 2130837504;

        private animator() {
        }
    }

    public static final class color {
        public static int card_background = 2131099691;
        public static int card_focused_stroke = 2131099692;
        public static int card_text_background = 2131099693;
        public static int card_text_color = 2131099694;
        public static int ic_banner_background = 2131099755;
        public static int splash_background = 2131100477;
        public static int splash_progress_bar = 2131100478;
        public static int splash_text_color = 2131100479;
        public static int transparent = 2131100488;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_focused_stroke_width = 2131165266;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_banner = 2131230839;
        public static int app_icon = 2131230840;
        public static int app_logo = 2131230841;
        public static int bottom_gradient = 2131230844;
        public static int glass_panel = 2131230937;
        public static int gradient_bottom_shadow = 2131230938;
        public static int gradient_top_shadow = 2131230939;
        public static int ic_banner_foreground = 2131230941;
        public static int ic_channel_background = 2131230948;
        public static int ic_channel_foreground = 2131230949;
        public static int ic_launcher_background = 2131230953;
        public static int ic_launcher_foreground = 2131230954;
        public static int ic_media_next = 2131230958;
        public static int ic_media_pause = 2131230959;
        public static int ic_media_previous = 2131230960;
        public static int ic_menu_sort_by_size = 2131230961;
        public static int selremex_logo_website = 2131230967;
        public static int live_indicator_background = 2131231018;
        public static int player_controls_background = 2131231091;
        public static int sidebar_item_selector = 2131231092;
        public static int top_gradient = 2131231096;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_name_text = 2131427419;
        public static int app_version_text = 2131427420;
        public static int bottom_controls = 2131427442;
        public static int brand_logo = 2131427448;
        public static int btn_back = 2131427458;
        public static int btn_channels_list = 2131427459;
        public static int btn_mute = 2131427460;
        public static int btn_next = 2131427461;
        public static int btn_pip = 2131427462;
        public static int btn_prev = 2131427463;
        public static int btn_sidebar = 2131427464;
        public static int category_menu = 2131427473;
        public static int category_name = 2131427474;
        public static int category_recyclerview = 2131427475;
        public static int channel_grid = 2131427484;
        public static int channel_grid_recyclerview = 2131427485;
        public static int channel_logo = 2131427486;
        public static int channel_logo_grid = 2131427487;
        public static int channel_logo_sidebar = 2131427488;
        public static int channel_name = 2131427489;
        public static int channel_name_grid = 2131427490;
        public static int channel_name_sidebar = 2131427491;
        public static int controls_group = 2131427521;
        public static int current_category_title = 2131427527;
        public static int developer_credit = 2131427557;
        public static int grid_title = 2131427674;
        public static int iv_play_pause = 2131427731;
        public static int main_content_layout = 2131427781;
        public static int main_title = 2131427784;
        public static int menu_about = 2131427822;
        public static int menu_icon = 2131427823;
        public static int menu_privacy = 2131427824;
        public static int menu_settings = 2131427825;
        public static int menu_share = 2131427826;
        public static int playback_loading = 2131427922;
        public static int player_channel_name = 2131427924;
        public static int player_view = 2131427925;
        public static int search_edittext = 2131427963;
        public static int search_icon = 2131427965;
        public static int sidebar_channel_logo = 2131427983;
        public static int sidebar_channel_name = 2131427984;
        public static int sidebar_channels = 2131427985;
        public static int sidebar_layout = 2131427986;
        public static int splash_logo = 2131427999;
        public static int splash_progress = 2131428000;
        public static int top_bar = 2131428066;
        public static int top_controls = 2131428067;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131623964;
        public static int activity_playback = 2131623965;
        public static int activity_splash = 2131623966;
        public static int card_channel = 2131623967;
        public static int custom_player_controls = 2131623969;
        public static int custom_player_controls_v2 = 2131623970;
        public static int fragment_home_redesigned = 2131623996;
        public static int fragment_main_custom = 2131623997;
        public static int fragment_main_grid = 2131623998;
        public static int fragment_main_redesigned = 2131623999;
        public static int item_category = 2131624002;
        public static int item_category_menu = 2131624003;
        public static int item_channel_grid = 2131624004;
        public static int item_channel_sidebar = 2131624005;
        public static int item_sidebar_channel = 2131624006;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131755008;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131820544;
        public static int ic_banner_foreground = 2131820545;
        public static int ic_channel = 2131820546;
        public static int ic_channel_foreground = 2131820547;
        public static int ic_launcher = 2131820548;
        public static int ic_launcher_foreground = 2131820549;
        public static int ic_launcher_round = 2131820550;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2132017180;
        public static int browse_title = 2132017188;
        public static int error_loading = 2132017202;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132082699;
        public static int SplashProgressBar = 2132083124;
        public static int SplashTheme = 2132083125;

        private style() {
        }
    }
}
