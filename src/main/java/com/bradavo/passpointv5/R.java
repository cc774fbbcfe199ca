package com.bradavo.passpointv5;

public final class R {
    private R() {}

    public static final class anim {
        public static int rotate = 0x7f02002c;

        private anim() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int black_half_opacity = 0x7f050022;
        public static int long_text = 0x7f050061;
        public static int primary = 0x7f0502f2;
        public static int short_text = 0x7f050301;
        public static int track_color = 0x7f05030a;
        public static int white = 0x7f05030b;

        private color() {}
    }

    public static final class drawable {
        public static int appstore_icon_3_background = 0x7f070078;
        public static int appstore_icon_3_foreground = 0x7f070079;
        public static int box = 0x7f07007c;
        public static int ic_checkbox_check = 0x7f070091;
        public static int ic_checkbox_uncheck = 0x7f070092;
        public static int ic_download = 0x7f070095;
        public static int ic_installing = 0x7f070096;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_main_page = 0x7f07009d;
        public static int policy_checkbox = 0x7f0700ec;

        private drawable() {}
    }

    public static final class id {
        public static int imageview_app_icon = 0x7f0800de;
        public static int imageview_policy = 0x7f0800df;
        public static int imageview_status = 0x7f0800e0;
        public static int layout_acceptance_check = 0x7f0800ed;
        public static int layout_check_policy = 0x7f0800ee;
        public static int layout_download = 0x7f0800ef;
        public static int layout_main_page_icon = 0x7f0800f0;
        public static int layout_status = 0x7f0800f1;
        public static int parent_lay = 0x7f080161;
        public static int policy_text = 0x7f080169;
        public static int progress_linear = 0x7f08016f;
        public static int textview_progress_long = 0x7f0801d6;
        public static int textview_progress_short = 0x7f0801d7;

        private id() {}
    }

    public static final class layout {
        public static int activity_passpoint_configuration = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int appstore_icon_3 = 0x7f0d0000;
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int agree_to_privacy_and_terms = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int build_type = 0x7f0f0025;
        public static int close = 0x7f0f0031;
        public static int complete = 0x7f0f0032;
        public static int connecting_to_introspect_api = 0x7f0f0033;
        public static int connecting_to_profile_api = 0x7f0f0034;
        public static int connecting_to_token_api = 0x7f0f0035;
        public static int copyright = 0x7f0f0036;
        public static int dev = 0x7f0f0037;
        public static int dev_func = 0x7f0f0038;
        public static int download = 0x7f0f0039;
        public static int downloading_passpoint = 0x7f0f003a;
        public static int error_installation = 0x7f0f003d;
        public static int error_occurred_please_try_again_some_time = 0x7f0f003e;
        public static int hang_tight_installation_in_progress = 0x7f0f0042;
        public static int initiate_retry = 0x7f0f0045;
        public static int install_smart_town = 0x7f0f0046;
        public static int installation_will_begin_shortly = 0x7f0f0047;
        public static int installing = 0x7f0f0048;
        public static int invalid_fields_were_use_please_contact_your_administrator = 0x7f0f0049;
        public static int no_configuration_found = 0x7f0f00af;
        public static int no_profile_found = 0x7f0f00b0;
        public static int parsing_manage_configuration = 0x7f0f00b1;
        public static int passpoint_installation_is_complete = 0x7f0f00b2;
        public static int please_check_your_internet_connection = 0x7f0f00b8;
        public static int prod = 0x7f0f00b9;
        public static int prod_ca = 0x7f0f00ba;
        public static int profile_downloaded_successful = 0x7f0f00bb;
        public static int profile_downloading = 0x7f0f00bc;
        public static int retry = 0x7f0f00bd;
        public static int stage = 0x7f0f00c4;
        public static int token_password = 0x7f0f00c6;
        public static int token_url = 0x7f0f00c7;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int Base_Theme_Passpoint = 0x7f100079;
        public static int Theme_Passpoint = 0x7f100276;

        private style() {}
    }

    public static final class xml {
        public static int app_restrictions = 0x7f120000;
        public static int backup_rules = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;

        private xml() {}
    }
}
