package com.ralvavan.facebookanalyticslibrary;

public final class R {
    public static final class array {
        public static final int analytics_dispatcher_classes = 2131492871;
    }
    public static final class attr {
        public static final int com_facebook_auxiliary_view_position = 2130772481;
        public static final int com_facebook_confirm_logout = 2130772483;
        public static final int com_facebook_foreground_color = 2130772477;
        public static final int com_facebook_horizontal_alignment = 2130772482;
        public static final int com_facebook_is_cropped = 2130772488;
        public static final int com_facebook_login_text = 2130772484;
        public static final int com_facebook_logout_text = 2130772485;
        public static final int com_facebook_object_id = 2130772478;
        public static final int com_facebook_object_type = 2130772479;
        public static final int com_facebook_preset_size = 2130772487;
        public static final int com_facebook_style = 2130772480;
        public static final int com_facebook_tooltip_mode = 2130772486;
    }
    public static final class color {
        public static final int com_facebook_blue = 2131886169;
        public static final int com_facebook_button_background_color = 2131886170;
        public static final int com_facebook_button_background_color_disabled = 2131886171;
        public static final int com_facebook_button_background_color_pressed = 2131886172;
        public static final int com_facebook_button_like_background_color_selected = 2131886173;
        public static final int com_facebook_button_login_silver_background_color = 2131886174;
        public static final int com_facebook_button_login_silver_background_color_pressed = 2131886175;
        public static final int com_facebook_button_send_background_color = 2131886176;
        public static final int com_facebook_button_send_background_color_pressed = 2131886177;
        public static final int com_facebook_likeboxcountview_border_color = 2131886178;
        public static final int com_facebook_likeboxcountview_text_color = 2131886179;
        public static final int com_facebook_likeview_text_color = 2131886180;
        public static final int com_facebook_share_button_text_color = 2131886181;
    }
    public static final class dimen {
        public static final int com_facebook_likeboxcountview_border_radius = 2131558578;
        public static final int com_facebook_likeboxcountview_border_width = 2131558579;
        public static final int com_facebook_likeboxcountview_caret_height = 2131558580;
        public static final int com_facebook_likeboxcountview_caret_width = 2131558581;
        public static final int com_facebook_likeboxcountview_text_padding = 2131558582;
        public static final int com_facebook_likeboxcountview_text_size = 2131558583;
        public static final int com_facebook_likeview_edge_padding = 2131558584;
        public static final int com_facebook_likeview_internal_padding = 2131558585;
        public static final int com_facebook_likeview_text_size = 2131558586;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131558587;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131558588;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131558589;
        public static final int com_facebook_share_button_compound_drawable_padding = 2131558590;
        public static final int com_facebook_share_button_padding_bottom = 2131558591;
        public static final int com_facebook_share_button_padding_left = 2131558592;
        public static final int com_facebook_share_button_padding_right = 2131558593;
        public static final int com_facebook_share_button_padding_top = 2131558594;
        public static final int com_facebook_share_button_text_size = 2131558595;
        public static final int com_facebook_tooltip_horizontal_padding = 2131558596;
    }
    public static final class drawable {
        public static final int com_facebook_button_background = 2130837946;
        public static final int com_facebook_button_icon = 2130837947;
        public static final int com_facebook_button_like_background = 2130837948;
        public static final int com_facebook_button_like_icon_selected = 2130837949;
        public static final int com_facebook_button_login_silver_background = 2130837950;
        public static final int com_facebook_button_send_background = 2130837951;
        public static final int com_facebook_button_send_icon = 2130837952;
        public static final int com_facebook_close = 2130837953;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837954;
        public static final int com_facebook_profile_picture_blank_square = 2130837955;
        public static final int com_facebook_tooltip_black_background = 2130837956;
        public static final int com_facebook_tooltip_black_bottomnub = 2130837957;
        public static final int com_facebook_tooltip_black_topnub = 2130837958;
        public static final int com_facebook_tooltip_black_xout = 2130837959;
        public static final int com_facebook_tooltip_blue_background = 2130837960;
        public static final int com_facebook_tooltip_blue_bottomnub = 2130837961;
        public static final int com_facebook_tooltip_blue_topnub = 2130837962;
        public static final int com_facebook_tooltip_blue_xout = 2130837963;
        public static final int messenger_bubble_large_blue = 2130838235;
        public static final int messenger_bubble_large_white = 2130838236;
        public static final int messenger_bubble_small_blue = 2130838237;
        public static final int messenger_bubble_small_white = 2130838238;
        public static final int messenger_button_blue_bg_round = 2130838239;
        public static final int messenger_button_blue_bg_selector = 2130838240;
        public static final int messenger_button_send_round_shadow = 2130838241;
        public static final int messenger_button_white_bg_round = 2130838242;
        public static final int messenger_button_white_bg_selector = 2130838243;
    }
    public static final class id {
        public static final int automatic = 2131951798;
        public static final int bottom = 2131951693;
        public static final int box_count = 2131951795;
        public static final int button = 2131951796;
        public static final int center = 2131951694;
        public static final int com_facebook_body_frame = 2131952075;
        public static final int com_facebook_button_xout = 2131952077;
        public static final int com_facebook_fragment_container = 2131952073;
        public static final int com_facebook_login_activity_progress_bar = 2131952074;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131952079;
        public static final int com_facebook_tooltip_bubble_view_text_body = 2131952078;
        public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131952076;
        public static final int display_always = 2131951799;
        public static final int inline = 2131951797;
        public static final int large = 2131951801;
        public static final int left = 2131951699;
        public static final int messenger_send_button = 2131952158;
        public static final int never_display = 2131951800;
        public static final int normal = 2131951667;
        public static final int open_graph = 2131951792;
        public static final int page = 2131951793;
        public static final int right = 2131951700;
        public static final int small = 2131951802;
        public static final int standard = 2131951762;
        public static final int top = 2131951702;
        public static final int unknown = 2131951794;
    }
    public static final class layout {
        public static final int com_facebook_activity_layout = 2130903132;
        public static final int com_facebook_login_fragment = 2130903133;
        public static final int com_facebook_tooltip_bubble = 2130903134;
        public static final int messenger_button_send_blue_large = 2130903187;
        public static final int messenger_button_send_blue_round = 2130903188;
        public static final int messenger_button_send_blue_small = 2130903189;
        public static final int messenger_button_send_white_large = 2130903190;
        public static final int messenger_button_send_white_round = 2130903191;
        public static final int messenger_button_send_white_small = 2130903192;
    }
    public static final class string {
        public static final int app_name = 2131362260;
        public static final int com_facebook_image_download_unknown_error = 2131361851;
        public static final int com_facebook_internet_permission_error_message = 2131361852;
        public static final int com_facebook_internet_permission_error_title = 2131361853;
        public static final int com_facebook_like_button_liked = 2131361854;
        public static final int com_facebook_like_button_not_liked = 2131361855;
        public static final int com_facebook_loading = 2131361856;
        public static final int com_facebook_loginview_cancel_action = 2131361857;
        public static final int com_facebook_loginview_log_in_button = 2131361858;
        public static final int com_facebook_loginview_log_in_button_long = 2131361859;
        public static final int com_facebook_loginview_log_out_action = 2131361860;
        public static final int com_facebook_loginview_log_out_button = 2131361861;
        public static final int com_facebook_loginview_logged_in_as = 2131361862;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131361863;
        public static final int com_facebook_send_button_text = 2131361864;
        public static final int com_facebook_share_button_text = 2131361865;
        public static final int com_facebook_tooltip_default = 2131361866;
        public static final int facebook_analytics_activity_to_track;
        public static final int facebook_analytics_default_app_id;
        public static final int messenger_send_button_text = 2131361891;

        static {
            facebook_analytics_activity_to_track = 2131362705;
            facebook_analytics_default_app_id = 2131362706;
        }
    }
    public static final class style {
        public static final int MessengerButton = 2131624176;
        public static final int MessengerButtonText = 2131624183;
        public static final int MessengerButtonText_Blue = 2131624184;
        public static final int MessengerButtonText_Blue_Large = 2131624185;
        public static final int MessengerButtonText_Blue_Small = 2131624186;
        public static final int MessengerButtonText_White = 2131624187;
        public static final int MessengerButtonText_White_Large = 2131624188;
        public static final int MessengerButtonText_White_Small = 2131624189;
        public static final int MessengerButton_Blue = 2131624177;
        public static final int MessengerButton_Blue_Large = 2131624178;
        public static final int MessengerButton_Blue_Small = 2131624179;
        public static final int MessengerButton_White = 2131624180;
        public static final int MessengerButton_White_Large = 2131624181;
        public static final int MessengerButton_White_Small = 2131624182;
        public static final int com_facebook_button = 2131624425;
        public static final int com_facebook_button_like = 2131624426;
        public static final int com_facebook_button_send = 2131624427;
        public static final int com_facebook_button_share = 2131624428;
        public static final int com_facebook_loginview_default_style = 2131624429;
        public static final int com_facebook_loginview_silver_style = 2131624430;
        public static final int tooltip_bubble_text = 2131624432;
    }
    public static final class styleable {
        public static final int[] com_facebook_like_view = {2130772477, 2130772478, 2130772479, 2130772480, 2130772481, 2130772482};
        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
        public static final int com_facebook_like_view_com_facebook_object_id = 1;
        public static final int com_facebook_like_view_com_facebook_object_type = 2;
        public static final int com_facebook_like_view_com_facebook_style = 3;
        public static final int[] com_facebook_login_view = {2130772483, 2130772484, 2130772485, 2130772486};
        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
        public static final int com_facebook_login_view_com_facebook_login_text = 1;
        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
        public static final int[] com_facebook_profile_picture_view = {2130772487, 2130772488};
        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
    }
}
