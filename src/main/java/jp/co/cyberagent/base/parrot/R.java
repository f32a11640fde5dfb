package jp.co.cyberagent.base.parrot;

public final class R {

    public static final class attr {
        public static final int circleCrop = 0x7f0100ce;
        public static final int imageAspectRatio = 0x7f0100cd;
        public static final int imageAspectRatioAdjust = 0x7f0100cc;

    }

    public static final class color {

    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020070;
    }

    public static final class id {
        public static final int adjust_height = 0x7f0a0027;
        public static final int adjust_width = 0x7f0a0028;
        public static final int none = 0x7f0a0013;

    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0b0004;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f05002a;
        public static final int common_google_play_services_enable_text = 0x7f05002b;
        public static final int common_google_play_services_enable_title = 0x7f05002c;
        public static final int common_google_play_services_install_button = 0x7f05002d;
        public static final int common_google_play_services_install_title = 0x7f05002f;
        public static final int common_google_play_services_notification_ticker = 0x7f050031;
        public static final int common_google_play_services_unknown_issue = 0x7f050032;
        public static final int common_google_play_services_unsupported_text = 0x7f050033;
        public static final int common_google_play_services_update_button = 0x7f050034;
        public static final int common_google_play_services_update_text = 0x7f050035;
        public static final int common_google_play_services_update_title = 0x7f050036;
        public static final int common_google_play_services_updating_text = 0x7f050037;
        public static final int common_open_on_phone = 0x7f050039;

    }

    public static final class style {

    }

    public static final class styleable {
        public static final int[] LoadingImageView = {
                0x7f0100cc, 0x7f0100cd, 0x7f0100ce
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }

}
