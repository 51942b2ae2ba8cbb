package com.google.android.gms.appindexing;

public final class R {

    public static final class attr {
        public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int circleCrop = 2130772032;
        public static final int imageAspectRatio = 2130772031;
        public static final int imageAspectRatioAdjust = 2130772030;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131623961;
        public static final int common_signin_btn_dark_text_default = 2131623962;
        public static final int common_signin_btn_dark_text_disabled = 2131623963;
        public static final int common_signin_btn_dark_text_focused = 2131623964;
        public static final int common_signin_btn_dark_text_pressed = 2131623965;
        public static final int common_signin_btn_default_background = 2131623966;
        public static final int common_signin_btn_light_text_default = 2131623967;
        public static final int common_signin_btn_light_text_disabled = 2131623968;
        public static final int common_signin_btn_light_text_focused = 2131623969;
        public static final int common_signin_btn_light_text_pressed = 2131623970;
        public static final int common_signin_btn_text_dark = 2131624013;
        public static final int common_signin_btn_text_light = 2131624014;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837702;
        public static final int common_ic_googleplayservices = 2130837703;
        public static final int common_signin_btn_icon_dark = 2130837704;
        public static final int common_signin_btn_icon_disabled_dark = 2130837705;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837706;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837707;
        public static final int common_signin_btn_icon_disabled_light = 2130837708;
        public static final int common_signin_btn_icon_focus_dark = 2130837709;
        public static final int common_signin_btn_icon_focus_light = 2130837710;
        public static final int common_signin_btn_icon_light = 2130837711;
        public static final int common_signin_btn_icon_normal_dark = 2130837712;
        public static final int common_signin_btn_icon_normal_light = 2130837713;
        public static final int common_signin_btn_icon_pressed_dark = 2130837714;
        public static final int common_signin_btn_icon_pressed_light = 2130837715;
        public static final int common_signin_btn_text_dark = 2130837716;
        public static final int common_signin_btn_text_disabled_dark = 2130837717;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837718;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837719;
        public static final int common_signin_btn_text_disabled_light = 2130837720;
        public static final int common_signin_btn_text_focus_dark = 2130837721;
        public static final int common_signin_btn_text_focus_light = 2130837722;
        public static final int common_signin_btn_text_light = 2130837723;
        public static final int common_signin_btn_text_normal_dark = 2130837724;
        public static final int common_signin_btn_text_normal_light = 2130837725;
        public static final int common_signin_btn_text_pressed_dark = 2130837726;
        public static final int common_signin_btn_text_pressed_light = 2130837727;
    }

    public static final class id {
        public static final int adjust_height = 2131689494;
        public static final int adjust_width = 2131689495;
        public static final int none = 2131689486;
        public static final int normal = 2131689482;
        public static final int wrap_content = 2131689503;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492867;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165184;
    }

    public static final class string {
        public static final int accept = 2131230931;
        public static final int auth_google_play_services_client_facebook_display_name = 2131230935;
        public static final int auth_google_play_services_client_google_display_name = 2131230936;
        public static final int common_android_wear_notification_needs_update_text = 2131230733;
        public static final int common_android_wear_update_text = 2131230734;
        public static final int common_android_wear_update_title = 2131230735;
        public static final int common_google_play_services_api_unavailable_text = 2131230736;
        public static final int common_google_play_services_enable_button = 2131230737;
        public static final int common_google_play_services_enable_text = 2131230738;
        public static final int common_google_play_services_enable_title = 2131230739;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230740;
        public static final int common_google_play_services_install_button = 2131230741;
        public static final int common_google_play_services_install_text_phone = 2131230742;
        public static final int common_google_play_services_install_text_tablet = 2131230743;
        public static final int common_google_play_services_install_title = 2131230744;
        public static final int common_google_play_services_invalid_account_text = 2131230745;
        public static final int common_google_play_services_invalid_account_title = 2131230746;
        public static final int common_google_play_services_needs_enabling_title = 2131230747;
        public static final int common_google_play_services_network_error_text = 2131230748;
        public static final int common_google_play_services_network_error_title = 2131230749;
        public static final int common_google_play_services_notification_needs_update_title = 2131230750;
        public static final int common_google_play_services_notification_ticker = 2131230751;
        public static final int common_google_play_services_sign_in_failed_text = 2131230752;
        public static final int common_google_play_services_sign_in_failed_title = 2131230753;
        public static final int common_google_play_services_unknown_issue = 2131230754;
        public static final int common_google_play_services_unsupported_text = 2131230755;
        public static final int common_google_play_services_unsupported_title = 2131230756;
        public static final int common_google_play_services_update_button = 2131230757;
        public static final int common_google_play_services_update_text = 2131230758;
        public static final int common_google_play_services_update_title = 2131230759;
        public static final int common_google_play_services_updating_text = 2131230760;
        public static final int common_google_play_services_updating_title = 2131230761;
        public static final int common_open_on_phone = 2131230762;
        public static final int common_signin_button_text = 2131230937;
        public static final int common_signin_button_text_long = 2131230938;
        public static final int create_calendar_message = 2131230939;
        public static final int create_calendar_title = 2131230940;
        public static final int decline = 2131230941;
        public static final int store_picture_message = 2131230947;
        public static final int store_picture_title = 2131230948;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362030;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130771999, 2130772000, 2130772001};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {2130772030, 2130772031, 2130772032};
    }
}
