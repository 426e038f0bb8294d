package com.welmevex.tv;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background = 0x7f04000b;
        public static int kin_background = 0x7f04000c;
        public static int kin_brand = 0x7f04000d;
        public static int kin_disabled = 0x7f04000e;
        public static int kin_error = 0x7f04000f;
        public static int kin_focus = 0x7f040010;
        public static int kin_outline = 0x7f040011;
        public static int kin_rating = 0x7f040012;
        public static int kin_success = 0x7f040013;
        public static int kin_surface = 0x7f040014;
        public static int kin_surface_elevated = 0x7f040015;
        public static int kin_text_primary = 0x7f040016;
        public static int kin_text_secondary = 0x7f040017;
        public static int kin_warning = 0x7f040018;

        private color() {}
    }
    public static final class drawable {
        public static int banner = 0x7f060003;
        public static int ic_arrow_back = 0x7f060055;
        public static int ic_aspect_ratio = 0x7f060056;
        public static int ic_audio = 0x7f060057;
        public static int ic_check = 0x7f06005e;
        public static int ic_favorite = 0x7f06005f;
        public static int ic_history = 0x7f060060;
        public static int ic_home = 0x7f060061;
        public static int ic_launcher_foreground = 0x7f060062;
        public static int ic_logo_compact = 0x7f060063;
        public static int ic_logo_expanded = 0x7f060064;
        public static int ic_mic = 0x7f060065;
        public static int ic_pause = 0x7f060066;
        public static int ic_play = 0x7f060067;
        public static int ic_playlist = 0x7f060068;
        public static int ic_search = 0x7f060069;
        public static int ic_settings = 0x7f06006a;
        public static int ic_skip_next = 0x7f06006b;
        public static int ic_skip_previous = 0x7f06006c;
        public static int ic_star = 0x7f06006d;
        public static int ic_subtitles = 0x7f06006e;
        public static int ic_swap_horiz = 0x7f06006f;
        public static int ic_video_quality = 0x7f060070;
        public static int kin_brand_compact = 0x7f060071;
        public static int kin_brand_full = 0x7f060072;
        public static int kin_brand_monochrome = 0x7f060073;
        public static int kin_launcher_foreground = 0x7f060074;
        public static int kin_launcher_monochrome = 0x7f060075;
        public static int kin_logo_horizontal = 0x7f060076;
        public static int kin_logo_mark = 0x7f060077;
        public static int kin_logo_stacked = 0x7f060078;
        public static int kin_splash_mark = 0x7f060079;
        public static int kin_tv_banner = 0x7f06007a;
        public static int kin_wordmark = 0x7f06007b;

        private drawable() {}
    }
    public static final class id {
        public static int player_view = 0x7f080082;

        private id() {}
    }
    public static final class layout {
        public static int view_player = 0x7f0a001c;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0e0001;
        public static int auto_advance_cancel = 0x7f0e0002;
        public static int auto_advance_title = 0x7f0e0003;
        public static int back = 0x7f0e0004;
        public static int catalog_empty = 0x7f0e000c;
        public static int category_cartoons = 0x7f0e000d;
        public static int category_movies = 0x7f0e000e;
        public static int category_new = 0x7f0e000f;
        public static int category_series = 0x7f0e0010;
        public static int connecting_catalog = 0x7f0e0013;
        public static int continue_watching_percent = 0x7f0e0014;
        public static int continue_watching_title = 0x7f0e0015;
        public static int details_description = 0x7f0e0018;
        public static int details_episodes = 0x7f0e0019;
        public static int details_translations = 0x7f0e001a;
        public static int error_retry = 0x7f0e001c;
        public static int favorites_add = 0x7f0e0051;
        public static int favorites_empty = 0x7f0e0052;
        public static int favorites_remove = 0x7f0e0053;
        public static int favorites_title = 0x7f0e0054;
        public static int go_to_catalog = 0x7f0e0055;
        public static int greeting = 0x7f0e0056;
        public static int history_clear_action = 0x7f0e0057;
        public static int history_clear_cancel = 0x7f0e0058;
        public static int history_clear_confirm = 0x7f0e0059;
        public static int history_clear_confirm_description = 0x7f0e005a;
        public static int history_clear_confirm_title = 0x7f0e005b;
        public static int history_empty = 0x7f0e005c;
        public static int loading = 0x7f0e005f;
        public static int more_details = 0x7f0e0060;
        public static int movie_load_failed = 0x7f0e0061;
        public static int nav_catalog = 0x7f0e0062;
        public static int nav_favorites = 0x7f0e0063;
        public static int nav_history = 0x7f0e0064;
        public static int nav_search = 0x7f0e0065;
        public static int nav_settings = 0x7f0e0066;
        public static int network_error = 0x7f0e0068;
        public static int no_results = 0x7f0e0069;
        public static int player_audio = 0x7f0e006d;
        public static int player_episodes = 0x7f0e006e;
        public static int player_error = 0x7f0e006f;
        public static int player_error_403 = 0x7f0e0070;
        public static int player_next_episode = 0x7f0e0071;
        public static int player_prev_episode = 0x7f0e0072;
        public static int player_quality = 0x7f0e0073;
        public static int player_quality_auto = 0x7f0e0074;
        public static int player_scale = 0x7f0e0075;
        public static int player_scale_fit = 0x7f0e0076;
        public static int player_scale_zoom = 0x7f0e0077;
        public static int player_translation = 0x7f0e0078;
        public static int player_translation_auto = 0x7f0e0079;
        public static int resume_from = 0x7f0e007c;
        public static int search = 0x7f0e007d;
        public static int search_enter_hint = 0x7f0e007e;
        public static int search_error = 0x7f0e007f;
        public static int search_hint = 0x7f0e0080;
        public static int search_history_clear = 0x7f0e0081;
        public static int search_history_empty = 0x7f0e0082;
        public static int search_history_hint = 0x7f0e0083;
        public static int search_history_title = 0x7f0e0084;
        public static int search_keyboard_hint = 0x7f0e0085;
        public static int search_loading = 0x7f0e0086;
        public static int search_start_hint = 0x7f0e0087;
        public static int settings = 0x7f0e0089;
        public static int site_access_entitlement_action = 0x7f0e008a;
        public static int site_access_entitlement_message = 0x7f0e008b;
        public static int site_access_session_expired_message = 0x7f0e008c;
        public static int site_access_sign_in_action = 0x7f0e008d;
        public static int site_access_sign_in_message = 0x7f0e008e;
        public static int site_access_unavailable_message = 0x7f0e008f;
        public static int voice_search = 0x7f0e0096;
        public static int voice_search_error_busy = 0x7f0e0097;
        public static int voice_search_error_mic = 0x7f0e0098;
        public static int voice_search_error_network = 0x7f0e0099;
        public static int voice_search_no_result = 0x7f0e009a;
        public static int voice_search_prompt = 0x7f0e009b;
        public static int voice_search_unavailable = 0x7f0e009c;
        public static int watch = 0x7f0e009d;

        private string() {}
    }
    public static final class style {
        public static int Theme_WelmevexTV = 0x7f0f002d;

        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {}
    }
}
