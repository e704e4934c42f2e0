package com.bridalio.vpn;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361811;

        // Product and account flow
        public static int copied = 2131361835;
        public static int payment_title = 2131361975;
        public static int account_title = 2131361799;
        public static int account_email = 2131361792;
        public static int account_id = 2131361793;
        public static int account_logout = 2131361794;

        // Shared actions and fields
        public static int action_register = 2131361806;
        public static int action_login = 2131361805;
        public static int action_retry = 2131361807;
        public static int action_back = 2131361801;
        public static int action_cancel = 2131361802;
        public static int action_close = 2131361803;
        public static int action_copy = 2131361804;
        public static int field_server = 2131361865;
        public static int account_version = 2131361800;
        public static int field_email = 2131361862;
        public static int field_password = 2131361863;
        public static int field_password_hint = 2131361864;
        public static int vpn_state_connected = 2131362021;
        public static int request_id = 2131361996;

        // Login, registration and protected access
        public static int vpn_state_disconnected = 2131362023;
        public static int login_title = 2131361898;
        public static int login_subtitle = 2131361897;
        public static int register_title = 2131361995;
        public static int switch_to_register = 2131362005;
        public static int switch_to_login = 2131362004;
        public static int error_invalid_credentials = 2131361846;
        public static int error_session_expired = 2131361856;
        public static int error_product_unavailable = 2131361852;
        public static int error_payment_provider = 2131361851;
        public static int error_payment_method = 2131361850;
        public static int error_order_not_payable = 2131361848;

        // Password visibility toggle
        public static int password_show = 2131361968;
        public static int password_hide = 2131361967;
        public static int error_user_blocked = 2131361857;
        public static int error_device_required = 2131361841;
        public static int error_device_revoked = 2131361842;
        public static int error_email_invalid = 2131361843;
        public static int error_password_short = 2131361849;
        public static int error_identity_exists = 2131361845;
        public static int error_rate_limited = 2131361853;
        public static int error_rate_limited_short = 2131361854;
        public static int error_validation = 2131361858;
        public static int error_device_limit = 2131361840;
        public static int error_generic = 2131361844;
        public static int error_server = 2131361855;
        public static int error_network = 2131361847;
        public static int account_rotate_key = 2131361797;
        public static int account_rotate_confirm = 2131361795;
        public static int account_rotate_done = 2131361796;
        public static int account_rotate_text = 2131361798;

        // Plan selection, payment and post-payment status
        public static int plans_title = 2131361992;
        public static int plans_method = 2131361985;
        public static int plans_pay = 2131361987;
        public static int plans_empty = 2131361984;
        public static int plans_no_methods = 2131361986;
        public static int plan_days = 2131361981;
        public static int plan_devices = 2131361982;
        public static int plan_unlimited = 2131361983;
        public static int payment_order = 2131361972;
        public static int payment_waiting_title = 2131361980;
        public static int payment_waiting_text = 2131361979;
        public static int payment_paid_title = 2131361974;
        public static int payment_paid_text = 2131361973;
        public static int payment_failed_title = 2131361970;
        public static int payment_failed_text = 2131361969;
        public static int payment_open_again = 2131361971;
        public static int payment_try_again = 2131361977;
        public static int payment_to_home = 2131361976;
        public static int payment_waiting_manual = 2131361978;

        // Home screen subscription states
        public static int home_active_title = 2131361867;
        public static int home_server = 2131361884;
        public static int home_expires = 2131361871;
        public static int home_no_sub_title = 2131361874;
        public static int home_no_sub_text = 2131361873;
        public static int home_choose_plan = 2131361868;
        public static int home_refresh_access = 2131361882;
        public static int home_pending_payment = 2131361876;
        public static int home_expired_title = 2131361870;
        public static int home_expired_text = 2131361869;
        public static int home_extend = 2131361872;
        public static int home_renew = 2131361883;
        public static int home_account = 2131361866;
        public static int home_pending_continue = 2131361875;

        // Startup and degraded entitlement recovery
        public static int home_preparing_title = 2131361879;
        public static int home_preparing_text = 2131361878;
        public static int home_preparing_slow = 2131361877;

        public static int home_problem_title = 2131361881;
        public static int home_problem_text = 2131361880;
        public static int plans_pending_title = 2131361991;
        public static int plans_pending_text = 2131361990;
        public static int plans_pending_continue = 2131361988;
        public static int plans_pending_new = 2131361989;
        public static int hours_left = 2131361885;
        public static int vpn_channel = 2131362012;
        public static int vpn_notification_connecting = 2131362018;
        public static int vpn_notification_connected = 2131362017;
        public static int vpn_disconnect = 2131362016;
        public static int vpn_connect = 2131362014;
        public static int vpn_other_ways = 2131362019;
        public static int vpn_connected_since = 2131362015;
        public static int vpn_check_ip = 2131362013;
        public static int vpn_permission_denied = 2131362020;
        public static int theme_light = 2131362009;
        public static int theme_dark = 2131362008;
        public static int vpn_state_connecting = 2131362022;
        public static int vpn_state_failed = 2131362024;
        public static int connect_title = 2131361834;
        public static int connect_button = 2131361825;
        public static int connect_hint = 2131361829;
        public static int connect_no_clients = 2131361831;
        public static int connect_no_app = 2131361830;
        public static int connect_chooser = 2131361826;
        public static int client_happ = 2131361819;
        public static int client_v2rayng = 2131361821;
        public static int client_hiddify = 2131361820;
        public static int connect_add_to = 2131361824;
        public static int connect_qr = 2131361832;
        public static int connect_qr_hint = 2131361833;
        public static int connect_copy_sub = 2131361828;
        public static int connect_copy_config = 2131361827;

        public static int link_test_entry = 2131361888;
        public static int link_test_title = 2131361896;
        public static int link_test_hint = 2131361890;
        public static int link_test_paste = 2131361892;
        public static int link_test_invalid = 2131361891;
        public static int link_test_server = 2131361895;
        public static int link_test_profile = 2131361893;
        public static int link_test_security = 2131361894;
        public static int link_test_field = 2131361889;

        private string() {}
    }

    public static final class plurals {
        public static int days_left = 2131296256;

        private plurals() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837512;
        public static int window_background = 2130837517;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968583;
        public static int spartan_hero = 2130968598;
        public static int ic_brand = 2130968576;
        public static int ic_vpn_key = 2130968584;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Vpn = 2131427337;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int network_security_config = 2131558402;
        public static int update_paths = 2131558403;

        private xml() {}
    }
}
