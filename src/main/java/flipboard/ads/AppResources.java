/*
 * Android resource ids for drawables, view ids, an integer and layouts, grouped in one nested
 * holder class per resource type. Each field is a public static final int. Fields with an
 * initializer are compile-time constants that javac copies into the code that uses them. Fields
 * assigned in a static block are not compile-time constants, so they are read from the field at
 * runtime and their holder class is initialized on first access.
 */
package flipboard.ads;

public final class AppResources {
    /**
     * Drawable ids; the two video play and pause icons are set in the static block below, and the
     * rest are inline constants.
     */
    public static final class DrawableRes {
        public static final int gray_line = 2131231002;
        public static final int ic_vast_pause;
        public static final int ic_vast_play;
        public static final int light_gray_line = 2131231130;
        public static final int notification_action_background = 2131231163;
        public static final int notification_bg = 2131231164;
        public static final int notification_bg_low = 2131231165;
        public static final int notification_bg_low_normal = 2131231166;
        public static final int notification_bg_low_pressed = 2131231167;
        public static final int notification_bg_normal = 2131231168;
        public static final int notification_bg_normal_pressed = 2131231169;
        public static final int notification_icon_background = 2131231170;
        public static final int notification_template_icon_bg = 2131231171;
        public static final int notification_template_icon_low_bg = 2131231172;
        public static final int notification_tile_bg = 2131231173;
        public static final int notify_panel_notification_icon_bg = 2131231175;
        public static final int rich_item_grey_selector = 2131231210;
        public static final int rich_item_white_selector = 2131231211;
        public static final int white_circle = 2131231268;
        public static final int white_line = 2131231269;
        public static final int white_scrubber_progress = 2131231270;

        static {
            // Assigning here rather than in the declaration keeps these two ids out of
            // compile-time inlining, so callers read the field's current value.
            ic_vast_pause = 2131231110;
            ic_vast_play = 2131231111;
        }
    }

    /**
     * View ids for notification templates, layout options and the media controller widgets.
     */
    public static final class IdRes {
        public static final int action_container = 2131296304;
        public static final int action_divider = 2131296306;
        public static final int action_image = 2131296307;
        public static final int action_text = 2131296317;
        public static final int actions = 2131296323;
        public static final int async = 2131296358;
        public static final int blocking = 2131296408;
        public static final int bottom = 2131296420;
        public static final int chronometer = 2131296482;
        public static final int end = 2131296651;
        public static final int forever = 2131296767;
        public static final int icon = 2131296827;
        public static final int icon_group = 2131296834;
        public static final int info = 2131296843;
        public static final int italic = 2131296855;
        public static final int item_touch_helper_previous_elevation = 2131296916;
        public static final int left = 2131296930;
        public static final int line1 = 2131296934;
        public static final int line3 = 2131296935;
        public static final int media_controller_play;
        public static final int media_controller_seek_bar;
        public static final int media_controller_time;
        public static final int none = 2131297039;
        public static final int normal = 2131297040;
        public static final int notification_background = 2131297041;
        public static final int notification_main_column = 2131297042;
        public static final int notification_main_column_container = 2131297043;
        public static final int right = 2131297216;
        public static final int right_icon = 2131297219;
        public static final int right_side = 2131297220;
        public static final int start = 2131297424;
        public static final int tag_transition_group = 2131297471;
        public static final int tag_unhandled_key_event_manager = 2131297472;
        public static final int tag_unhandled_key_listeners = 2131297473;
        public static final int text = 2131297476;
        public static final int text2 = 2131297477;
        public static final int time = 2131297493;
        public static final int title = 2131297494;
        public static final int top = 2131297529;

        static {
            // The three media controller ids follow the same pattern as the icons, so code that
            // references them reads these fields when it runs.
            media_controller_play = 2131296998;
            media_controller_seek_bar = 2131296999;
            media_controller_time = 2131297000;
        }
    }

    public static final class IntegerRes {
        /**
         * Holds only this one id, and it is set in the static block.
         */
        public static final int omsdk_v1;

        static {
            omsdk_v1 = 2131755008;
        }
    }

    /**
     * Layout ids; media_controller is set at class initialization, the notification layouts
     * inline.
     */
    public static final class LayoutRes {
        public static final int media_controller;
        public static final int notification_action = 2131493160;
        public static final int notification_action_tombstone = 2131493161;
        public static final int notification_template_custom_big = 2131493168;
        public static final int notification_template_icon_group = 2131493169;
        public static final int notification_template_part_chronometer = 2131493173;
        public static final int notification_template_part_time = 2131493174;

        static {
            media_controller = 2131493148;
        }
    }
}
