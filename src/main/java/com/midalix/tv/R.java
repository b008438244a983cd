package com.midalix.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int ButtonTvColor = 0x7f060000;
        public static int activeButtonColor = 0x7f06001c;
        public static int background_color = 0x7f06001f;
        public static int background_color_grey = 0x7f060020;
        public static int black = 0x7f060025;
        public static int black_white = 0x7f060026;
        public static int border_color = 0x7f060027;
        public static int colorActive = 0x7f060036;
        public static int colorFocus = 0x7f060037;
        public static int colorInactive = 0x7f060038;
        public static int colorPressed = 0x7f060039;
        public static int colorTransparent = 0x7f06003a;
        public static int purple_200 = 0x7f060309;
        public static int purple_500 = 0x7f06030a;
        public static int purple_700 = 0x7f06030b;
        public static int teal_200 = 0x7f060318;
        public static int teal_700 = 0x7f060319;
        public static int white = 0x7f06031c;
        public static int white_black = 0x7f06031d;
        public static int white_grey = 0x7f06031e;

        private color() {}
    }

    public static final class dimen {
        public static int category_button_min_height = 0x7f070055;
        public static int icon_margin_start = 0x7f0700be;
        public static int icon_size = 0x7f0700bf;
        public static int icon_text_margin = 0x7f0700c0;

        private dimen() {}
    }

    public static final class drawable {
        public static int background_button = 0x7f08007a;
        public static int background_button_active = 0x7f08007b;
        public static int background_button_gray = 0x7f08007c;
        public static int background_button_hover = 0x7f08007d;
        public static int background_button_hover_opacity = 0x7f08007e;
        public static int background_button_hover_opacity_2 = 0x7f08007f;
        public static int background_button_white_radius = 0x7f080080;
        public static int background_button_yellow = 0x7f080081;
        public static int background_wrapper = 0x7f080082;
        public static int background_wrapper_border = 0x7f080083;
        public static int banner = 0x7f080084;
        public static int baseline_camera_outdoor_24 = 0x7f080085;
        public static int baseline_church_24 = 0x7f080086;
        public static int baseline_collections_24 = 0x7f080087;
        public static int baseline_collections_white_20 = 0x7f080088;
        public static int baseline_diamond_24 = 0x7f080089;
        public static int baseline_donut_small_24 = 0x7f08008a;
        public static int baseline_donut_small_red_24 = 0x7f08008b;
        public static int baseline_kayaking_24 = 0x7f08008c;
        public static int baseline_keyboard_arrow_left_24 = 0x7f08008d;
        public static int baseline_keyboard_arrow_right_24 = 0x7f08008e;
        public static int baseline_library_music_24 = 0x7f08008f;
        public static int baseline_lightbulb_outline_24 = 0x7f080090;
        public static int baseline_live_tv_24 = 0x7f080091;
        public static int baseline_live_tv_red_24 = 0x7f080092;
        public static int baseline_local_activity_24 = 0x7f080093;
        public static int baseline_movie_24 = 0x7f080094;
        public static int baseline_sailing_24 = 0x7f080095;
        public static int baseline_school_24 = 0x7f080096;
        public static int baseline_shop_24 = 0x7f080097;
        public static int baseline_theater_comedy_24 = 0x7f080098;
        public static int baseline_toys_24 = 0x7f080099;
        public static int call_24px = 0x7f0800a2;
        public static int custom_progress_bar = 0x7f0800a5;
        public static int custom_progress_bar_active = 0x7f0800a6;
        public static int custom_progress_bar_black = 0x7f0800a7;
        public static int fit_screen_24px = 0x7f0800fc;
        public static int ic_arrow_left = 0x7f0800fe;
        public static int ic_arrow_normal_left = 0x7f0800ff;
        public static int ic_arrow_right = 0x7f080100;
        public static int ic_launcher_background = 0x7f08010a;
        public static int ic_launcher_foreground = 0x7f08010b;
        public static int ic_menu = 0x7f08010f;
        public static int ic_settings = 0x7f080115;
        public static int ic_settings_mob = 0x7f080116;
        public static int ic_settings_mob_active = 0x7f080117;
        public static int ic_tv_icon = 0x7f080118;
        public static int ic_tv_icon_foreground = 0x7f080119;
        public static int language_24px = 0x7f08011b;
        public static int location_on_24px = 0x7f08011c;
        public static int logo = 0x7f08011d;
        public static int logo15 = 0x7f08011e;
        public static int logo4 = 0x7f08011f;
        public static int logo_krug_red2 = 0x7f080120;
        public static int mail_24px = 0x7f08012c;
        public static int placeholder = 0x7f08016a;
        public static int rounded_background = 0x7f08016b;
        public static int rounded_background_black = 0x7f08016c;
        public static int rounded_background_black_top = 0x7f08016d;
        public static int rounded_background_button = 0x7f08016e;
        public static int rounded_white_button = 0x7f08016f;
        public static int smart_display_24px = 0x7f080170;
        public static int smart_display_24px_active = 0x7f080171;
        public static int subscriptions_24px = 0x7f080172;
        public static int subscriptions_24px_active = 0x7f080173;
        public static int subscriptions_24px_inactive = 0x7f080174;
        public static int support_24px = 0x7f080175;
        public static int transparent_background_border = 0x7f080179;
        public static int transparent_button_background = 0x7f08017a;
        public static int tv_banner = 0x7f08017b;
        public static int volume_up_24px = 0x7f08017c;
        public static int web_24px = 0x7f08017d;

        private drawable() {}
    }

    public static final class font {
        public static int cityboyssoftregular = 0x7f090000;
        public static int font_family = 0x7f090001;

        private font() {}
    }

    public static final class id {
        public static int all_wrapper = 0x7f0a0048;
        public static int aspect_ratio_list_view = 0x7f0a004e;
        public static int btnShowSchedule = 0x7f0a005b;
        public static int button1 = 0x7f0a005c;
        public static int button2 = 0x7f0a005d;
        public static int button3 = 0x7f0a005e;
        public static int button_left = 0x7f0a0060;
        public static int button_menu = 0x7f0a0061;
        public static int button_right = 0x7f0a0062;
        public static int button_settings = 0x7f0a0063;
        public static int buttons_container = 0x7f0a0064;
        public static int cancelButton = 0x7f0a0065;
        public static int categories_container = 0x7f0a0068;
        public static int centerContainer = 0x7f0a006a;
        public static int channelProgressBar = 0x7f0a0071;
        public static int channel_logo = 0x7f0a0072;
        public static int channel_name = 0x7f0a0073;
        public static int channel_number = 0x7f0a0074;
        public static int current_program_container = 0x7f0a0088;
        public static int current_program_info_container = 0x7f0a0089;
        public static int current_program_progress = 0x7f0a008a;
        public static int current_program_title = 0x7f0a008b;
        public static int current_time = 0x7f0a008c;
        public static int empty_block = 0x7f0a00b2;
        public static int end_time = 0x7f0a00b6;
        public static int epg_active_indicator = 0x7f0a00b9;
        public static int epg_container = 0x7f0a00ba;
        public static int epg_entry_layout = 0x7f0a00bb;
        public static int epg_entry_time = 0x7f0a00bc;
        public static int epg_entry_title = 0x7f0a00bd;
        public static int epg_loading_progress = 0x7f0a00be;
        public static int fragment_container = 0x7f0a0104;
        public static int hsv_navigation = 0x7f0a0115;
        public static int hsv_program = 0x7f0a0116;
        public static int ivTvgLogo = 0x7f0a0123;
        public static int language_block = 0x7f0a0127;
        public static int language_button = 0x7f0a0128;
        public static int language_button_exit = 0x7f0a0129;
        public static int language_list_view = 0x7f0a012a;
        public static int language_selection_block = 0x7f0a012b;
        public static int language_text_button = 0x7f0a012c;
        public static int language_text_selection_block = 0x7f0a012d;
        public static int layoutChannel = 0x7f0a012f;
        public static int loadingText = 0x7f0a0138;
        public static int loadingView = 0x7f0a0139;
        public static int loading_stub = 0x7f0a013a;
        public static int logo = 0x7f0a013b;
        public static int menuButton = 0x7f0a0157;
        public static int messageTextView = 0x7f0a0159;
        public static int numeric_input_text_view = 0x7f0a0189;
        public static int player_container = 0x7f0a01ab;
        public static int player_view = 0x7f0a01ac;
        public static int progressBar = 0x7f0a01b0;
        public static int progress_bar_container = 0x7f0a01b1;
        public static int saved_programs_block = 0x7f0a01c1;
        public static int saved_programs_button = 0x7f0a01c2;
        public static int settings_block = 0x7f0a01d8;
        public static int size_button_exit = 0x7f0a01de;
        public static int size_list_view = 0x7f0a01df;
        public static int size_player_block = 0x7f0a01e0;
        public static int size_player_button = 0x7f0a01e1;
        public static int size_selection_block = 0x7f0a01e2;
        public static int start_time = 0x7f0a01fa;
        public static int support_button = 0x7f0a0202;
        public static int support_button_block = 0x7f0a0203;
        public static int support_button_exit = 0x7f0a0204;
        public static int support_info_block = 0x7f0a0205;
        public static int text_language_block = 0x7f0a0220;
        public static int text_language_button_exit = 0x7f0a0221;
        public static int text_language_list_view = 0x7f0a0222;
        public static int text_left = 0x7f0a0223;
        public static int text_menu = 0x7f0a0224;
        public static int text_right = 0x7f0a0225;
        public static int titleTextView = 0x7f0a0230;
        public static int turn_back = 0x7f0a023e;
        public static int tvChannelName = 0x7f0a023f;
        public static int tvChannelNumber = 0x7f0a0240;
        public static int tvCurrentProgram = 0x7f0a0241;
        public static int tvGroupTitle = 0x7f0a0242;
        public static int updateButton = 0x7f0a0247;
        public static int video_loading_progress = 0x7f0a024a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int dialog_update = 0x7f0d002d;
        public static int epg_entry_button = 0x7f0d002e;
        public static int epg_entry_view = 0x7f0d002f;
        public static int fragment_base = 0x7f0d003a;
        public static int fragment_landscape = 0x7f0d003b;
        public static int fragment_large_screen = 0x7f0d003c;
        public static int fragment_portrait = 0x7f0d003d;
        public static int item_m3u_entry = 0x7f0d0040;
        public static int loading_screen = 0x7f0d0041;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_tv_icon = 0x7f0f0000;
        public static int logo = 0x7f0f0001;
        public static int logo10 = 0x7f0f0002;
        public static int logo11 = 0x7f0f0003;
        public static int logo12 = 0x7f0f0004;
        public static int logo13 = 0x7f0f0005;
        public static int logo14 = 0x7f0f0006;
        public static int logo15 = 0x7f0f0007;
        public static int logo3 = 0x7f0f0008;
        public static int logo4 = 0x7f0f0009;
        public static int logo6 = 0x7f0f000a;
        public static int logo7 = 0x7f0f000b;
        public static int logo8 = 0x7f0f000c;
        public static int logo9 = 0x7f0f000d;
        public static int logoblack2 = 0x7f0f000e;
        public static int logocolor2 = 0x7f0f000f;
        public static int logocolors = 0x7f0f0010;
        public static int tv_banner = 0x7f0f0011;
        public static int x1280x720 = 0x7f0f0012;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int aspect_ratio_description = 0x7f11001e;
        public static int fullscreen_description = 0x7f11006a;
        public static int initial_aspect_ratio = 0x7f11006d;
        public static int loading_playlists = 0x7f11006f;
        public static int tv_banner = 0x7f1100e0;
        public static int tv_icon = 0x7f1100e1;

        private string() {}
    }

    public static final class style {
        public static int Theme_MidaLixTV = 0x7f1202a0;
        public static int MidaLixTV = 0x7f120313;
        public static int MidaLixTV_Launcher = 0x7f120314;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
        public static int network_security_config = 0x7f140003;

        private xml() {}
    }
}
