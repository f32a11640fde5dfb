package jp.co.cyberagent.base;

public final class R {
    public static final class attr {
        public static final int circleCrop=2130772174;
        public static final int imageAspectRatio=2130772173;
        public static final int imageAspectRatioAdjust=2130772172;
    }
    public static final class color {
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=2130837616;
    }
    public static final class id {
        public static final int adjust_height=2131361831;
        public static final int adjust_width=2131361832;
        public static final int none=2131361811;
    }
    public static final class integer {
        public static final int google_play_services_version=2131427332;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button=2131034154;
        public static final int common_google_play_services_enable_text=2131034155;
        public static final int common_google_play_services_enable_title=2131034156;
        public static final int common_google_play_services_install_button=2131034157;
        public static final int common_google_play_services_install_title=2131034159;
        public static final int common_google_play_services_notification_ticker=2131034161;
        public static final int common_google_play_services_unknown_issue=2131034162;
        public static final int common_google_play_services_unsupported_text=2131034163;
        public static final int common_google_play_services_update_button=2131034164;
        public static final int common_google_play_services_update_text=2131034165;
        public static final int common_google_play_services_update_title=2131034166;
        public static final int common_google_play_services_updating_text=2131034167;
        public static final int common_open_on_phone=2131034169;
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            2130772172, 2130772173, 2130772174
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    };
}
