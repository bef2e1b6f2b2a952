package com.dallatec.agent;

public final class R {
    private R() {
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0c001b;
        public static int accessibility_title = 0x7f0c001c;
        public static int action_back = 0x7f0c001d;
        public static int action_logs = 0x7f0c001e;
        public static int action_ok = 0x7f0c001f;
        public static int action_open = 0x7f0c0020;
        public static int action_open_accessibility_settings = 0x7f0c0021;
        public static int action_run = 0x7f0c0022;
        public static int action_start_screen_capture = 0x7f0c0023;
        public static int action_stop = 0x7f0c0024;
        public static int action_stop_screen_capture = 0x7f0c0025;
        public static int active_run_dialog_message = 0x7f0c0026;
        public static int active_run_dialog_title = 0x7f0c0027;
        public static int app_name = 0x7f0c0029;
        public static int bundle_format = 0x7f0c002a;
        public static int card_permissions_title = 0x7f0c002b;
        public static int empty_waiting_flow_bundle = 0x7f0c003e;
        public static int events_title = 0x7f0c003f;
        public static int latest_run_format = 0x7f0c0040;
        public static int latest_run_not_run_yet = 0x7f0c0041;
        public static int notification_flow_running = 0x7f0c0042;
        public static int notification_screen_capture_active = 0x7f0c0043;
        public static int notification_screen_capture_channel = 0x7f0c0044;
        public static int page_flows = 0x7f0c0045;
        public static int page_permissions = 0x7f0c0046;
        public static int page_run_log = 0x7f0c0047;
        public static int page_settings = 0x7f0c0048;
        public static int permission_accessibility_desc = 0x7f0c0049;
        public static int permission_screen_capture_desc = 0x7f0c004a;
        public static int permissions_entry_desc = 0x7f0c004b;
        public static int run_id_format = 0x7f0c004c;
        public static int run_log_empty = 0x7f0c004d;
        public static int screen_capture_title = 0x7f0c004e;
        public static int status_active = 0x7f0c0050;
        public static int status_enabled = 0x7f0c0052;
        public static int status_format = 0x7f0c0053;
        public static int status_not_active = 0x7f0c0054;
        public static int status_not_enabled = 0x7f0c0055;
        public static int status_ready = 0x7f0c0056;
        public static int tab_flows = 0x7f0c0057;
        public static int tab_settings = 0x7f0c0058;

        private string() {
        }
    }

    public static final class xml {
        public static int dallatec_accessibility_service = 0x7f0f0000;

        private xml() {
        }
    }
}
