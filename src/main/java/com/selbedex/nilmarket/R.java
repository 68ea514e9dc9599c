package com.selbedex.nilmarket;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050019,
        brand = 0x7f050022,
        brand2 = 0x7f050023,
        brand_dark = 0x7f050024,
        ink = 0x7f050063,
        muted = 0x7f0502f2,
        nav_item = 0x7f0502f3,
        note_dot = 0x7f0502f4,
        note_new = 0x7f0502f5,
        note_read = 0x7f0502f6,
        page = 0x7f0502f9,
        splash_bg = 0x7f050308;

        private color() {
        }
    }

    public static final class drawable {
        public static int bar_logo_bg = 0x7f070079,
        bell_bg = 0x7f07007a,
        bell_count_bg = 0x7f07007b,
        ic_bar_logo = 0x7f07008c,
        ic_bell = 0x7f07008d,
        ic_launcher_background = 0x7f070097,
        ic_launcher_foreground = 0x7f070098,
        ic_logo = 0x7f070099,
        ic_note = 0x7f0700a1,
        ic_reload = 0x7f0700a2,
        ic_search = 0x7f0700a3,
        ic_splash_logo = 0x7f0700a5,
        ic_tab_cart = 0x7f0700a6,
        ic_tab_cats = 0x7f0700a7,
        ic_tab_home = 0x7f0700a8,
        ic_tab_user = 0x7f0700a9,
        note_dot_bg = 0x7f0700e7,
        row_line = 0x7f0700f5,
        search_bg = 0x7f0700f6,
        splash_fill = 0x7f0700f7,
        splash_mark_bg = 0x7f0700f8,
        splash_retry_bg = 0x7f0700f9,
        splash_track = 0x7f0700fa,
        suggest_bg = 0x7f0700fb;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_search = 0x7f080040,
        bellbox = 0x7f080056,
        bellcount = 0x7f080057,
        nav = 0x7f080113,
        note_ago = 0x7f08011f,
        note_dot = 0x7f080120,
        note_row = 0x7f080121,
        note_text = 0x7f080122,
        note_title = 0x7f080123,
        notes_close = 0x7f080124,
        notes_items = 0x7f080125,
        notes_more = 0x7f080126,
        notes_none = 0x7f080127,
        notes_scroll = 0x7f080128,
        notesbox = 0x7f080129,
        offline = 0x7f08012e,
        retry = 0x7f080155,
        searchbox = 0x7f080171,
        searchinput = 0x7f080172,
        splash = 0x7f080183,
        splash_bar = 0x7f080184,
        splash_fill = 0x7f080185,
        splash_logo = 0x7f080186,
        splash_name = 0x7f080187,
        splash_retry = 0x7f080188,
        splash_sub = 0x7f080189,
        suggest = 0x7f08019e,
        suggest_text = 0x7f08019f,
        tab_cart = 0x7f0801a1,
        tab_cats = 0x7f0801a2,
        tab_home = 0x7f0801a3,
        tab_user = 0x7f0801a4,
        topbar = 0x7f0801c9,
        update_box = 0x7f0801da,
        update_go = 0x7f0801db,
        update_later = 0x7f0801dc,
        update_text = 0x7f0801dd,
        update_title = 0x7f0801de,
        web = 0x7f0801e7;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c,
        note_row = 0x7f0b0062,
        suggest_row = 0x7f0b006d;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 0x7f0d0000,
        main = 0x7f0d0001;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000,
        ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c,
        cancel = 0x7f10002b,
        download_failed = 0x7f100030,
        download_started = 0x7f100031,
        exit_hint = 0x7f100034,
        no_app = 0x7f10009f,
        note_channel = 0x7f1000a0,
        note_channel_note = 0x7f1000a1,
        notes_close = 0x7f1000a2,
        notes_failed = 0x7f1000a3,
        notes_guest = 0x7f1000a4,
        notes_more = 0x7f1000a5,
        notes_none = 0x7f1000a6,
        notes_title = 0x7f1000a7,
        notes_wait = 0x7f1000a8,
        offline_text = 0x7f1000a9,
        offline_title = 0x7f1000aa,
        reload = 0x7f1000b0,
        retry = 0x7f1000b1,
        search = 0x7f1000b2,
        search_go = 0x7f1000b3,
        search_hint = 0x7f1000b4,
        tab_cart = 0x7f1000bc,
        tab_cats = 0x7f1000bd,
        tab_home = 0x7f1000be,
        tab_user = 0x7f1000bf,
        tagline = 0x7f1000c0,
        tagline_long = 0x7f1000c1,
        update_go = 0x7f1000c2,
        update_later = 0x7f1000c3,
        update_text = 0x7f1000c4,
        update_title = 0x7f1000c5,
        update_version = 0x7f1000c6;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NilMarket = 0x7f11027b,
        Theme_NilMarket_Splash = 0x7f11027c;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f130000;

        private xml() {
        }
    }
}
