package com.quadefen.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_green = 0x7f040020;
        public static int brand_pink = 0x7f040021;
        public static int ic_launcher_background = 0x7f040036;
        public static int launcher_icon_background = 0x7f040037;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f060064;
        public static int widget_background = 0x7f060074;
    }

    public static final class font {
        private font() {}

        public static int inter = 0x7f070000;
        public static int inter_medium = 0x7f070001;
        public static int inter_regular = 0x7f070002;
        public static int inter_semibold = 0x7f070003;
    }

    public static final class id {
        private id() {}

        public static int widget_power_icon = 0x7f0800c0;
        public static int widget_status = 0x7f0800c1;
        public static int widget_title = 0x7f0800c2;
    }

    public static final class layout {
        private layout() {}

        public static int widget_vpn = 0x7f0b0029;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int account_add_key_action = 0x7f0d001b;
        public static int account_ads_required = 0x7f0d001c;
        public static int account_applinks_not_verified_desc = 0x7f0d001d;
        public static int account_applinks_open_settings_action = 0x7f0d001e;
        public static int account_change_key = 0x7f0d001f;
        public static int account_checking = 0x7f0d0020;
        public static int account_copy_key_action = 0x7f0d0021;
        public static int account_debug_preview_header = 0x7f0d0022;
        public static int account_devices = 0x7f0d0023;
        public static int account_enter_key_hint = 0x7f0d0024;
        public static int account_error_network = 0x7f0d0025;
        public static int account_error_not_found = 0x7f0d0026;
        public static int account_grace_until = 0x7f0d0027;
        public static int account_key_label = 0x7f0d0028;
        public static int account_key_placeholder = 0x7f0d0029;
        public static int account_period_ends = 0x7f0d002a;
        public static int account_refresh = 0x7f0d002b;
        public static int account_refresh_failed_stale = 0x7f0d002c;
        public static int account_state_active = 0x7f0d002d;
        public static int account_state_grace = 0x7f0d002e;
        public static int account_state_lapsed = 0x7f0d002f;
        public static int account_state_telegram_required = 0x7f0d0030;
        public static int account_state_trial = 0x7f0d0031;
        public static int account_telegram_days_left = 0x7f0d0032;
        public static int account_telegram_link_action = 0x7f0d0033;
        public static int account_telegram_required_desc = 0x7f0d0034;
        public static int account_telegram_required_fallback = 0x7f0d0035;
        public static int account_title = 0x7f0d0036;
        public static int action_add = 0x7f0d0037;
        public static int action_cancel = 0x7f0d0038;
        public static int action_confirm = 0x7f0d0039;
        public static int action_delete = 0x7f0d003a;
        public static int action_edit = 0x7f0d003b;
        public static int action_remove = 0x7f0d003c;
        public static int action_retry = 0x7f0d003d;
        public static int action_save = 0x7f0d003e;
        public static int ad_gate_notification_channel_name = 0x7f0d003f;
        public static int ad_gate_notification_text = 0x7f0d0040;
        public static int ad_gate_placeholder_subtitle = 0x7f0d0041;
        public static int ad_gate_placeholder_title = 0x7f0d0042;
        public static int app_name = 0x7f0d0044;
        public static int connection_ads_expired_hint = 0x7f0d004e;
        public static int connection_ads_time_format = 0x7f0d004f;
        public static int connection_blocked_subtitle = 0x7f0d0050;
        public static int connection_connected = 0x7f0d0051;
        public static int connection_disconnected = 0x7f0d0052;
        public static int connection_optimal_server = 0x7f0d0053;
        public static int connection_passthrough_subtitle = 0x7f0d0054;
        public static int connection_premium = 0x7f0d0055;
        public static int connection_protected = 0x7f0d0056;
        public static int connection_server_unreachable = 0x7f0d0057;
        public static int connection_server_unreachable_subtitle = 0x7f0d0058;
        public static int connection_switch_to_server = 0x7f0d0059;
        public static int connection_telegram_required_action = 0x7f0d005a;
        public static int connection_telegram_required_desc = 0x7f0d005b;
        public static int connection_telegram_required_title = 0x7f0d005c;
        public static int connection_time_remaining = 0x7f0d005d;
        public static int connection_unlimited = 0x7f0d005e;
        public static int connection_unprotected = 0x7f0d005f;
        public static int direct_bypass_custom_field = 0x7f0d0062;
        public static int direct_bypass_custom_header = 0x7f0d0063;
        public static int direct_bypass_selected_count = 0x7f0d0064;
        public static int dropdown_auto = 0x7f0d0065;
        public static int dropdown_dark = 0x7f0d0066;
        public static int dropdown_large = 0x7f0d0067;
        public static int dropdown_light = 0x7f0d0068;
        public static int dropdown_normal = 0x7f0d006a;
        public static int dropdown_small = 0x7f0d006b;
        public static int dropdown_system = 0x7f0d006c;
        public static int main_add_server = 0x7f0d00a8;
        public static int main_add_subscription = 0x7f0d00a9;
        public static int main_auto_fastest = 0x7f0d00aa;
        public static int main_bootstrap_failed = 0x7f0d00ab;
        public static int main_check_ping = 0x7f0d00ac;
        public static int main_connect = 0x7f0d00ad;
        public static int main_connecting = 0x7f0d00ae;
        public static int main_copy_json = 0x7f0d00af;
        public static int main_disconnect = 0x7f0d00b0;
        public static int main_disconnecting = 0x7f0d00b1;
        public static int main_manual_input = 0x7f0d00b2;
        public static int main_no_servers = 0x7f0d00b3;
        public static int main_paste_from_clipboard = 0x7f0d00b4;
        public static int main_paste_json = 0x7f0d00b5;
        public static int main_ping_testing = 0x7f0d00b6;
        public static int main_reconnecting = 0x7f0d00b7;
        public static int main_reconnecting_passthrough = 0x7f0d00b8;
        public static int main_scan_qr = 0x7f0d00b9;
        public static int main_subscription_load_failed = 0x7f0d00ba;
        public static int main_subscription_loading = 0x7f0d00bb;
        public static int main_subscription_url_placeholder = 0x7f0d00bc;
        public static int nav_connection = 0x7f0d00bd;
        public static int nav_protection = 0x7f0d00be;
        public static int nav_servers = 0x7f0d00bf;
        public static int nav_settings = 0x7f0d00c0;
        public static int notification_subscription_updated = 0x7f0d00c3;
        public static int onboarding_desc_1 = 0x7f0d00c4;
        public static int onboarding_desc_2 = 0x7f0d00c5;
        public static int onboarding_desc_3 = 0x7f0d00c6;
        public static int onboarding_desc_4 = 0x7f0d00c7;
        public static int onboarding_get_started = 0x7f0d00c8;
        public static int onboarding_next = 0x7f0d00c9;
        public static int onboarding_skip = 0x7f0d00ca;
        public static int onboarding_title_1 = 0x7f0d00cb;
        public static int onboarding_title_2 = 0x7f0d00cc;
        public static int onboarding_title_3 = 0x7f0d00cd;
        public static int onboarding_title_4 = 0x7f0d00ce;
        public static int protection_ad_blocking = 0x7f0d00cf;
        public static int protection_ad_blocking_desc = 0x7f0d00d0;
        public static int protection_direct_bypass_banks = 0x7f0d00d1;
        public static int protection_direct_bypass_banks_desc = 0x7f0d00d2;
        public static int protection_direct_bypass_gosuslugi = 0x7f0d00d3;
        public static int protection_direct_bypass_gosuslugi_desc = 0x7f0d00d4;
        public static int protection_direct_bypass_header = 0x7f0d00d5;
        public static int protection_direct_bypass_link_desc = 0x7f0d00d6;
        public static int protection_direct_bypass_yandex = 0x7f0d00d7;
        public static int protection_direct_bypass_yandex_desc = 0x7f0d00d8;
        public static int protection_kill_switch = 0x7f0d00d9;
        public static int protection_kill_switch_desc = 0x7f0d00da;
        public static int protection_routing = 0x7f0d00db;
        public static int protection_routing_desc = 0x7f0d00dc;
        public static int protection_split_tunneling = 0x7f0d00dd;
        public static int protection_split_tunneling_desc = 0x7f0d00de;
        public static int protection_title = 0x7f0d00df;
        public static int settings_about = 0x7f0d00e4;
        public static int settings_app_version = 0x7f0d00e5;
        public static int settings_auto_update_interval = 0x7f0d00e6;
        public static int settings_auto_update_subs = 0x7f0d00e7;
        public static int settings_autostart = 0x7f0d00e8;
        public static int settings_background_activity = 0x7f0d00e9;
        public static int settings_background_activity_desc = 0x7f0d00ea;
        public static int settings_collapse_subscriptions = 0x7f0d00eb;
        public static int settings_connect_on_open = 0x7f0d00ec;
        public static int settings_connect_to = 0x7f0d00ed;
        public static int settings_device_android_version = 0x7f0d00ee;
        public static int settings_device_hwid = 0x7f0d00ef;
        public static int settings_device_model = 0x7f0d00f0;
        public static int settings_dns_from_json = 0x7f0d00f1;
        public static int settings_engine_version = 0x7f0d00f2;
        public static int settings_excluded_routes = 0x7f0d00f3;
        public static int settings_faq = 0x7f0d00f4;
        public static int settings_font_size = 0x7f0d00f5;
        public static int settings_forbid_duplicates = 0x7f0d00f6;
        public static int settings_fragmentation = 0x7f0d00f7;
        public static int settings_fragmentation_desc = 0x7f0d00f8;
        public static int settings_fragmentation_interval = 0x7f0d00f9;
        public static int settings_fragmentation_length = 0x7f0d00fa;
        public static int settings_fragmentation_max_split = 0x7f0d00fb;
        public static int settings_fragmentation_packets = 0x7f0d00fc;
        public static int settings_fragmentation_type = 0x7f0d00fd;
        public static int settings_ignore_filter = 0x7f0d00fe;
        public static int settings_inbounds = 0x7f0d00ff;
        public static int settings_lan_connections = 0x7f0d0100;
        public static int settings_language = 0x7f0d0101;
        public static int settings_local_dns = 0x7f0d0102;
        public static int settings_local_dns_port = 0x7f0d0103;
        public static int settings_logs = 0x7f0d0104;
        public static int settings_mux = 0x7f0d0105;
        public static int settings_noises = 0x7f0d0106;
        public static int settings_per_app_proxy = 0x7f0d0107;
        public static int settings_ping = 0x7f0d0108;
        public static int settings_ping_on_open = 0x7f0d0109;
        public static int settings_ping_proxy_mode = 0x7f0d010a;
        public static int settings_ping_result_display = 0x7f0d010b;
        public static int settings_ping_type = 0x7f0d010c;
        public static int settings_ping_url = 0x7f0d010d;
        public static int settings_preferred_ip = 0x7f0d010e;
        public static int settings_privacy = 0x7f0d010f;
        public static int settings_reset = 0x7f0d0110;
        public static int settings_reset_full = 0x7f0d0111;
        public static int settings_reset_full_confirm = 0x7f0d014e;
        public static int settings_reset_full_desc = 0x7f0d0112;
        public static int settings_reset_settings = 0x7f0d0113;
        public static int settings_reset_settings_desc = 0x7f0d0114;
        public static int settings_resolve_server = 0x7f0d0115;
        public static int settings_routing = 0x7f0d0116;
        public static int settings_routing_desc = 0x7f0d0117;
        public static int settings_routing_geo_unsupported = 0x7f0d0118;
        public static int settings_section_advanced = 0x7f0d0119;
        public static int settings_section_info = 0x7f0d011a;
        public static int settings_section_interface = 0x7f0d011b;
        public static int settings_section_other = 0x7f0d011c;
        public static int settings_section_tunnel = 0x7f0d011d;
        public static int settings_send_hwid = 0x7f0d011e;
        public static int settings_send_hwid_desc = 0x7f0d011f;
        public static int settings_service_mode = 0x7f0d0120;
        public static int settings_show_speed = 0x7f0d0121;
        public static int settings_show_speed_desc = 0x7f0d0122;
        public static int settings_sniffing = 0x7f0d0123;
        public static int settings_sort_servers = 0x7f0d0124;
        public static int settings_statistics = 0x7f0d0125;
        public static int settings_subscription_refresh = 0x7f0d014f;
        public static int settings_subscription_source_count = 0x7f0d0126;
        public static int settings_subscription_source_delete_desc = 0x7f0d0127;
        public static int settings_subscription_source_delete_title = 0x7f0d0128;
        public static int settings_subscription_sources = 0x7f0d0129;
        public static int settings_subscription_timeout = 0x7f0d012a;
        public static int settings_subscriptions = 0x7f0d012b;
        public static int settings_support_community = 0x7f0d012c;
        public static int settings_support_email = 0x7f0d012d;
        public static int settings_support_telegram = 0x7f0d012e;
        public static int settings_terms = 0x7f0d012f;
        public static int settings_theme = 0x7f0d0130;
        public static int settings_third_party = 0x7f0d0131;
        public static int settings_title = 0x7f0d0132;
        public static int settings_tunnel_bind_block = 0x7f0d0133;
        public static int settings_ui_display = 0x7f0d0134;
        public static int settings_update_notifications = 0x7f0d0135;
        public static int settings_update_on_open = 0x7f0d0136;
        public static int settings_url_schemes = 0x7f0d0137;
        public static int settings_use_routing = 0x7f0d0138;
        public static int settings_user_agent = 0x7f0d0139;
        public static int settings_vpn = 0x7f0d013a;
        public static int settings_xray_tun = 0x7f0d013b;
        public static int update_available = 0x7f0d0145;
        public static int update_available_action = 0x7f0d0146;
        public static int update_dismiss = 0x7f0d0147;
        public static int update_download_failed = 0x7f0d0148;
        public static int update_download_stalled = 0x7f0d0149;
        public static int update_downloading = 0x7f0d014a;
        public static int update_downloading_progress = 0x7f0d014b;
        public static int update_install = 0x7f0d014c;
        public static int update_retry = 0x7f0d014d;
    }

    public static final class style {
        private style() {}

        public static int Theme_Vaylori = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
        public static int widget_vpn_info = 0x7f100001;
    }
}
