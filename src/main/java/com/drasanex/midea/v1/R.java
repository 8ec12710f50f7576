package com.drasanex.midea.v1;

public final class R {
    private R() {}

    public static final class anim {
        public static final int fragment_fast_out_extra_slow_in = 0x7f010018;

        private anim() {}
    }

    public static final class animator {
        public static final int fragment_close_enter = 0x7f020000;
        public static final int fragment_close_exit = 0x7f020001;
        public static final int fragment_fade_enter = 0x7f020002;
        public static final int fragment_fade_exit = 0x7f020003;
        public static final int fragment_open_enter = 0x7f020004;
        public static final int fragment_open_exit = 0x7f020005;

        private animator() {}
    }

    public static final class attr {
        public static final int activityAction = 0x7f030023;
        public static final int activityName = 0x7f030025;
        public static final int alpha = 0x7f03002f;
        public static final int alwaysExpand = 0x7f030031;
        public static final int animationBackgroundColor = 0x7f030032;
        public static final int clearTop = 0x7f030061;
        public static final int finishPrimaryWithPlaceholder = 0x7f0300c5;
        public static final int finishPrimaryWithSecondary = 0x7f0300c6;
        public static final int finishSecondaryWithPrimary = 0x7f0300c7;
        public static final int font = 0x7f0300c9;
        public static final int fontProviderAuthority = 0x7f0300cb;
        public static final int fontProviderCerts = 0x7f0300cc;
        public static final int fontProviderFetchStrategy = 0x7f0300ce;
        public static final int fontProviderFetchTimeout = 0x7f0300cf;
        public static final int fontProviderPackage = 0x7f0300d0;
        public static final int fontProviderQuery = 0x7f0300d1;
        public static final int fontProviderSystemFontFamily = 0x7f0300d2;
        public static final int fontStyle = 0x7f0300d3;
        public static final int fontVariationSettings = 0x7f0300d4;
        public static final int fontWeight = 0x7f0300d5;
        public static final int lStar = 0x7f0300f4;
        public static final int nestedScrollViewStyle = 0x7f030155;
        public static final int placeholderActivityName = 0x7f030162;
        public static final int primaryActivityName = 0x7f030172;
        public static final int queryPatterns = 0x7f030177;
        public static final int secondaryActivityAction = 0x7f030185;
        public static final int secondaryActivityName = 0x7f030186;
        public static final int shortcutMatchRequired = 0x7f03018d;
        public static final int splitLayoutDirection = 0x7f03019b;
        public static final int splitMaxAspectRatioInLandscape = 0x7f03019c;
        public static final int splitMaxAspectRatioInPortrait = 0x7f03019d;
        public static final int splitMinHeightDp = 0x7f03019e;
        public static final int splitMinSmallestWidthDp = 0x7f03019f;
        public static final int splitMinWidthDp = 0x7f0301a0;
        public static final int splitRatio = 0x7f0301a1;
        public static final int stickyPlaceholder = 0x7f0301a7;
        public static final int tag = 0x7f0301bb;
        public static final int ttcIndex = 0x7f0301e4;

        private attr() {}
    }

    public static final class color {
        public static final int androidx_core_ripple_material_light = 0x7f05001b;
        public static final int androidx_core_secondary_text_default_material_light = 0x7f05001c;
        public static final int call_notification_answer_color = 0x7f05002d;
        public static final int call_notification_decline_color = 0x7f05002e;
        public static final int notification_action_color_filter = 0x7f050066;
        public static final int notification_icon_bg_color = 0x7f050067;
        public static final int ripple_material_light = 0x7f050073;
        public static final int secondary_text_default_material_light = 0x7f050077;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f060068;
        public static final int compat_button_inset_vertical_material = 0x7f060069;
        public static final int compat_button_padding_horizontal_material = 0x7f06006a;
        public static final int compat_button_padding_vertical_material = 0x7f06006b;
        public static final int compat_control_corner_material = 0x7f06006c;
        public static final int compat_notification_large_icon_max_height = 0x7f06006d;
        public static final int compat_notification_large_icon_max_width = 0x7f06006e;
        public static final int notification_action_icon_size = 0x7f06007e;
        public static final int notification_action_text_size = 0x7f06007f;
        public static final int notification_big_circle_margin = 0x7f060080;
        public static final int notification_content_margin_start = 0x7f060081;
        public static final int notification_large_icon_height = 0x7f060082;
        public static final int notification_large_icon_width = 0x7f060083;
        public static final int notification_main_column_padding_top = 0x7f060084;
        public static final int notification_media_narrow_margin = 0x7f060085;
        public static final int notification_right_icon_size = 0x7f060086;
        public static final int notification_right_side_padding_top = 0x7f060087;
        public static final int notification_small_icon_background_padding = 0x7f060088;
        public static final int notification_small_icon_size_as_large = 0x7f060089;
        public static final int notification_subtext_size = 0x7f06008a;
        public static final int notification_top_pad = 0x7f06008b;
        public static final int notification_top_pad_large_text = 0x7f06008c;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_call_answer = 0x7f07008a;
        public static final int ic_call_answer_low = 0x7f07008b;
        public static final int ic_call_answer_video = 0x7f07008c;
        public static final int ic_call_answer_video_low = 0x7f07008d;
        public static final int ic_call_decline = 0x7f07008e;
        public static final int ic_call_decline_low = 0x7f07008f;
        public static final int notification_action_background = 0x7f0700b5;
        public static final int notification_bg = 0x7f0700b6;
        public static final int notification_bg_low = 0x7f0700b7;
        public static final int notification_bg_low_normal = 0x7f0700b8;
        public static final int notification_bg_low_pressed = 0x7f0700b9;
        public static final int notification_bg_normal = 0x7f0700ba;
        public static final int notification_bg_normal_pressed = 0x7f0700bb;
        public static final int notification_icon_background = 0x7f0700bc;
        public static final int notification_oversize_large_icon_bg = 0x7f0700bd;
        public static final int notification_template_icon_bg = 0x7f0700be;
        public static final int notification_template_icon_low_bg = 0x7f0700bf;
        public static final int notification_tile_bg = 0x7f0700c0;
        public static final int notify_panel_notification_icon_bg = 0x7f0700c1;

        private drawable() {}
    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 0x7f080006;
        public static final int accessibility_custom_action_0 = 0x7f080007;
        public static final int accessibility_custom_action_1 = 0x7f080008;
        public static final int accessibility_custom_action_10 = 0x7f080009;
        public static final int accessibility_custom_action_11 = 0x7f08000a;
        public static final int accessibility_custom_action_12 = 0x7f08000b;
        public static final int accessibility_custom_action_13 = 0x7f08000c;
        public static final int accessibility_custom_action_14 = 0x7f08000d;
        public static final int accessibility_custom_action_15 = 0x7f08000e;
        public static final int accessibility_custom_action_16 = 0x7f08000f;
        public static final int accessibility_custom_action_17 = 0x7f080010;
        public static final int accessibility_custom_action_18 = 0x7f080011;
        public static final int accessibility_custom_action_19 = 0x7f080012;
        public static final int accessibility_custom_action_2 = 0x7f080013;
        public static final int accessibility_custom_action_20 = 0x7f080014;
        public static final int accessibility_custom_action_21 = 0x7f080015;
        public static final int accessibility_custom_action_22 = 0x7f080016;
        public static final int accessibility_custom_action_23 = 0x7f080017;
        public static final int accessibility_custom_action_24 = 0x7f080018;
        public static final int accessibility_custom_action_25 = 0x7f080019;
        public static final int accessibility_custom_action_26 = 0x7f08001a;
        public static final int accessibility_custom_action_27 = 0x7f08001b;
        public static final int accessibility_custom_action_28 = 0x7f08001c;
        public static final int accessibility_custom_action_29 = 0x7f08001d;
        public static final int accessibility_custom_action_3 = 0x7f08001e;
        public static final int accessibility_custom_action_30 = 0x7f08001f;
        public static final int accessibility_custom_action_31 = 0x7f080020;
        public static final int accessibility_custom_action_4 = 0x7f080021;
        public static final int accessibility_custom_action_5 = 0x7f080022;
        public static final int accessibility_custom_action_6 = 0x7f080023;
        public static final int accessibility_custom_action_7 = 0x7f080024;
        public static final int accessibility_custom_action_8 = 0x7f080025;
        public static final int accessibility_custom_action_9 = 0x7f080026;
        public static final int action_container = 0x7f080030;
        public static final int action_divider = 0x7f080032;
        public static final int action_image = 0x7f080035;
        public static final int action_text = 0x7f08003d;
        public static final int actions = 0x7f08003f;
        public static final int adjacent = 0x7f080043;
        public static final int always = 0x7f080048;
        public static final int alwaysAllow = 0x7f080049;
        public static final int alwaysDisallow = 0x7f08004a;
        public static final int androidx_window_activity_scope = 0x7f08004b;
        public static final int async = 0x7f08004c;
        public static final int blocking = 0x7f080054;
        public static final int bottomToTop = 0x7f080056;
        public static final int chronometer = 0x7f08006e;
        public static final int dialog_button = 0x7f080092;
        public static final int edit_text_id = 0x7f080098;
        public static final int forever = 0x7f0800a0;
        public static final int fragment_container_view_tag = 0x7f0800a1;
        public static final int hide_ime_id = 0x7f0800aa;
        public static final int icon = 0x7f0800ad;
        public static final int icon_group = 0x7f0800af;
        public static final int info = 0x7f0800bb;
        public static final int italic = 0x7f0800be;
        public static final int line1 = 0x7f0800c7;
        public static final int line3 = 0x7f0800c8;
        public static final int locale = 0x7f0800cc;
        public static final int ltr = 0x7f0800cd;
        public static final int never = 0x7f0800d5;
        public static final int normal = 0x7f0800d8;
        public static final int notification_background = 0x7f0800d9;
        public static final int notification_main_column = 0x7f0800da;
        public static final int notification_main_column_container = 0x7f0800db;
        public static final int report_drawn = 0x7f0800f3;
        public static final int right_icon = 0x7f0800f7;
        public static final int right_side = 0x7f0800f8;
        public static final int rtl = 0x7f0800fb;
        public static final int special_effects_controller_view_tag = 0x7f080116;
        public static final int tag_accessibility_actions = 0x7f080126;
        public static final int tag_accessibility_clickable_spans = 0x7f080127;
        public static final int tag_accessibility_heading = 0x7f080128;
        public static final int tag_accessibility_pane_title = 0x7f080129;
        public static final int tag_on_apply_window_listener = 0x7f08012b;
        public static final int tag_on_receive_content_listener = 0x7f08012c;
        public static final int tag_on_receive_content_mime_types = 0x7f08012d;
        public static final int tag_screen_reader_focusable = 0x7f08012e;
        public static final int tag_state_description = 0x7f08012f;
        public static final int tag_transition_group = 0x7f080131;
        public static final int tag_unhandled_key_event_manager = 0x7f080132;
        public static final int tag_unhandled_key_listeners = 0x7f080133;
        public static final int tag_window_insets_animation_callback = 0x7f080134;
        public static final int text = 0x7f080135;
        public static final int text2 = 0x7f080136;
        public static final int time = 0x7f08013b;
        public static final int title = 0x7f08013c;
        public static final int topToBottom = 0x7f080141;
        public static final int view_tree_lifecycle_owner = 0x7f080151;
        public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f080153;
        public static final int view_tree_saved_state_registry_owner = 0x7f080154;
        public static final int view_tree_view_model_store_owner = 0x7f080155;
        public static final int visible_removing_fragment_view_tag = 0x7f080157;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f090007;

        private integer() {}
    }

    public static final class layout {
        public static final int custom_dialog = 0x7f0b0029;
        public static final int ime_base_split_test_activity = 0x7f0b002e;
        public static final int ime_secondary_split_test_activity = 0x7f0b002f;
        public static final int notification_action = 0x7f0b0035;
        public static final int notification_action_tombstone = 0x7f0b0036;
        public static final int notification_template_custom_big = 0x7f0b003d;
        public static final int notification_template_icon_group = 0x7f0b003e;
        public static final int notification_template_part_chronometer = 0x7f0b0042;
        public static final int notification_template_part_time = 0x7f0b0043;

        private layout() {}
    }

    public static final class string {
        public static final int androidx_startup = 0x7f0f0020;
        public static final int call_notification_answer_action = 0x7f0f0022;
        public static final int call_notification_answer_video_action = 0x7f0f0023;
        public static final int call_notification_decline_action = 0x7f0f0024;
        public static final int call_notification_hang_up_action = 0x7f0f0025;
        public static final int call_notification_incoming_text = 0x7f0f0026;
        public static final int call_notification_ongoing_text = 0x7f0f0027;
        public static final int call_notification_screening_text = 0x7f0f0028;
        public static final int status_bar_notification_info_overflow = 0x7f0f0080;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f100117;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f100118;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f10011a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f10011d;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f10011f;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f10018d;
        public static final int Widget_Compat_NotificationActionText = 0x7f10018e;

        private style() {}
    }

    public static final class styleable {
        public static final int ActivityFilter_activityAction = 0;
        public static final int ActivityFilter_activityName = 1;
        public static final int ActivityRule_alwaysExpand = 0;
        public static final int ActivityRule_tag = 1;
        public static final int[] ActivityFilter = {0x7f030023, 0x7f030025};
        public static final int[] ActivityRule = {0x7f030031, 0x7f0301bb};
        public static final int Capability_queryPatterns = 0;
        public static final int Capability_shortcutMatchRequired = 1;
        public static final int[] Capability = {0x7f030177, 0x7f03018d};
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] ColorStateListItem = {0x010101a5, 0x0101031f, 0x01010647, 0x7f03002f, 0x7f0300f4};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0300c9, 0x7f0300d3, 0x7f0300d4, 0x7f0300d5, 0x7f0301e4};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] FontFamily = {0x7f0300cb, 0x7f0300cc, 0x7f0300cd, 0x7f0300ce, 0x7f0300cf, 0x7f0300d0, 0x7f0300d1, 0x7f0300d2};
        public static final int FragmentContainerView_android_name = 0;
        public static final int FragmentContainerView_android_tag = 1;
        public static final int[] FragmentContainerView = {0x01010003, 0x010100d1};
        public static final int Fragment_android_id = 1;
        public static final int Fragment_android_name = 0;
        public static final int Fragment_android_tag = 2;
        public static final int[] Fragment = {0x01010003, 0x010100d0, 0x010100d1};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {0x010101a5, 0x01010514};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        public static final int SplitPairFilter_primaryActivityName = 0;
        public static final int SplitPairFilter_secondaryActivityAction = 1;
        public static final int SplitPairFilter_secondaryActivityName = 2;
        public static final int[] SplitPairFilter = {0x7f030172, 0x7f030185, 0x7f030186};
        public static final int SplitPairRule_animationBackgroundColor = 0;
        public static final int SplitPairRule_clearTop = 1;
        public static final int SplitPairRule_finishPrimaryWithSecondary = 2;
        public static final int SplitPairRule_finishSecondaryWithPrimary = 3;
        public static final int SplitPairRule_splitLayoutDirection = 4;
        public static final int SplitPairRule_splitMaxAspectRatioInLandscape = 5;
        public static final int SplitPairRule_splitMaxAspectRatioInPortrait = 6;
        public static final int SplitPairRule_splitMinHeightDp = 7;
        public static final int SplitPairRule_splitMinSmallestWidthDp = 8;
        public static final int SplitPairRule_splitMinWidthDp = 9;
        public static final int SplitPairRule_splitRatio = 10;
        public static final int SplitPairRule_tag = 11;
        public static final int[] SplitPairRule = {0x7f030032, 0x7f030061, 0x7f0300c6, 0x7f0300c7, 0x7f03019b, 0x7f03019c, 0x7f03019d, 0x7f03019e, 0x7f03019f, 0x7f0301a0, 0x7f0301a1, 0x7f0301bb};
        public static final int SplitPlaceholderRule_animationBackgroundColor = 0;
        public static final int SplitPlaceholderRule_finishPrimaryWithPlaceholder = 1;
        public static final int SplitPlaceholderRule_placeholderActivityName = 2;
        public static final int SplitPlaceholderRule_splitLayoutDirection = 3;
        public static final int SplitPlaceholderRule_splitMaxAspectRatioInLandscape = 4;
        public static final int SplitPlaceholderRule_splitMaxAspectRatioInPortrait = 5;
        public static final int SplitPlaceholderRule_splitMinHeightDp = 6;
        public static final int SplitPlaceholderRule_splitMinSmallestWidthDp = 7;
        public static final int SplitPlaceholderRule_splitMinWidthDp = 8;
        public static final int SplitPlaceholderRule_splitRatio = 9;
        public static final int SplitPlaceholderRule_stickyPlaceholder = 10;
        public static final int SplitPlaceholderRule_tag = 11;
        public static final int[] SplitPlaceholderRule = {0x7f030032, 0x7f0300c5, 0x7f030162, 0x7f03019b, 0x7f03019c, 0x7f03019d, 0x7f03019e, 0x7f03019f, 0x7f0301a0, 0x7f0301a1, 0x7f0301a7, 0x7f0301bb};

        private styleable() {}
    }
}
