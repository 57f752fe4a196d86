package com.example.ins_padlock_full;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_left = 2130772012;
        public static int slide_in_right = 2130772013;
        public static int slide_out_left = 2130772014;
        public static int slide_out_right = 2130772015;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int button_ineo = 2131034153;
        public static int color_ineo_1 = 2131034162;
        public static int color_ineo_2 = 2131034163;
        public static int gray = 2131034221;
        public static int grayText = 2131034222;
        public static int ineo_dark_blue = 2131034225;
        public static int ineo_dark_blue_ = 2131034226;
        public static int ineo_dark_blue_hint = 2131034227;
        public static int loginBack = 2131034228;
        public static int purple_200 = 2131034893;
        public static int purple_500 = 2131034894;
        public static int purple_700 = 2131034895;
        public static int red = 2131034896;
        public static int teal_200 = 2131034909;
        public static int teal_700 = 2131034910;
        public static int transparent = 2131034913;
        public static int white = 2131034916;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_shape = 2131165314;
        public static int check_box = 2131165315;
        public static int connexion_icon = 2131165335;
        public static int edittext_background = 2131165341;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int img = 2131165364;
        public static int img_1 = 2131165365;
        public static int important_button_background = 2131165366;
        public static int important_button_background_gray = 2131165367;
        public static int info_icon = 2131165369;
        public static int login_background = 2131165370;
        public static int menu = 2131165392;
        public static int pass = 2131165444;
        public static int pencil = 2131165445;
        public static int person = 2131165446;
        public static int popup_background = 2131165447;
        public static int return_back = 2131165448;
        public static int search_background = 2131165449;
        public static int search_icon = 2131165450;
        public static int send_button = 2131165451;
        public static int send_button_background = 2131165452;
        public static int send_button_background_gray = 2131165453;
        public static int send_button_gray = 2131165454;
        public static int settings = 2131165455;

        private drawable() {
        }
    }

    public static final class id {
        public static int LayoutLocation = 2131230725;
        public static int LayoutStatus = 2131230726;
        public static int Layoutlogation = 2131230727;
        public static int auto_relock = 2131230814;
        public static int cable_cut_log = 2131230829;
        public static int cable_cut_lora = 2131230830;
        public static int cable_management_cable_id = 2131230831;
        public static int cable_management_replacement = 2131230832;
        public static int delay = 2131230879;
        public static int errorText = 2131230917;
        public static int errorText_sign = 2131230918;
        public static int getUser = 2131230941;
        public static int info = 2131230970;
        public static int info_liste = 2131230971;
        public static int layout_button = 2131230982;
        public static int loginLayout = 2131230992;
        public static int main = 2131230994;
        public static int main_page = 2131230995;
        public static int menuApp = 2131231021;
        public static int menu_cable_management = 2131231022;
        public static int menu_connexion = 2131231023;
        public static int menu_events_setup = 2131231024;
        public static int menu_lock_management = 2131231025;
        public static int menu_motion_setup = 2131231026;
        public static int menu_normal_lock = 2131231027;
        public static int menu_profil_management = 2131231028;
        public static int menu_status = 2131231029;
        public static int menu_supervisor_lock = 2131231030;
        public static int menu_tap_setup = 2131231031;
        public static int menu_transmission_setup = 2131231032;
        public static int motion_setup_high = 2131231043;
        public static int motion_setup_low = 2131231044;
        public static int motion_setup_med = 2131231045;
        public static int motion_setup_motion = 2131231046;
        public static int motion_start = 2131231047;
        public static int motion_stop = 2131231048;
        public static int name = 2131231073;
        public static int open_case_log = 2131231095;
        public static int open_case_lora = 2131231096;
        public static int overlayView = 2131231113;
        public static int password = 2131231121;
        public static int passwordLayout = 2131231122;
        public static int password_sign = 2131231123;
        public static int postUser = 2131231133;
        public static int profil_management_join = 2131231135;
        public static int profil_management_joinned_unjoinned = 2131231136;
        public static int profil_management_load_profile = 2131231137;
        public static int profil_management_on = 2131231138;
        public static int profil_management_on_off = 2131231139;
        public static int profil_management_setup_reading = 2131231140;
        public static int profile_management_factory = 2131231141;
        public static int selectDeviceList = 2131231176;
        public static int selectDeviceRefresh = 2131231177;
        public static int send_conf = 2131231181;
        public static int send_conf_layout = 2131231182;
        public static int sensitivity = 2131231183;
        public static int settings = 2131231184;
        public static int shock_log = 2131231187;
        public static int shock_lora = 2131231188;
        public static int snDevice = 2131231197;
        public static int snDeviceLayout = 2131231198;
        public static int start_log = 2131231220;
        public static int start_lora = 2131231221;
        public static int status_Lock = 2131231224;
        public static int status_Unlock = 2131231225;
        public static int status_battery_level = 2131231226;
        public static int status_ble_security = 2131231227;
        public static int status_cable = 2131231228;
        public static int status_clear = 2131231229;
        public static int status_disconnect = 2131231230;
        public static int status_lorawan = 2131231231;
        public static int status_pin_code = 2131231232;
        public static int status_seal = 2131231233;
        public static int status_sn = 2131231234;
        public static int status_status = 2131231235;
        public static int status_supervisor_lock = 2131231236;
        public static int status_tamper = 2131231237;
        public static int status_tempo_unlock = 2131231238;
        public static int status_user_id = 2131231239;
        public static int stop_log = 2131231241;
        public static int stop_lora = 2131231242;
        public static int tap_setup_daily_tap_code = 2131231261;
        public static int tap_setup_init = 2131231262;
        public static int tap_setup_pin_code = 2131231263;
        public static int tap_setup_tap = 2131231264;
        public static int tap_setup_tempo_pin_code = 2131231265;
        public static int text = 2131231267;
        public static int textViewItem = 2131231274;
        public static int textViewName = 2131231275;
        public static int toolbar = 2131231290;
        public static int transmision_setup_lorawan = 2131231304;
        public static int transmission_keep_alive = 2131231305;
        public static int transmission_technical_frame = 2131231306;
        public static int update_status_banner = 2131231312;
        public static int username = 2131231314;
        public static int username_sign = 2131231315;

        private id() {
        }
    }

    public static final class layout {
        public static int cable_management_page = 2131427356;
        public static int cable_replace_ok = 2131427357;
        public static int cable_replace_start = 2131427358;
        public static int cable_replacement_failed = 2131427359;
        public static int cable_replacement_success = 2131427360;
        public static int cable_replacement_uncomplete = 2131427361;
        public static int clear_nok = 2131427362;
        public static int clear_ok = 2131427363;
        public static int events_setup_page = 2131427380;
        public static int file_name = 2131427381;
        public static int info_send = 2131427384;
        public static int list_device = 2131427385;
        public static int load_sure = 2131427386;
        public static int lock_management_page = 2131427387;
        public static int login_page = 2131427388;
        public static int main_page = 2131427394;
        public static int motion_setup_page = 2131427409;
        public static int normal_lock_page = 2131427442;
        public static int profile_management_page = 2131427449;
        public static int sign_up = 2131427453;
        public static int standby_mode = 2131427454;
        public static int standby_mode_cable = 2131427455;
        public static int status_page = 2131427456;
        public static int supervisor_lock_page = 2131427457;
        public static int tap_page = 2131427459;
        public static int transfert_success = 2131427460;
        public static int transmission_setup_page = 2131427461;
        public static int warning_sure = 2131427462;
        public static int write_nok = 2131427463;
        public static int write_ok = 2131427464;

        private layout() {
        }
    }

    public static final class menu {
        public static int app_menu = 2131558400;
        public static int lock_menu = 2131558401;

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

    public static final class string {
        public static int app_name = 2131755036;
        public static int app_version = 2131755037;
        public static int app_version_code = 2131755038;
        public static int back = 2131755040;
        public static int bluetooth_cancelled = 2131755041;
        public static int bluetooth_disabled = 2131755042;
        public static int bluetooth_enabled = 2131755043;
        public static int cable_management = 2131755050;
        public static int cable_management_menu = 2131755051;
        public static int connect = 2131755083;
        public static int connection = 2131755084;
        public static int disconnection = 2131755087;
        public static int events_setup = 2131755091;
        public static int location_setup = 2131755100;
        public static int lock_management = 2131755101;
        public static int lock_management_menu = 2131755102;
        public static int login = 2131755103;
        public static int motion_setup = 2131755198;
        public static int need_bluetooth = 2131755262;
        public static int need_gps = 2131755263;
        public static int normal_lock = 2131755264;
        public static int not_supported = 2131755266;
        public static int ok = 2131755268;
        public static int plz_bluetooth = 2131755275;
        public static int plz_gps = 2131755276;
        public static int profile_management = 2131755277;
        public static int profile_management_menu = 2131755278;
        public static int refreshListsniffingStart = 2131755281;
        public static int refreshListsniffingStop = 2131755282;
        public static int return_toAction = 2131755283;
        public static int s_n = 2131755284;
        public static int sign_up = 2131755292;
        public static int snDevice = 2131755293;
        public static int status = 2131755294;
        public static int supervisor_lock = 2131755296;
        public static int tap_setup = 2131755299;
        public static int transmission_setup = 2131755303;
        public static int transmission_setup_menu = 2131755304;

        private string() {
        }
    }

    public static final class style {
        public static int CustomOverflowMenuStyle = 2131820834;
        public static int Theme_INS_Padlock = 2131821099;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {
        }
    }
}
