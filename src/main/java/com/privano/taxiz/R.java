package com.privano.taxiz;

/**
 * Application resource constants.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int title_activity_main = 0x7f1000c5;
        public static int package_name = 0x7f1000b7;
        public static int custom_url_scheme = 0x7f100043;
        public static int capacitor_background_geolocation_notification_channel_name = 0x7f10002b;
        public static int capacitor_background_geolocation_notification_icon = 0x7f10002c;
        public static int google_api_key = 0x7f10004b;
        public static int google_app_id = 0x7f10004c;
        public static int google_crash_reporting_api_key = 0x7f10004d;
        public static int google_storage_bucket = 0x7f10004e;
        public static int project_id = 0x7f1000bd;
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f10004a;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_notification_round = 0x7f07007a;
        public static int free_service_card_bg = 0x7f07009d;
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_notification = 0x7f0700b2;
        public static int notif_accept_bg = 0x7f0700f1;
        public static int notif_card_bg = 0x7f0700f2;
        public static int notif_reject_bg = 0x7f0700f3;
        public static int notif_sheet_bg = 0x7f0700f4;
        public static int splash = 0x7f070101;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05006d;
    }

    public static final class style {
        private style() {}

        public static int FreeServiceAlertTheme = 0x7f11012b;
        public static int AppTheme_NoActionBar = 0x7f11000b;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_free_service_alert = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_free_service_alert = 0x7f0b0032;
        public static int notification_free_service = 0x7f0b0069;
        public static int notification_free_service_heads = 0x7f0b006a;
        public static int notification_ride = 0x7f0b006d;
    }

    public static final class id {
        private id() {}

        public static int alert_accept = 0x7f080048;
        public static int alert_body = 0x7f080049;
        public static int alert_list = 0x7f08004a;
        public static int alert_reject = 0x7f08004b;
        public static int alert_scroll = 0x7f08004c;
        public static int alert_title = 0x7f08004d;
        public static int notif_accept = 0x7f080129;
        public static int notif_accept_label = 0x7f08012a;
        public static int notif_body = 0x7f08012b;
        public static int notif_reject = 0x7f08012c;
        public static int notif_reject_label = 0x7f08012d;
        public static int notif_root = 0x7f08012e;
        public static int notif_title = 0x7f08012f;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
    }

    public static final class raw {
        private raw() {}

        public static int cancel = 0x7f0f0000;
        public static int free = 0x7f0f0002;
        public static int message = 0x7f0f0003;
        public static int notif = 0x7f0f0004;
        public static int pay = 0x7f0f0005;
        public static int service = 0x7f0f0006;
        public static int success = 0x7f0f0007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }
}
