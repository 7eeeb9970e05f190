package android.support.v7.d;

public final class R {
    public static final class styleable {
        public static final int[] CoordinatorLayout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout_Layout;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int[] RecyclerView;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;

        static {
            CoordinatorLayout = new int[]{2130968792, 2130968936};
            CoordinatorLayout_Layout = new int[]{16842931, 2130968799, 2130968800, 2130968801, 2130968804, 2130968805,
                    2130968806};
            FontFamily = new int[]{2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968750, 2130968758, 2130968759};
            RecyclerView = new int[]{16842948, 16842993, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749,
                    2130968798, 2130968906, 2130968926, 2130968932};
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165267;
        public static final int compat_button_inset_vertical_material = 2131165268;
        public static final int compat_button_padding_horizontal_material = 2131165269;
        public static final int compat_button_padding_vertical_material = 2131165270;
        public static final int compat_control_corner_material = 2131165271;
        public static final int fastscroll_default_thickness;
        public static final int fastscroll_margin;
        public static final int fastscroll_minimum_range;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165328;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165329;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165330;
        public static final int notification_action_icon_size = 2131165410;
        public static final int notification_action_text_size = 2131165411;
        public static final int notification_big_circle_margin = 2131165412;
        public static final int notification_content_margin_start = 2131165413;
        public static final int notification_large_icon_height = 2131165414;
        public static final int notification_large_icon_width = 2131165415;
        public static final int notification_main_column_padding_top = 2131165416;
        public static final int notification_media_narrow_margin = 2131165417;
        public static final int notification_right_icon_size = 2131165418;
        public static final int notification_right_side_padding_top = 2131165419;
        public static final int notification_small_icon_background_padding = 2131165420;
        public static final int notification_small_icon_size_as_large = 2131165421;
        public static final int notification_subtext_size = 2131165422;
        public static final int notification_top_pad = 2131165423;
        public static final int notification_top_pad_large_text = 2131165424;

        static {
            fastscroll_default_thickness = 2131165312;
            fastscroll_margin = 2131165313;
            fastscroll_minimum_range = 2131165314;
        }
    }
}
