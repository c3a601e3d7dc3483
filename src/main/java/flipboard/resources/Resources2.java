/*
 * Lets the app's code reach its resource ids through this one class instead of through
 * flipboard.app.R. The grouping follows spelling as well as resource kind: R.anim alone is read
 * through Anim, anim, AnimRes and Anims, and R.color, R.dimen, R.drawable, R.layout, R.string,
 * R.style and R.styleable are each spread over two or three nested classes. Apart from these
 * one-line assignments nothing is computed and no state is kept. A name declared in more than one
 * class, such as fade_in or rich_item_grey_selector, gives the same id whichever class it is read
 * from.
 */
package flipboard.resources;

/**
 * The app's resource ids under the grouped names that its files use (nested class = resource
 * type, e.g. StringRes and string = R.string, Layout2 = R.layout, Color = R.attr). Every field
 * equals the field of the same name in flipboard.app.R.
 */
public final class Resources2 {
    /**
     * The private constructor keeps Resources2 itself from being instantiated. The nested classes
     * declare no constructor, so Java gives each a default one, but they have only static fields,
     * so an instance of one would carry nothing.
     */
    private Resources2() {
    }

    /**
     * Ids from R.anim, the kind of value taken by Activity.overridePendingTransition or
     * AnimationUtils.loadAnimation. Anim, anim, AnimRes and Anims all read the same R.anim class
     * and differ only in the names they carry. Java resolves nested class names by their exact,
     * case-sensitive spelling, so a caller has to use the class that declares the name it wants;
     * Anim.slide_in_from_end, for example, does not compile, because that name is declared only in
     * AnimRes.
     */
    public static final class Anim {
        /**
         * Also declared in the lower-case anim class; both assignments read R.anim.fade_in, so
         * Anim.fade_in and anim.fade_in are equal and can be used interchangeably.
         */
        public static final int fade_in = flipboard.app.R.anim.fade_in;
        public static final int fade_out = flipboard.app.R.anim.fade_out;
        public static final int slide_out_to_bottom = flipboard.app.R.anim.slide_out_to_bottom;
        public static final int slide_out_to_top = flipboard.app.R.anim.slide_out_to_top;
        public static final int stay = flipboard.app.R.anim.stay;
    }

    /**
     * Lower-case counterpart of Anim that holds only fade_in. Because identifiers are
     * case-sensitive, anim and Anim are two unrelated nested classes; renaming or deleting one
     * breaks only the callers that spell it that way.
     */
    public static final class anim {
        /**
         * If R.anim.fade_in is itself a constant variable (a static final int with a constant
         * initializer), this field is one as well: it can label a switch case, and javac copies
         * its value into each class that reads it. If it is not, this field is assigned when anim
         * is first initialized and cannot be used as a case label.
         */
        public static final int fade_in = flipboard.app.R.anim.fade_in;
    }

    /**
     * Two R.anim ids that Anim, anim and Anims do not declare, so AnimRes is the one class here
     * that names slide_in_from_end and stack_push.
     */
    public static final class AnimRes {
        public static final int slide_in_from_end = flipboard.app.R.anim.slide_in_from_end;
        public static final int stack_push = flipboard.app.R.anim.stack_push;
    }

    /**
     * Holds the switch_app_in and switch_app_out animation ids, which none of the other three
     * animation classes declares.
     */
    public static final class Anims {
        public static final int switch_app_in = flipboard.app.R.anim.switch_app_in;
        public static final int switch_app_out = flipboard.app.R.anim.switch_app_out;
    }

    /**
     * Ids from R.array. An array id is read through the Resources getter that fits how the array
     * is declared, such as getStringArray, getTextArray or getIntArray. These are array resources,
     * separate from the pref_ strings in StringRes such as pref_ad_server and pref_server_host,
     * even though the names share the pref_ start.
     */
    public static final class ArrayRes {
        public static final int pref_data_usage = flipboard.app.R.array.pref_data_usage;
        public static final int pref_widget_updates = flipboard.app.R.array.pref_widget_updates;
    }

    /**
     * Theme attribute ids from R.attr. Such an id is a key, not a colour or drawable: it has to be
     * resolved against the current theme, for example with Theme.resolveAttribute or
     * Context.obtainStyledAttributes, and the value that comes back depends on the theme in force.
     * isDarkTheme is declared here and again in Color below, both from R.attr.isDarkTheme, so
     * Attr.isDarkTheme equals Color.isDarkTheme.
     */
    public static final class Attr {
        public static final int buttonDefault = flipboard.app.R.attr.buttonDefault;
        public static final int buttonReducedContrast = flipboard.app.R.attr.buttonReducedContrast;
        public static final int isDarkTheme = flipboard.app.R.attr.isDarkTheme;
    }

    /**
     * An R.bool id, read with Resources.getBoolean. The value read can depend on the resource
     * qualifiers that match the current device configuration, so it comes from the Resources of
     * the Context it is read through.
     */
    public static final class Bool {
        public static final int is_tablet_large = flipboard.app.R.bool.is_tablet_large;
    }

    /**
     * Lower-case counterpart of Bool whose single id, pref_disable_ad_budgeting_default, Bool does
     * not declare, so that name can be read only as bool.pref_disable_ad_budgeting_default.
     */
    public static final class bool {
        public static final int pref_disable_ad_budgeting_default = flipboard.app.R.bool.pref_disable_ad_budgeting_default;
    }

    /** Theme attributes (R.attr), read with the theme helpers; not colour resources. */
    public static final class Color {
        /**
         * backgroundDefault is declared in no other class here; Attr has buttonDefault and
         * buttonReducedContrast but not this attribute.
         */
        public static final int backgroundDefault = flipboard.app.R.attr.backgroundDefault;
        /**
         * Same source as Attr.isDarkTheme, so the two fields hold one value.
         */
        public static final int isDarkTheme = flipboard.app.R.attr.isDarkTheme;
    }

    /**
     * Lower-case R.color class with three ids. All three, brand_red, gray_light and white, are
     * declared in ColorRes too from the same sources, so color.white equals ColorRes.white. Unlike
     * the Color class above, these are colour resources, turned into a colour with
     * Context.getColor or Resources.getColor, not theme attributes to be resolved.
     */
    public static final class color {
        public static final int brand_red = flipboard.app.R.color.brand_red;
        public static final int gray_light = flipboard.app.R.color.gray_light;
        public static final int white = flipboard.app.R.color.white;
    }

    /**
     * The largest R.color table here. Each field is a resource id, not an ARGB colour: it has to
     * pass through Context.getColor (or ContextCompat.getColor, or getColorStateList for a state
     * list) before it reaches a setter such as TextView.setTextColor(int), which would otherwise
     * read the id's bits as a colour. brand_red, gray_light, white and link_blue are also declared
     * in color or Colors with the same sources.
     */
    public static final class ColorRes {
        public static final int auto_suggest_search_icon = flipboard.app.R.color.auto_suggest_search_icon;
        public static final int background_light = flipboard.app.R.color.background_light;
        public static final int black = flipboard.app.R.color.black;
        public static final int brand_red = flipboard.app.R.color.brand_red;
        public static final int content_drawer_subtitle_grey = flipboard.app.R.color.content_drawer_subtitle_grey;
        public static final int content_drawer_title = flipboard.app.R.color.content_drawer_title;
        public static final int determinate_busy_view_color = flipboard.app.R.color.determinate_busy_view_color;
        public static final int gradient_base = flipboard.app.R.color.gradient_base;
        public static final int gray = flipboard.app.R.color.gray;
        public static final int gray40 = flipboard.app.R.color.gray40;
        public static final int gray_90 = flipboard.app.R.color.gray_90;
        public static final int gray_dark = flipboard.app.R.color.gray_dark;
        public static final int gray_light = flipboard.app.R.color.gray_light;
        public static final int gray_medium = flipboard.app.R.color.gray_medium;
        public static final int grey_text_attribution = flipboard.app.R.color.grey_text_attribution;
        public static final int header_grey = flipboard.app.R.color.header_grey;
        public static final int lightgray = flipboard.app.R.color.lightgray;
        public static final int lightgray_background = flipboard.app.R.color.lightgray_background;
        public static final int link_blue = flipboard.app.R.color.link_blue;
        public static final int nav_gray = flipboard.app.R.color.nav_gray;
        public static final int no_content_tile_background = flipboard.app.R.color.no_content_tile_background;
        public static final int paper_white = flipboard.app.R.color.paper_white;
        public static final int red = flipboard.app.R.color.red;
        public static final int rich_item_white_pressed_color = flipboard.app.R.color.rich_item_white_pressed_color;
        public static final int separator = flipboard.app.R.color.separator;
        public static final int separator_inverted = flipboard.app.R.color.separator_inverted;
        public static final int separator_light = flipboard.app.R.color.separator_light;
        public static final int text_black = flipboard.app.R.color.text_black;
        public static final int text_lightgray = flipboard.app.R.color.text_lightgray;
        public static final int text_link_darker_blue = flipboard.app.R.color.text_link_darker_blue;
        public static final int text_white = flipboard.app.R.color.text_white;
        /**
         * The four numbered toc_tile_placeholder ids are separate fields, so they cannot be
         * indexed directly; a caller that picks one by position needs its own table, for example
         * an int array holding the four ids in order, where position 0 gives
         * toc_tile_placeholder_1 and position 3 gives toc_tile_placeholder_4.
         */
        public static final int toc_tile_placeholder_1 = flipboard.app.R.color.toc_tile_placeholder_1;
        public static final int toc_tile_placeholder_2 = flipboard.app.R.color.toc_tile_placeholder_2;
        public static final int toc_tile_placeholder_3 = flipboard.app.R.color.toc_tile_placeholder_3;
        public static final int toc_tile_placeholder_4 = flipboard.app.R.color.toc_tile_placeholder_4;
        public static final int translucent_black_60 = flipboard.app.R.color.translucent_black_60;
        public static final int true_black = flipboard.app.R.color.true_black;
        public static final int twitter_blue = flipboard.app.R.color.twitter_blue;
        public static final int white = flipboard.app.R.color.white;
        public static final int white_30 = flipboard.app.R.color.white_30;
        public static final int white_50 = flipboard.app.R.color.white_50;
        public static final int white_70 = flipboard.app.R.color.white_70;
    }

    /**
     * Holds link_blue only, read from the same field as ColorRes.link_blue, so the two names give
     * one id.
     */
    public static final class Colors {
        public static final int link_blue = flipboard.app.R.color.link_blue;
    }

    /**
     * Ids from R.dimen. An id becomes a size through Resources: getDimension returns a float,
     * getDimensionPixelOffset truncates to whole pixels, and getDimensionPixelSize rounds, with a
     * non-zero size giving at least 1 pixel; all three scale dp and sp by the display metrics. For
     * example, 8.5dp on a 1.5-density screen is 12.75px, so getDimension gives 12.75,
     * getDimensionPixelOffset 12 and getDimensionPixelSize 13.
     */
    public static final class Dimen {
        public static final int action_bar_height = flipboard.app.R.dimen.action_bar_height;
        public static final int author_icon_size = flipboard.app.R.dimen.author_icon_size;
        public static final int button_hitPadding = flipboard.app.R.dimen.button_hitPadding;
        public static final int category_chooser_tile_margin = flipboard.app.R.dimen.category_chooser_tile_margin;
        public static final int comments_view_margin_indent = flipboard.app.R.dimen.comments_view_margin_indent;
        public static final int comments_view_margin_large = flipboard.app.R.dimen.comments_view_margin_large;
        public static final int container_margin = flipboard.app.R.dimen.container_margin;
        public static final int content_drawer_brick_padding_top = flipboard.app.R.dimen.content_drawer_brick_padding_top;
        public static final int content_drawer_flaccount_icon_size = flipboard.app.R.dimen.content_drawer_flaccount_icon_size;
        public static final int content_drawer_notification_avatar = flipboard.app.R.dimen.content_drawer_notification_avatar;
        public static final int content_drawer_right_row_width_tablet = flipboard.app.R.dimen.content_drawer_right_row_width_tablet;
        public static final int elevation_shadow_height = flipboard.app.R.dimen.elevation_shadow_height;
        public static final int facepile_avatar_size = flipboard.app.R.dimen.facepile_avatar_size;
        public static final int facepile_border_thickness = flipboard.app.R.dimen.facepile_border_thickness;
        public static final int facepile_overlap = flipboard.app.R.dimen.facepile_overlap;
        public static final int fltoolbar_busyview_size = flipboard.app.R.dimen.fltoolbar_busyview_size;
        public static final int header_title_fltoolbar = flipboard.app.R.dimen.header_title_fltoolbar;
        public static final int header_title_fltoolbar_min = flipboard.app.R.dimen.header_title_fltoolbar_min;
        public static final int header_title_minimum = flipboard.app.R.dimen.header_title_minimum;
        public static final int home_carousel_header_bottom_margin = flipboard.app.R.dimen.home_carousel_header_bottom_margin;
        public static final int home_carousel_pull_to_refresh_offset = flipboard.app.R.dimen.home_carousel_pull_to_refresh_offset;
        public static final int home_carousel_title_bar_height = flipboard.app.R.dimen.home_carousel_title_bar_height;
        public static final int item_divider_thickness = flipboard.app.R.dimen.item_divider_thickness;
        /**
         * item_space is declared again in the lower-case dimen class from the same source field.
         */
        public static final int item_space = flipboard.app.R.dimen.item_space;
        public static final int item_space_mini = flipboard.app.R.dimen.item_space_mini;
        public static final int item_space_overflow = flipboard.app.R.dimen.item_space_overflow;
        public static final int item_space_small = flipboard.app.R.dimen.item_space_small;
        /**
         * Also declared as R2.dimen.item_space_very_small from the same source, so either name
         * gives this id.
         */
        public static final int item_space_very_small = flipboard.app.R.dimen.item_space_very_small;
        public static final int mini_button_height = flipboard.app.R.dimen.mini_button_height;
        public static final int recommended_user_avatar_size = flipboard.app.R.dimen.recommended_user_avatar_size;
        public static final int row_icon_size = flipboard.app.R.dimen.row_icon_size;
        public static final int row_icon_size_notification = flipboard.app.R.dimen.row_icon_size_notification;
        public static final int section_item_album_photo_margin = flipboard.app.R.dimen.section_item_album_photo_margin;
        public static final int section_item_cover_facepile_avatar_size = flipboard.app.R.dimen.section_item_cover_facepile_avatar_size;
        public static final int section_item_cover_title = flipboard.app.R.dimen.section_item_cover_title;
        public static final int section_post_title_normal_phone = flipboard.app.R.dimen.section_post_title_normal_phone;
        public static final int section_post_title_small_phone = flipboard.app.R.dimen.section_post_title_small_phone;
        public static final int section_simple_post_item_height = flipboard.app.R.dimen.section_simple_post_item_height;
        public static final int section_simple_post_item_title = flipboard.app.R.dimen.section_simple_post_item_title;
        public static final int service_icon_margin_right = flipboard.app.R.dimen.service_icon_margin_right;
        public static final int spacing_12 = flipboard.app.R.dimen.spacing_12;
        public static final int spacing_16 = flipboard.app.R.dimen.spacing_16;
        public static final int storyboard_album_footer_height = flipboard.app.R.dimen.storyboard_album_footer_height;
        public static final int tab_strip_selected_indicator_height = flipboard.app.R.dimen.tab_strip_selected_indicator_height;
    }

    /**
     * Lower-case counterpart of Dimen with one id, item_space, equal to Dimen.item_space because
     * both read the same source field.
     */
    public static final class dimen {
        public static final int item_space = flipboard.app.R.dimen.item_space;
    }

    /**
     * Ids from R.drawable, the kind of value taken by ImageView.setImageResource,
     * View.setBackgroundResource or Context.getDrawable. avatar_default, light_gray_box,
     * rich_item_grey_selector and rich_item_white_selector are declared in DrawableRes too, and
     * rich_item_grey_selector also in Drawables, each from the same source, so those names give
     * one id whichever class is used.
     */
    public static final class Drawable {
        public static final int avatar_default = flipboard.app.R.drawable.avatar_default;
        /**
         * A drawable id: Id.follow_button has the same name but reads R.id instead, so the two are
         * different kinds of resource, and swapping them still compiles because both are plain
         * ints.
         */
        public static final int follow_button = flipboard.app.R.drawable.follow_button;
        public static final int ic_bottom_nav_home = flipboard.app.R.drawable.ic_bottom_nav_home;
        public static final int ic_bottom_nav_notifications = flipboard.app.R.drawable.ic_bottom_nav_notifications;
        public static final int ic_bottom_nav_profile = flipboard.app.R.drawable.ic_bottom_nav_profile;
        public static final int ic_bottom_nav_search = flipboard.app.R.drawable.ic_bottom_nav_search;
        public static final int ic_bottom_nav_toc = flipboard.app.R.drawable.ic_bottom_nav_toc;
        public static final int icon_profile_down = flipboard.app.R.drawable.icon_profile_down;
        public static final int light_gray_box = flipboard.app.R.drawable.light_gray_box;
        public static final int rich_item_grey_selector = flipboard.app.R.drawable.rich_item_grey_selector;
        public static final int rich_item_white_selector = flipboard.app.R.drawable.rich_item_white_selector;
    }

    /**
     * Lower-case drawable class holding the ic_audio_off and ic_audio_on ids, which Drawable,
     * DrawableRes and Drawables do not declare.
     */
    public static final class drawable {
        public static final int ic_audio_off = flipboard.app.R.drawable.ic_audio_off;
        public static final int ic_audio_on = flipboard.app.R.drawable.ic_audio_on;
    }

    /**
     * The largest R.drawable table here. Five of its names are shared: avatar_default,
     * light_gray_box, rich_item_grey_selector and rich_item_white_selector with Drawable, and
     * vip_account with R2.drawable, all read from the same source fields.
     */
    public static final class DrawableRes {
        public static final int actionsheet_votedown = flipboard.app.R.drawable.actionsheet_votedown;
        public static final int avatar_default = flipboard.app.R.drawable.avatar_default;
        public static final int cat_checkmark = flipboard.app.R.drawable.cat_checkmark;
        public static final int first_launch_reminder = flipboard.app.R.drawable.first_launch_reminder;
        public static final int fl_app_icon = flipboard.app.R.drawable.fl_app_icon;
        public static final int flipboard_status_bar = flipboard.app.R.drawable.flipboard_status_bar;
        public static final int gradient_top_half = flipboard.app.R.drawable.gradient_top_half;
        public static final int gradient_top_half_white = flipboard.app.R.drawable.gradient_top_half_white;
        public static final int ic_badge_add = flipboard.app.R.drawable.ic_badge_add;
        public static final int ic_badge_like = flipboard.app.R.drawable.ic_badge_like;
        public static final int ic_badge_twitter = flipboard.app.R.drawable.ic_badge_twitter;
        public static final int ic_comment_badge = flipboard.app.R.drawable.ic_comment_badge;
        public static final int ic_error_outline_black = flipboard.app.R.drawable.ic_error_outline_black;
        public static final int ic_people_black = flipboard.app.R.drawable.ic_people_black;
        public static final int ic_redbolt = flipboard.app.R.drawable.ic_redbolt;
        public static final int icon_clear = flipboard.app.R.drawable.icon_clear;
        public static final int icon_clear_down = flipboard.app.R.drawable.icon_clear_down;
        public static final int icon_download = flipboard.app.R.drawable.icon_download;
        public static final int input_clear = flipboard.app.R.drawable.input_clear;
        public static final int input_clear_down = flipboard.app.R.drawable.input_clear_down;
        public static final int light_gray_box = flipboard.app.R.drawable.light_gray_box;
        public static final int progress_check = flipboard.app.R.drawable.progress_check;
        public static final int progress_fail = flipboard.app.R.drawable.progress_fail;
        public static final int rich_item_grey_selector = flipboard.app.R.drawable.rich_item_grey_selector;
        public static final int rich_item_white_selector = flipboard.app.R.drawable.rich_item_white_selector;
        /**
         * Same source as R2.drawable.vip_account, so the two names give one id.
         */
        public static final int vip_account = flipboard.app.R.drawable.vip_account;
    }

    /**
     * Three more R.drawable ids. rich_item_grey_selector is declared here, in Drawable and in
     * DrawableRes, making three names that give the same id.
     */
    public static final class Drawables {
        public static final int actionbar_facebook_messenger = flipboard.app.R.drawable.actionbar_facebook_messenger;
        public static final int ic_arrow_back = flipboard.app.R.drawable.ic_arrow_back;
        public static final int rich_item_grey_selector = flipboard.app.R.drawable.rich_item_grey_selector;
    }

    /**
     * View ids from R.id, the kind of value used with findViewById or View.setTag(int, Object);
     * findViewById returns null when no view in the searched tree carries the id, for example when
     * the id belongs to a layout other than the one inflated. The menu_ names are R.id values too,
     * as menu item ids are. Four names also appear in other classes with a different kind:
     * follow_button (Drawable), login_button (StringRes), item_action_bar and
     * bottom_sheet_content_view (Layout2); the class a caller reads decides which resource it
     * gets.
     */
    public static final class Id {
        public static final int account_avatar = flipboard.app.R.id.account_avatar;
        public static final int album_item_action_bar = flipboard.app.R.id.album_item_action_bar;
        public static final int album_item_title = flipboard.app.R.id.album_item_title;
        public static final int arrowDown = flipboard.app.R.id.arrowDown;
        public static final int attribution = flipboard.app.R.id.attribution;
        public static final int attribution_avatar = flipboard.app.R.id.attribution_avatar;
        public static final int attribution_comment_button = flipboard.app.R.id.attribution_comment_button;
        public static final int attribution_like_button = flipboard.app.R.id.attribution_like_button;
        public static final int attribution_reason = flipboard.app.R.id.attribution_reason;
        public static final int attribution_retweet_author = flipboard.app.R.id.attribution_retweet_author;
        public static final int attribution_service_icon = flipboard.app.R.id.attribution_service_icon;
        public static final int attribution_share_button = flipboard.app.R.id.attribution_share_button;
        public static final int attribution_status_body = flipboard.app.R.id.attribution_status_body;
        public static final int attribution_subtitle = flipboard.app.R.id.attribution_subtitle;
        public static final int attribution_title = flipboard.app.R.id.attribution_title;
        public static final int attribution_topic_tag = flipboard.app.R.id.attribution_topic_tag;
        public static final int autoplay_play_button = flipboard.app.R.id.autoplay_play_button;
        public static final int autoplay_progress_bar = flipboard.app.R.id.autoplay_progress_bar;
        public static final int autoplay_video_action_bar = flipboard.app.R.id.autoplay_video_action_bar;
        public static final int autoplay_video_image = flipboard.app.R.id.autoplay_video_image;
        public static final int autoplay_video_publisher = flipboard.app.R.id.autoplay_video_publisher;
        public static final int autoplay_video_title = flipboard.app.R.id.autoplay_video_title;
        public static final int autoplay_video_view = flipboard.app.R.id.autoplay_video_view;
        public static final int background_image = flipboard.app.R.id.background_image;
        public static final int bottom_nav_ui_bottom_nav = flipboard.app.R.id.bottom_nav_ui_bottom_nav;
        public static final int bottom_nav_ui_view_flipper = flipboard.app.R.id.bottom_nav_ui_view_flipper;
        public static final int bottom_nav_view_bottom_line = flipboard.app.R.id.bottom_nav_view_bottom_line;
        public static final int bottom_nav_view_icon = flipboard.app.R.id.bottom_nav_view_icon;
        /**
         * A view id; Layout2.bottom_sheet_content_view has the same name but reads R.layout, so
         * that field is a layout to inflate, while this one finds a view inside a layout.
         */
        public static final int bottom_sheet_content_view = flipboard.app.R.id.bottom_sheet_content_view;
        public static final int bottom_sheet_done_button = flipboard.app.R.id.bottom_sheet_done_button;
        public static final int bottomtext = flipboard.app.R.id.bottomtext;
        public static final int brickAuthor = flipboard.app.R.id.brickAuthor;
        public static final int brickImage = flipboard.app.R.id.brickImage;
        public static final int brickImageContainer = flipboard.app.R.id.brickImageContainer;
        public static final int brickTitle = flipboard.app.R.id.brickTitle;
        public static final int brick_gradient = flipboard.app.R.id.brick_gradient;
        public static final int caption_layout = flipboard.app.R.id.caption_layout;
        public static final int caption_text = flipboard.app.R.id.caption_text;
        public static final int choose_link_web_view = flipboard.app.R.id.choose_link_web_view;
        public static final int close_corner = flipboard.app.R.id.close_corner;
        public static final int comment_actions_layout = flipboard.app.R.id.comment_actions_layout;
        public static final int comment_avatar = flipboard.app.R.id.comment_avatar;
        public static final int comment_body = flipboard.app.R.id.comment_body;
        public static final int comment_downvote = flipboard.app.R.id.comment_downvote;
        public static final int comment_name = flipboard.app.R.id.comment_name;
        public static final int comment_removing_progress = flipboard.app.R.id.comment_removing_progress;
        public static final int comment_removing_status_layout = flipboard.app.R.id.comment_removing_status_layout;
        public static final int comment_response_header = flipboard.app.R.id.comment_response_header;
        public static final int comment_service_icon = flipboard.app.R.id.comment_service_icon;
        public static final int comment_stats = flipboard.app.R.id.comment_stats;
        public static final int comment_timestamp = flipboard.app.R.id.comment_timestamp;
        public static final int comment_upvote = flipboard.app.R.id.comment_upvote;
        public static final int community_group_contributor_item_avatar = flipboard.app.R.id.community_group_contributor_item_avatar;
        public static final int community_group_contributor_item_follow_button = flipboard.app.R.id.community_group_contributor_item_follow_button;
        public static final int community_group_contributor_item_subtitle = flipboard.app.R.id.community_group_contributor_item_subtitle;
        public static final int community_group_contributor_item_title = flipboard.app.R.id.community_group_contributor_item_title;
        public static final int confirm_email_confirm_button = flipboard.app.R.id.confirm_email_confirm_button;
        public static final int confirm_email_message = flipboard.app.R.id.confirm_email_message;
        public static final int confirm_email_title = flipboard.app.R.id.confirm_email_title;
        public static final int confirm_email_user_email = flipboard.app.R.id.confirm_email_user_email;
        public static final int content_drawer_row_default_layout = flipboard.app.R.id.content_drawer_row_default_layout;
        public static final int content_drawer_row_root = flipboard.app.R.id.content_drawer_row_root;
        public static final int debug_area = flipboard.app.R.id.debug_area;
        public static final int debug_area_label = flipboard.app.R.id.debug_area_label;
        public static final int debug_attachment = flipboard.app.R.id.debug_attachment;
        public static final int debug_description = flipboard.app.R.id.debug_description;
        public static final int debug_locale = flipboard.app.R.id.debug_locale;
        public static final int debug_report_bug = flipboard.app.R.id.debug_report_bug;
        public static final int debug_reporter = flipboard.app.R.id.debug_reporter;
        public static final int debug_repro = flipboard.app.R.id.debug_repro;
        public static final int debug_settings = flipboard.app.R.id.debug_settings;
        public static final int debug_summary = flipboard.app.R.id.debug_summary;
        public static final int debug_type = flipboard.app.R.id.debug_type;
        public static final int debug_username_loading = flipboard.app.R.id.debug_username_loading;
        public static final int debug_username_status = flipboard.app.R.id.debug_username_status;
        public static final int dimiss_button = flipboard.app.R.id.dimiss_button;
        public static final int edit_text = flipboard.app.R.id.edit_text;
        public static final int edu_module_background = flipboard.app.R.id.edu_module_background;
        public static final int edu_module_body = flipboard.app.R.id.edu_module_body;
        public static final int edu_module_button = flipboard.app.R.id.edu_module_button;
        public static final int edu_module_header_icon = flipboard.app.R.id.edu_module_header_icon;
        public static final int edu_module_title = flipboard.app.R.id.edu_module_title;
        /**
         * empty, like text, title, icon, image and toolbar further down, reads flipboard.app.R.id
         * and not android.R.id, so a view declared with an android: id of the same name does not
         * match Id.empty, and a view declared with the app's own empty id does not match
         * android.R.id.empty.
         */
        public static final int empty = flipboard.app.R.id.empty;
        public static final int empty_button = flipboard.app.R.id.empty_button;
        public static final int empty_title = flipboard.app.R.id.empty_title;
        public static final int explanation = flipboard.app.R.id.explanation;
        public static final int favorites_remove_icon = flipboard.app.R.id.favorites_remove_icon;
        public static final int favorites_reorder_icon = flipboard.app.R.id.favorites_reorder_icon;
        public static final int favorites_reorder_item_image = flipboard.app.R.id.favorites_reorder_item_image;
        public static final int favorites_reorder_item_title_icon = flipboard.app.R.id.favorites_reorder_item_title_icon;
        public static final int favorites_reorder_item_title_text = flipboard.app.R.id.favorites_reorder_item_title_text;
        public static final int firstSectionTile = flipboard.app.R.id.firstSectionTile;
        public static final int first_launch_cover_sign_in = flipboard.app.R.id.first_launch_cover_sign_in;
        public static final int first_launch_cover_swipe_or_sign_in = flipboard.app.R.id.first_launch_cover_swipe_or_sign_in;
        public static final int first_launch_flipboard_logo = flipboard.app.R.id.first_launch_flipboard_logo;
        public static final int first_run_categories_grid = flipboard.app.R.id.first_run_categories_grid;
        public static final int first_run_done_button = flipboard.app.R.id.first_run_done_button;
        public static final int first_run_terms = flipboard.app.R.id.first_run_terms;
        public static final int first_run_tile_image = flipboard.app.R.id.first_run_tile_image;
        public static final int first_run_tile_overlay = flipboard.app.R.id.first_run_tile_overlay;
        public static final int first_run_tile_title = flipboard.app.R.id.first_run_tile_title;
        public static final int flip_it_button = flipboard.app.R.id.flip_it_button;
        public static final int flip_ui_commentary = flipboard.app.R.id.flip_ui_commentary;
        public static final int flip_ui_layout = flipboard.app.R.id.flip_ui_layout;
        public static final int flip_ui_share_facebook = flipboard.app.R.id.flip_ui_share_facebook;
        public static final int flip_ui_share_twitter = flipboard.app.R.id.flip_ui_share_twitter;
        public static final int flipboard_api_requests = flipboard.app.R.id.flipboard_api_requests;
        public static final int flipboard_authenticator_scan_qr_code = flipboard.app.R.id.flipboard_authenticator_scan_qr_code;
        public static final int flipped_attribution_title = flipboard.app.R.id.flipped_attribution_title;
        /**
         * A view id; Drawable.follow_button carries the same name for an R.drawable id, so the two
         * are not interchangeable even though both are ints.
         */
        public static final int follow_button = flipboard.app.R.id.follow_button;
        public static final int followers_list_empty_state_button = flipboard.app.R.id.followers_list_empty_state_button;
        public static final int followers_list_empty_state_container = flipboard.app.R.id.followers_list_empty_state_container;
        public static final int followers_list_empty_state_description = flipboard.app.R.id.followers_list_empty_state_description;
        public static final int followers_list_empty_state_icon = flipboard.app.R.id.followers_list_empty_state_icon;
        public static final int followers_list_empty_state_title = flipboard.app.R.id.followers_list_empty_state_title;
        public static final int followers_list_recyclerview = flipboard.app.R.id.followers_list_recyclerview;
        public static final int fragment_container = flipboard.app.R.id.fragment_container;
        public static final int global_commentary_comment_overflow_count = flipboard.app.R.id.global_commentary_comment_overflow_count;
        public static final int global_commentary_remainder_display_message = flipboard.app.R.id.global_commentary_remainder_display_message;
        public static final int global_commentary_reply_to_thread_button_avatar = flipboard.app.R.id.global_commentary_reply_to_thread_button_avatar;
        public static final int global_commentary_reply_to_thread_button_badge = flipboard.app.R.id.global_commentary_reply_to_thread_button_badge;
        public static final int global_commentary_reply_to_thread_button_label = flipboard.app.R.id.global_commentary_reply_to_thread_button_label;
        public static final int global_commentary_show_more_progress_bar = flipboard.app.R.id.global_commentary_show_more_progress_bar;
        public static final int global_commentary_thread_overflow_count = flipboard.app.R.id.global_commentary_thread_overflow_count;
        public static final int global_commentary_thread_overflow_view = flipboard.app.R.id.global_commentary_thread_overflow_view;
        public static final int header_drop_arrow = flipboard.app.R.id.header_drop_arrow;
        public static final int header_title = flipboard.app.R.id.header_title;
        public static final int header_title_image = flipboard.app.R.id.header_title_image;
        public static final int home_carousel_header_edit_home = flipboard.app.R.id.home_carousel_header_edit_home;
        public static final int home_carousel_header_wrapper = flipboard.app.R.id.home_carousel_header_wrapper;
        public static final int home_carousel_title_slider = flipboard.app.R.id.home_carousel_title_slider;
        public static final int home_carousel_viewpager = flipboard.app.R.id.home_carousel_viewpager;
        public static final int host = flipboard.app.R.id.host;
        public static final int icon = flipboard.app.R.id.icon;
        public static final int icon_button_icon = flipboard.app.R.id.icon_button_icon;
        public static final int icon_button_loading_indicator = flipboard.app.R.id.icon_button_loading_indicator;
        public static final int icon_button_loading_text = flipboard.app.R.id.icon_button_loading_text;
        public static final int icon_button_loading_viewgroup = flipboard.app.R.id.icon_button_loading_viewgroup;
        public static final int icon_button_text = flipboard.app.R.id.icon_button_text;
        public static final int image = flipboard.app.R.id.image;
        /**
         * A view id for finding the bar inside an inflated tree; the same name in Layout2 reads
         * R.layout and is what gets inflated.
         */
        public static final int item_action_bar = flipboard.app.R.id.item_action_bar;
        public static final int item_action_bar_attribution = flipboard.app.R.id.item_action_bar_attribution;
        public static final int item_action_bar_caption = flipboard.app.R.id.item_action_bar_caption;
        public static final int item_action_bar_comment_box = flipboard.app.R.id.item_action_bar_comment_box;
        public static final int item_action_bar_flip_button = flipboard.app.R.id.item_action_bar_flip_button;
        public static final int item_action_bar_like_button = flipboard.app.R.id.item_action_bar_like_button;
        public static final int item_action_bar_more_button = flipboard.app.R.id.item_action_bar_more_button;
        public static final int item_action_bar_overflow = flipboard.app.R.id.item_action_bar_overflow;
        public static final int item_action_bar_social_text = flipboard.app.R.id.item_action_bar_social_text;
        public static final int item_album_topic_tag = flipboard.app.R.id.item_album_topic_tag;
        public static final int link_post_button = flipboard.app.R.id.link_post_button;
        public static final int listview_icon = flipboard.app.R.id.listview_icon;
        public static final int loading_indicator_spinner = flipboard.app.R.id.loading_indicator_spinner;
        public static final int loading_indicator_with_text = flipboard.app.R.id.loading_indicator_with_text;
        /**
         * A view id; StringRes.login_button is a string resource with the same name, and a caller
         * that passes this one to getString, or the string id to findViewById, compiles but asks
         * for a different kind of resource.
         */
        public static final int login_button = flipboard.app.R.id.login_button;
        public static final int magazine_action_privacy_toggle = flipboard.app.R.id.magazine_action_privacy_toggle;
        public static final int magazine_grid_header_text = flipboard.app.R.id.magazine_grid_header_text;
        public static final int magazine_tile_options = flipboard.app.R.id.magazine_tile_options;
        /**
         * The menu_ ids from here down to menu_view_on_web are R.id values, the kind compared
         * against MenuItem.getItemId when a menu item is selected.
         */
        public static final int menu_comment = flipboard.app.R.id.menu_comment;
        public static final int menu_flip = flipboard.app.R.id.menu_flip;
        public static final int menu_flip_compose = flipboard.app.R.id.menu_flip_compose;
        public static final int menu_like = flipboard.app.R.id.menu_like;
        public static final int menu_mark_unread = flipboard.app.R.id.menu_mark_unread;
        public static final int menu_read_later = flipboard.app.R.id.menu_read_later;
        public static final int menu_report = flipboard.app.R.id.menu_report;
        public static final int menu_save_image = flipboard.app.R.id.menu_save_image;
        public static final int menu_share_social = flipboard.app.R.id.menu_share_social;
        public static final int menu_share_system = flipboard.app.R.id.menu_share_system;
        public static final int menu_show_less_like_this = flipboard.app.R.id.menu_show_less_like_this;
        public static final int menu_view_on_web = flipboard.app.R.id.menu_view_on_web;
        public static final int metric_name = flipboard.app.R.id.metric_name;
        public static final int metric_value = flipboard.app.R.id.metric_value;
        public static final int mraid_container = flipboard.app.R.id.mraid_container;
        public static final int package_actions_flip = flipboard.app.R.id.package_actions_flip;
        public static final int package_actions_share = flipboard.app.R.id.package_actions_share;
        public static final int package_group_actions_see_more = flipboard.app.R.id.package_group_actions_see_more;
        public static final int package_group_header_subtitle = flipboard.app.R.id.package_group_header_subtitle;
        public static final int package_group_header_title = flipboard.app.R.id.package_group_header_title;
        public static final int package_item_intro_author_description = flipboard.app.R.id.package_item_intro_author_description;
        public static final int package_item_intro_author_name = flipboard.app.R.id.package_item_intro_author_name;
        public static final int package_item_intro_text = flipboard.app.R.id.package_item_intro_text;
        public static final int package_item_status_author = flipboard.app.R.id.package_item_status_author;
        public static final int package_item_status_author_container = flipboard.app.R.id.package_item_status_author_container;
        public static final int package_item_status_avatar = flipboard.app.R.id.package_item_status_avatar;
        public static final int package_item_status_number = flipboard.app.R.id.package_item_status_number;
        public static final int package_item_status_overflow = flipboard.app.R.id.package_item_status_overflow;
        public static final int package_item_status_service_icon = flipboard.app.R.id.package_item_status_service_icon;
        public static final int package_item_status_text = flipboard.app.R.id.package_item_status_text;
        public static final int package_item_status_timestamp = flipboard.app.R.id.package_item_status_timestamp;
        public static final int package_item_status_username = flipboard.app.R.id.package_item_status_username;
        public static final int package_sponsor_header_icon = flipboard.app.R.id.package_sponsor_header_icon;
        public static final int package_sponsor_header_name = flipboard.app.R.id.package_sponsor_header_name;
        public static final int password = flipboard.app.R.id.password;
        public static final int persistent_video_ad_caption = flipboard.app.R.id.persistent_video_ad_caption;
        public static final int persistent_video_ad_cta = flipboard.app.R.id.persistent_video_ad_cta;
        public static final int persistent_video_ad_dismiss = flipboard.app.R.id.persistent_video_ad_dismiss;
        public static final int persistent_video_ad_label = flipboard.app.R.id.persistent_video_ad_label;
        public static final int persistent_video_ad_progress = flipboard.app.R.id.persistent_video_ad_progress;
        public static final int persistent_video_ad_video_container = flipboard.app.R.id.persistent_video_ad_video_container;
        public static final int persistent_video_ad_video_loading_indicator = flipboard.app.R.id.persistent_video_ad_video_loading_indicator;
        public static final int persistent_video_ad_video_play_button = flipboard.app.R.id.persistent_video_ad_video_play_button;
        public static final int persistent_video_ad_video_player_view = flipboard.app.R.id.persistent_video_ad_video_player_view;
        public static final int pin_button = flipboard.app.R.id.pin_button;
        public static final int pin_input = flipboard.app.R.id.pin_input;
        public static final int preference_contextual_help = flipboard.app.R.id.preference_contextual_help;
        public static final int progress_bar = flipboard.app.R.id.progress_bar;
        public static final int read_count = flipboard.app.R.id.read_count;
        public static final int related_magazines_grid = flipboard.app.R.id.related_magazines_grid;
        public static final int removed_text = flipboard.app.R.id.removed_text;
        public static final int result_icon = flipboard.app.R.id.result_icon;
        public static final int retweet_icon = flipboard.app.R.id.retweet_icon;
        public static final int road_block_logo = flipboard.app.R.id.road_block_logo;
        public static final int root_container = flipboard.app.R.id.root_container;
        public static final int row_notification_attribution_badge = flipboard.app.R.id.row_notification_attribution_badge;
        public static final int row_notification_author_avatar = flipboard.app.R.id.row_notification_author_avatar;
        public static final int row_notification_follow_button = flipboard.app.R.id.row_notification_follow_button;
        public static final int row_notification_indicator_view = flipboard.app.R.id.row_notification_indicator_view;
        public static final int row_notification_item_image = flipboard.app.R.id.row_notification_item_image;
        public static final int row_notification_reply_button = flipboard.app.R.id.row_notification_reply_button;
        public static final int row_notification_text = flipboard.app.R.id.row_notification_text;
        public static final int row_notification_title_text = flipboard.app.R.id.row_notification_title_text;
        public static final int search_auto_suggest_icon = flipboard.app.R.id.search_auto_suggest_icon;
        public static final int search_auto_suggest_text = flipboard.app.R.id.search_auto_suggest_text;
        public static final int search_edit_text = flipboard.app.R.id.search_edit_text;
        public static final int search_suggested_header_clear_text = flipboard.app.R.id.search_suggested_header_clear_text;
        public static final int search_suggested_header_title_text = flipboard.app.R.id.search_suggested_header_title_text;
        public static final int search_suggested_item_text_view = flipboard.app.R.id.search_suggested_item_text_view;
        public static final int secondSectionTile = flipboard.app.R.id.secondSectionTile;
        public static final int section_block_user_toggle = flipboard.app.R.id.section_block_user_toggle;
        public static final int section_button = flipboard.app.R.id.section_button;
        public static final int section_cover_author = flipboard.app.R.id.section_cover_author;
        public static final int section_cover_background_image = flipboard.app.R.id.section_cover_background_image;
        public static final int section_cover_bottom_gradient = flipboard.app.R.id.section_cover_bottom_gradient;
        public static final int section_cover_contributor_avatars = flipboard.app.R.id.section_cover_contributor_avatars;
        public static final int section_cover_contributors_info = flipboard.app.R.id.section_cover_contributors_info;
        public static final int section_cover_info = flipboard.app.R.id.section_cover_info;
        public static final int section_cover_invite_contributors = flipboard.app.R.id.section_cover_invite_contributors;
        public static final int section_cover_metric_bar = flipboard.app.R.id.section_cover_metric_bar;
        public static final int section_cover_privacy_icon = flipboard.app.R.id.section_cover_privacy_icon;
        public static final int section_cover_subtitle = flipboard.app.R.id.section_cover_subtitle;
        public static final int section_cover_title = flipboard.app.R.id.section_cover_title;
        public static final int section_edit_magazine = flipboard.app.R.id.section_edit_magazine;
        public static final int section_flip_into = flipboard.app.R.id.section_flip_into;
        public static final int section_item_prominence_override = flipboard.app.R.id.section_item_prominence_override;
        public static final int section_link_author = flipboard.app.R.id.section_link_author;
        public static final int section_link_content = flipboard.app.R.id.section_link_content;
        public static final int section_link_description = flipboard.app.R.id.section_link_description;
        public static final int section_link_image = flipboard.app.R.id.section_link_image;
        public static final int section_link_name = flipboard.app.R.id.section_link_name;
        public static final int section_mute_user = flipboard.app.R.id.section_mute_user;
        public static final int section_open_search = flipboard.app.R.id.section_open_search;
        public static final int section_remove_self_as_contributor = flipboard.app.R.id.section_remove_self_as_contributor;
        public static final int section_report_user = flipboard.app.R.id.section_report_user;
        public static final int section_share_section = flipboard.app.R.id.section_share_section;
        public static final int section_sync_offline = flipboard.app.R.id.section_sync_offline;
        public static final int section_to_top = flipboard.app.R.id.section_to_top;
        public static final int section_view_flipview = flipboard.app.R.id.section_view_flipview;
        public static final int section_view_scrubber = flipboard.app.R.id.section_view_scrubber;
        public static final int service_button = flipboard.app.R.id.service_button;
        public static final int service_login_native_help = flipboard.app.R.id.service_login_native_help;
        public static final int service_prompt_name = flipboard.app.R.id.service_prompt_name;
        public static final int service_prompt_text1 = flipboard.app.R.id.service_prompt_text1;
        public static final int service_prompt_text2 = flipboard.app.R.id.service_prompt_text2;
        public static final int settings_click_row_footer = flipboard.app.R.id.settings_click_row_footer;
        public static final int settings_click_row_text = flipboard.app.R.id.settings_click_row_text;
        public static final int share = flipboard.app.R.id.share;
        public static final int sign_in_link = flipboard.app.R.id.sign_in_link;
        public static final int simple_post_item_attribution = flipboard.app.R.id.simple_post_item_attribution;
        public static final int simple_post_item_commentary_count = flipboard.app.R.id.simple_post_item_commentary_count;
        public static final int simple_post_item_commentary_icon = flipboard.app.R.id.simple_post_item_commentary_icon;
        public static final int simple_post_item_image = flipboard.app.R.id.simple_post_item_image;
        public static final int simple_post_item_publisher = flipboard.app.R.id.simple_post_item_publisher;
        public static final int simple_post_item_separator = flipboard.app.R.id.simple_post_item_separator;
        public static final int simple_post_item_title = flipboard.app.R.id.simple_post_item_title;
        public static final int simple_post_item_toolbar = flipboard.app.R.id.simple_post_item_toolbar;
        public static final int simple_post_item_topic_flip_button = flipboard.app.R.id.simple_post_item_topic_flip_button;
        public static final int simple_post_item_touch_feedback = flipboard.app.R.id.simple_post_item_touch_feedback;
        public static final int social_bar = flipboard.app.R.id.social_bar;
        public static final int source = flipboard.app.R.id.source;
        public static final int storyboard_album_button = flipboard.app.R.id.storyboard_album_button;
        public static final int storyboard_album_item_button = flipboard.app.R.id.storyboard_album_item_button;
        public static final int storyboard_album_subtitle = flipboard.app.R.id.storyboard_album_subtitle;
        public static final int storyboard_album_title = flipboard.app.R.id.storyboard_album_title;
        public static final int sub_title_text = flipboard.app.R.id.sub_title_text;
        public static final int subhead = flipboard.app.R.id.subhead;
        public static final int subhead_divider = flipboard.app.R.id.subhead_divider;
        public static final int subscribe_link = flipboard.app.R.id.subscribe_link;
        public static final int text = flipboard.app.R.id.text;
        public static final int thirdSectionTile = flipboard.app.R.id.thirdSectionTile;
        public static final int tile_gradient = flipboard.app.R.id.tile_gradient;
        public static final int title = flipboard.app.R.id.title;
        public static final int title_text = flipboard.app.R.id.title_text;
        public static final int toc_grid_tile_gradient_overlay = flipboard.app.R.id.toc_grid_tile_gradient_overlay;
        public static final int toc_grid_tile_hover_title_1 = flipboard.app.R.id.toc_grid_tile_hover_title_1;
        public static final int toc_grid_tile_hover_title_2 = flipboard.app.R.id.toc_grid_tile_hover_title_2;
        public static final int toc_grid_tile_hover_title_3 = flipboard.app.R.id.toc_grid_tile_hover_title_3;
        public static final int toc_grid_tile_hover_views_stub = flipboard.app.R.id.toc_grid_tile_hover_views_stub;
        public static final int toc_grid_tile_image = flipboard.app.R.id.toc_grid_tile_image;
        public static final int toc_grid_tile_spinner = flipboard.app.R.id.toc_grid_tile_spinner;
        public static final int toc_grid_tile_subtitle = flipboard.app.R.id.toc_grid_tile_subtitle;
        public static final int toc_grid_tile_title = flipboard.app.R.id.toc_grid_tile_title;
        public static final int toc_page_account = flipboard.app.R.id.toc_page_account;
        public static final int toc_page_avatar = flipboard.app.R.id.toc_page_avatar;
        public static final int toc_page_notifications_badge = flipboard.app.R.id.toc_page_notifications_badge;
        public static final int toc_page_notifications_container = flipboard.app.R.id.toc_page_notifications_container;
        public static final int toc_page_refresh = flipboard.app.R.id.toc_page_refresh;
        public static final int toc_page_search = flipboard.app.R.id.toc_page_search;
        public static final int toc_page_sections_container = flipboard.app.R.id.toc_page_sections_container;
        public static final int toc_page_user_info = flipboard.app.R.id.toc_page_user_info;
        public static final int toc_page_user_name = flipboard.app.R.id.toc_page_user_name;
        public static final int toolbar = flipboard.app.R.id.toolbar;
        public static final int toolbar_up_text = flipboard.app.R.id.toolbar_up_text;
        public static final int toptext = flipboard.app.R.id.toptext;
        public static final int toptext_suffix = flipboard.app.R.id.toptext_suffix;
        public static final int triangle = flipboard.app.R.id.triangle;
        public static final int unreadCount = flipboard.app.R.id.unreadCount;
        public static final int update_password_button = flipboard.app.R.id.update_password_button;
        public static final int update_password_existing = flipboard.app.R.id.update_password_existing;
        public static final int update_password_new = flipboard.app.R.id.update_password_new;
        public static final int user_list_follower_count = flipboard.app.R.id.user_list_follower_count;
        public static final int user_list_row_avatar = flipboard.app.R.id.user_list_row_avatar;
        public static final int user_list_row_description = flipboard.app.R.id.user_list_row_description;
        public static final int user_list_row_title = flipboard.app.R.id.user_list_row_title;
        public static final int user_list_view = flipboard.app.R.id.user_list_view;
        public static final int username = flipboard.app.R.id.username;
        public static final int vast_call_to_action = flipboard.app.R.id.vast_call_to_action;
        public static final int vast_video_caption = flipboard.app.R.id.vast_video_caption;
        public static final int vast_video_label = flipboard.app.R.id.vast_video_label;
        public static final int verified_image = flipboard.app.R.id.verified_image;
        public static final int video_container = flipboard.app.R.id.video_container;
        public static final int video_landscape_layout = flipboard.app.R.id.video_landscape_layout;
        public static final int video_play_button = flipboard.app.R.id.video_play_button;
        public static final int web_loading_progress = flipboard.app.R.id.web_loading_progress;
        public static final int web_preview = flipboard.app.R.id.web_preview;
        public static final int web_view = flipboard.app.R.id.web_view;
    }

    /**
     * An R.integer id, read with Resources.getInteger, which returns the int declared for the
     * current configuration.
     */
    public static final class IntegerRes {
        public static final int rss_text_scale = flipboard.app.R.integer.rss_text_scale;
    }

    /**
     * Ids from R.layout, the kind of value taken by LayoutInflater.inflate or
     * Activity.setContentView. Layout ids are spread over Layout, Layout2 and LayoutRes, and these
     * five are declared in neither of the other two, so pull_to_refresh and pull_to_load_more, for
     * instance, can be reached only as Layout fields.
     */
    public static final class Layout {
        public static final int package_item_status_small = flipboard.app.R.layout.package_item_status_small;
        public static final int package_sponsor_header = flipboard.app.R.layout.package_sponsor_header;
        public static final int pull_to_load_more = flipboard.app.R.layout.pull_to_load_more;
        public static final int pull_to_refresh = flipboard.app.R.layout.pull_to_refresh;
        public static final int section_with_scrubber = flipboard.app.R.layout.section_with_scrubber;
    }

    /**
     * The largest R.layout table here. When inflated with LayoutInflater.inflate(id, parent,
     * false), the layout takes its layout params from parent without being added to it; with true
     * it is attached at once and inflate returns the parent instead. Its one overlap with
     * LayoutRes is commentary_viewholder_comment_overflow, read from the same source field.
     */
    public static final class Layout2 {
        public static final int action_list_info_header = flipboard.app.R.layout.action_list_info_header;
        public static final int actionbar_home_button_sstream = flipboard.app.R.layout.actionbar_home_button_sstream;
        public static final int actionbar_home_button_sstream_inverted = flipboard.app.R.layout.actionbar_home_button_sstream_inverted;
        public static final int activity_web_view = flipboard.app.R.layout.activity_web_view;
        public static final int attribution_button_with_text = flipboard.app.R.layout.attribution_button_with_text;
        public static final int attribution_item_small = flipboard.app.R.layout.attribution_item_small;
        public static final int audio_item_core = flipboard.app.R.layout.audio_item_core;
        public static final int audio_item_land = flipboard.app.R.layout.audio_item_land;
        public static final int basic_edittext_dialog = flipboard.app.R.layout.basic_edittext_dialog;
        public static final int bottom_nav_ui = flipboard.app.R.layout.bottom_nav_ui;
        public static final int bottom_nav_view = flipboard.app.R.layout.bottom_nav_view;
        /**
         * A layout id; Id.bottom_sheet_content_view reads R.id, so that field finds a view while
         * this one is inflated.
         */
        public static final int bottom_sheet_content_view = flipboard.app.R.layout.bottom_sheet_content_view;
        /**
         * Also declared in LayoutRes from the same source field, so Layout2 and LayoutRes give the
         * same id for this name.
         */
        public static final int commentary_viewholder_comment_overflow = flipboard.app.R.layout.commentary_viewholder_comment_overflow;
        public static final int community_group_contributor_item = flipboard.app.R.layout.community_group_contributor_item;
        public static final int content_drawer_brick_item = flipboard.app.R.layout.content_drawer_brick_item;
        public static final int content_drawer_row_account = flipboard.app.R.layout.content_drawer_row_account;
        public static final int content_drawer_row_bricks = flipboard.app.R.layout.content_drawer_row_bricks;
        public static final int content_drawer_row_default = flipboard.app.R.layout.content_drawer_row_default;
        public static final int content_drawer_row_guideswitcher = flipboard.app.R.layout.content_drawer_row_guideswitcher;
        public static final int content_drawer_row_header = flipboard.app.R.layout.content_drawer_row_header;
        public static final int content_drawer_row_header_with_guide_switcher = flipboard.app.R.layout.content_drawer_row_header_with_guide_switcher;
        public static final int content_drawer_row_loading = flipboard.app.R.layout.content_drawer_row_loading;
        public static final int content_drawer_row_notification = flipboard.app.R.layout.content_drawer_row_notification;
        public static final int content_drawer_row_search_header = flipboard.app.R.layout.content_drawer_row_search_header;
        public static final int detail_item_flipmag = flipboard.app.R.layout.detail_item_flipmag;
        public static final int detail_item_flipmag_tablet = flipboard.app.R.layout.detail_item_flipmag_tablet;
        public static final int detail_item_image = flipboard.app.R.layout.detail_item_image;
        public static final int detail_item_video = flipboard.app.R.layout.detail_item_video;
        public static final int detail_item_web = flipboard.app.R.layout.detail_item_web;
        public static final int detail_item_web_tablet = flipboard.app.R.layout.detail_item_web_tablet;
        public static final int empty_magazine = flipboard.app.R.layout.empty_magazine;
        public static final int favorites_reorder_item_view = flipboard.app.R.layout.favorites_reorder_item_view;
        public static final int first_launch_cover_categories = flipboard.app.R.layout.first_launch_cover_categories;
        public static final int first_run_category_tile = flipboard.app.R.layout.first_run_category_tile;
        public static final int first_run_pick_categories = flipboard.app.R.layout.first_run_pick_categories;
        public static final int flagged_item = flipboard.app.R.layout.flagged_item;
        public static final int flip_ui = flipboard.app.R.layout.flip_ui;
        public static final int flipboard_authenticator = flipboard.app.R.layout.flipboard_authenticator;
        public static final int followers_list = flipboard.app.R.layout.followers_list;
        public static final int generic_education_view = flipboard.app.R.layout.generic_education_view;
        public static final int home_carousel = flipboard.app.R.layout.home_carousel;
        public static final int icon_button = flipboard.app.R.layout.icon_button;
        /**
         * A layout id; Id.item_action_bar has the same name but reads R.id.
         */
        public static final int item_action_bar = flipboard.app.R.layout.item_action_bar;
        public static final int item_activity = flipboard.app.R.layout.item_activity;
        public static final int item_ad = flipboard.app.R.layout.item_ad;
        public static final int item_album = flipboard.app.R.layout.item_album;
        public static final int item_album_image_tablet = flipboard.app.R.layout.item_album_image_tablet;
        public static final int item_autoplay_video = flipboard.app.R.layout.item_autoplay_video;
        public static final int item_follow_discovery_list = flipboard.app.R.layout.item_follow_discovery_list;
        public static final int item_image_phone = flipboard.app.R.layout.item_image_phone;
        public static final int item_image_tablet = flipboard.app.R.layout.item_image_tablet;
        public static final int item_list_tablet = flipboard.app.R.layout.item_list_tablet;
        public static final int item_mraid_ad = flipboard.app.R.layout.item_mraid_ad;
        public static final int item_native_ad = flipboard.app.R.layout.item_native_ad;
        public static final int item_pagebox_grid = flipboard.app.R.layout.item_pagebox_grid;
        public static final int item_pagebox_list = flipboard.app.R.layout.item_pagebox_list;
        public static final int item_pagebox_paginated_carousel = flipboard.app.R.layout.item_pagebox_paginated_carousel;
        public static final int item_post_enumerated = flipboard.app.R.layout.item_post_enumerated;
        public static final int item_rate_me = flipboard.app.R.layout.item_rate_me;
        public static final int item_status = flipboard.app.R.layout.item_status;
        public static final int item_video_ad = flipboard.app.R.layout.item_video_ad;
        public static final int left_drawer_listview = flipboard.app.R.layout.left_drawer_listview;
        public static final int magazine_grid_header = flipboard.app.R.layout.magazine_grid_header;
        public static final int no_content = flipboard.app.R.layout.no_content;
        public static final int notifications_network_error = flipboard.app.R.layout.notifications_network_error;
        public static final int notifications_shared_with_you_row = flipboard.app.R.layout.notifications_shared_with_you_row;
        public static final int nyt_roadblock = flipboard.app.R.layout.nyt_roadblock;
        public static final int package_actions = flipboard.app.R.layout.package_actions;
        public static final int package_divider = flipboard.app.R.layout.package_divider;
        public static final int package_group_actions = flipboard.app.R.layout.package_group_actions;
        public static final int package_group_header = flipboard.app.R.layout.package_group_header;
        public static final int package_item_intro = flipboard.app.R.layout.package_item_intro;
        public static final int persistent_video_ad = flipboard.app.R.layout.persistent_video_ad;
        public static final int pin_screen = flipboard.app.R.layout.pin_screen;
        public static final int preference_contextual_help_button = flipboard.app.R.layout.preference_contextual_help_button;
        public static final int preference_switch_layout = flipboard.app.R.layout.preference_switch_layout;
        public static final int privacy_item = flipboard.app.R.layout.privacy_item;
        public static final int profile_metric_bar_item = flipboard.app.R.layout.profile_metric_bar_item;
        public static final int progress_bar_layout = flipboard.app.R.layout.progress_bar_layout;
        public static final int progress_layout = flipboard.app.R.layout.progress_layout;
        public static final int search_auto_suggest = flipboard.app.R.layout.search_auto_suggest;
        public static final int search_suggested_header = flipboard.app.R.layout.search_suggested_header;
        public static final int search_suggested_item = flipboard.app.R.layout.search_suggested_item;
        public static final int section_cover = flipboard.app.R.layout.section_cover;
        public static final int section_link_item_core = flipboard.app.R.layout.section_link_item_core;
        public static final int section_link_item_land = flipboard.app.R.layout.section_link_item_land;
        public static final int service_login_native = flipboard.app.R.layout.service_login_native;
        public static final int service_login_web = flipboard.app.R.layout.service_login_web;
        public static final int service_login_web_dialog = flipboard.app.R.layout.service_login_web_dialog;
        public static final int settings_click_row = flipboard.app.R.layout.settings_click_row;
        public static final int simple_post_item = flipboard.app.R.layout.simple_post_item;
        public static final int simple_post_item_toolbar_inverted = flipboard.app.R.layout.simple_post_item_toolbar_inverted;
        public static final int source_profile_search_result = flipboard.app.R.layout.source_profile_search_result;
        public static final int storyboard_album_footer = flipboard.app.R.layout.storyboard_album_footer;
        public static final int tablet_cover_page = flipboard.app.R.layout.tablet_cover_page;
        public static final int tablet_toc = flipboard.app.R.layout.tablet_toc;
        public static final int toast_layout = flipboard.app.R.layout.toast_layout;
        public static final int toolbar_up_to_flipboard = flipboard.app.R.layout.toolbar_up_to_flipboard;
        public static final int update_password = flipboard.app.R.layout.update_password;
        public static final int user_list = flipboard.app.R.layout.user_list;
        public static final int user_list_row = flipboard.app.R.layout.user_list_row;
        public static final int user_list_row_follower_count = flipboard.app.R.layout.user_list_row_follower_count;
        public static final int user_list_row_loading = flipboard.app.R.layout.user_list_row_loading;
        public static final int vast_label = flipboard.app.R.layout.vast_label;
        public static final int video_landscape = flipboard.app.R.layout.video_landscape;
        public static final int youtube_player = flipboard.app.R.layout.youtube_player;
    }

    /**
     * Six commentary_viewholder_ layouts from R.layout. Only
     * commentary_viewholder_comment_overflow is also in Layout2; the other five are declared here
     * alone.
     */
    public static final class LayoutRes {
        public static final int commentary_viewholder_comment = flipboard.app.R.layout.commentary_viewholder_comment;
        public static final int commentary_viewholder_comment_overflow = flipboard.app.R.layout.commentary_viewholder_comment_overflow;
        public static final int commentary_viewholder_header = flipboard.app.R.layout.commentary_viewholder_header;
        public static final int commentary_viewholder_related_magazines = flipboard.app.R.layout.commentary_viewholder_related_magazines;
        public static final int commentary_viewholder_reply_to_thread_button = flipboard.app.R.layout.commentary_viewholder_reply_to_thread_button;
        public static final int commentary_viewholder_thread_overflow = flipboard.app.R.layout.commentary_viewholder_thread_overflow;
    }

    /**
     * Ids from R.menu, the kind of value taken by MenuInflater.inflate to fill a Menu. The items
     * inside a menu carry R.id values, which is why selected items are compared against ids from
     * Id and not from this class.
     */
    public static final class Menus {
        public static final int requests_log = flipboard.app.R.menu.requests_log;
        public static final int social_actions = flipboard.app.R.menu.social_actions;
        public static final int url_actions = flipboard.app.R.menu.url_actions;
    }

    /**
     * Lower-case string class with one id that StringRes does not declare. When text is read with
     * Context.getString(id, args), the args go through String.format in the current locale, so if
     * the text holds format specifiers, the number and types of args have to fit them or
     * formatting fails at run time with an IllegalFormatException.
     */
    public static final class string {
        public static final int sso_access_token_format_twitter = flipboard.app.R.string.sso_access_token_format_twitter;
    }

    /**
     * Ids from R.string, read with Context.getString or Resources.getString; getString(id, args)
     * formats the text with String.format in the current locale. Pairs such as
     * profile_metric_likes_singular and profile_metric_likes_plural, or n_magazine and
     * n_magazines, are two plain R.string entries rather than one R.plurals entry, so
     * Resources.getQuantityString cannot pick between them; whichever of the pair is shown is
     * chosen by the calling code.
     */
    public static final class StringRes {
        public static final int action_sheet_add_to_home = flipboard.app.R.string.action_sheet_add_to_home;
        public static final int action_sheet_delete_section = flipboard.app.R.string.action_sheet_delete_section;
        public static final int action_sheet_delete_subtitle_format = flipboard.app.R.string.action_sheet_delete_subtitle_format;
        public static final int action_sheet_edit_section_format = flipboard.app.R.string.action_sheet_edit_section_format;
        public static final int action_sheet_edit_sources = flipboard.app.R.string.action_sheet_edit_sources;
        public static final int action_sheet_move_to_top = flipboard.app.R.string.action_sheet_move_to_top;
        public static final int action_sheet_remove_comment = flipboard.app.R.string.action_sheet_remove_comment;
        public static final int action_sheet_remove_from_home = flipboard.app.R.string.action_sheet_remove_from_home;
        public static final int action_sheet_remove_from_home_subtitle_format = flipboard.app.R.string.action_sheet_remove_from_home_subtitle_format;
        public static final int action_sheet_reset_cover = flipboard.app.R.string.action_sheet_reset_cover;
        public static final int activity_to_resolve_email_intent_not_found = flipboard.app.R.string.activity_to_resolve_email_intent_not_found;
        public static final int activity_to_resolve_intent_not_found = flipboard.app.R.string.activity_to_resolve_intent_not_found;
        public static final int add_another = flipboard.app.R.string.add_another;
        public static final int add_button = flipboard.app.R.string.add_button;
        public static final int add_more_favorites_title = flipboard.app.R.string.add_more_favorites_title;
        public static final int add_more_search_title = flipboard.app.R.string.add_more_search_title;
        public static final int add_section_msg = flipboard.app.R.string.add_section_msg;
        public static final int add_section_msg_format = flipboard.app.R.string.add_section_msg_format;
        public static final int add_section_title = flipboard.app.R.string.add_section_title;
        public static final int are_you_sure = flipboard.app.R.string.are_you_sure;
        public static final int articles = flipboard.app.R.string.articles;
        public static final int attribution_inline_activity_separator = flipboard.app.R.string.attribution_inline_activity_separator;
        public static final int autoplay_video_always = flipboard.app.R.string.autoplay_video_always;
        public static final int autoplay_video_never = flipboard.app.R.string.autoplay_video_never;
        public static final int back_button = flipboard.app.R.string.back_button;
        public static final int block_user_with_name = flipboard.app.R.string.block_user_with_name;
        public static final int cancel_button = flipboard.app.R.string.cancel_button;
        public static final int change_password = flipboard.app.R.string.change_password;
        public static final int comment_single_inline_format = flipboard.app.R.string.comment_single_inline_format;
        public static final int comments_multiple_inline_format = flipboard.app.R.string.comments_multiple_inline_format;
        public static final int community_group_all_members = flipboard.app.R.string.community_group_all_members;
        public static final int community_group_experts = flipboard.app.R.string.community_group_experts;
        public static final int compose_upload_failed_title = flipboard.app.R.string.compose_upload_failed_title;
        public static final int compose_url_shorten_error = flipboard.app.R.string.compose_url_shorten_error;
        public static final int confirm_button = flipboard.app.R.string.confirm_button;
        public static final int confirm_email_follow_up_prompt_alert_message = flipboard.app.R.string.confirm_email_follow_up_prompt_alert_message;
        public static final int confirm_email_follow_up_prompt_alert_title = flipboard.app.R.string.confirm_email_follow_up_prompt_alert_title;
        public static final int confirm_sign_out_msg_flipboard = flipboard.app.R.string.confirm_sign_out_msg_flipboard;
        public static final int confirm_sign_out_title_format = flipboard.app.R.string.confirm_sign_out_title_format;
        public static final int content_guide_notifications_section_display_name = flipboard.app.R.string.content_guide_notifications_section_display_name;
        public static final int content_guide_title = flipboard.app.R.string.content_guide_title;
        public static final int continue_button = flipboard.app.R.string.continue_button;
        public static final int contributor_magazines_title = flipboard.app.R.string.contributor_magazines_title;
        public static final int copy_button = flipboard.app.R.string.copy_button;
        public static final int create_account_prompt_smart_magazines = flipboard.app.R.string.create_account_prompt_smart_magazines;
        public static final int create_account_prompt_title = flipboard.app.R.string.create_account_prompt_title;
        public static final int custom = flipboard.app.R.string.custom;
        public static final int default_button = flipboard.app.R.string.default_button;
        public static final int delete_button = flipboard.app.R.string.delete_button;
        public static final int delete_section_alert_message_format = flipboard.app.R.string.delete_section_alert_message_format;
        public static final int delete_section_alert_title = flipboard.app.R.string.delete_section_alert_title;
        public static final int done_button = flipboard.app.R.string.done_button;
        public static final int dot_separator = flipboard.app.R.string.dot_separator;
        public static final int downvoted_label = flipboard.app.R.string.downvoted_label;
        public static final int edit_magazine_error_message = flipboard.app.R.string.edit_magazine_error_message;
        public static final int edit_magazine_title = flipboard.app.R.string.edit_magazine_title;
        public static final int editing_magazine_progress_text = flipboard.app.R.string.editing_magazine_progress_text;
        public static final int edu_how_to_add_magazines_later = flipboard.app.R.string.edu_how_to_add_magazines_later;
        public static final int edu_want_to_add_another_magazine = flipboard.app.R.string.edu_want_to_add_another_magazine;
        public static final int email_campaign_path_prefix = flipboard.app.R.string.email_campaign_path_prefix;
        public static final int enter_app_version = flipboard.app.R.string.enter_app_version;
        public static final int enter_dfp_unit_id = flipboard.app.R.string.enter_dfp_unit_id;
        public static final int enter_url = flipboard.app.R.string.enter_url;
        public static final int error_player = flipboard.app.R.string.error_player;
        public static final int explore_page_name = flipboard.app.R.string.explore_page_name;
        public static final int favorite_error_title = flipboard.app.R.string.favorite_error_title;
        public static final int favorited_this_inline_n_people_format = flipboard.app.R.string.favorited_this_inline_n_people_format;
        public static final int favorited_this_inline_n_person_format = flipboard.app.R.string.favorited_this_inline_n_person_format;
        public static final int find_friends_no_internet_text = flipboard.app.R.string.find_friends_no_internet_text;
        public static final int find_friends_request_error_text = flipboard.app.R.string.find_friends_request_error_text;
        public static final int find_your_passion_title = flipboard.app.R.string.find_your_passion_title;
        public static final int find_your_passion_title_intl = flipboard.app.R.string.find_your_passion_title_intl;
        public static final int first_launch_category_picker_terms_format = flipboard.app.R.string.first_launch_category_picker_terms_format;
        public static final int first_launch_reminder_message = flipboard.app.R.string.first_launch_reminder_message;
        public static final int first_launch_reminder_title = flipboard.app.R.string.first_launch_reminder_title;
        public static final int fl_account_edit_title = flipboard.app.R.string.fl_account_edit_title;
        public static final int fl_account_login_failed_offline_message = flipboard.app.R.string.fl_account_login_failed_offline_message;
        public static final int fl_account_reason_invalid_email = flipboard.app.R.string.fl_account_reason_invalid_email;
        public static final int fl_account_reason_required = flipboard.app.R.string.fl_account_reason_required;
        public static final int flag_inappropriate = flipboard.app.R.string.flag_inappropriate;
        public static final int flemail_campaign_path_prefix = flipboard.app.R.string.flemail_campaign_path_prefix;
        public static final int flip_error_delete_failed = flipboard.app.R.string.flip_error_delete_failed;
        public static final int flip_error_generic = flipboard.app.R.string.flip_error_generic;
        public static final int flip_error_offline = flipboard.app.R.string.flip_error_offline;
        public static final int flip_up_to_load_more = flipboard.app.R.string.flip_up_to_load_more;
        public static final int flipboard_account_username_placeholder_text = flipboard.app.R.string.flipboard_account_username_placeholder_text;
        public static final int flipboard_app_title = flipboard.app.R.string.flipboard_app_title;
        public static final int flipboard_username_format = flipboard.app.R.string.flipboard_username_format;
        public static final int flipped_by_user_format = flipboard.app.R.string.flipped_by_user_format;
        public static final int flipped_by_user_in_magazine_format = flipboard.app.R.string.flipped_by_user_in_magazine_format;
        public static final int flipped_by_user_in_magazine_tablet_format = flipboard.app.R.string.flipped_by_user_in_magazine_tablet_format;
        public static final int flipped_into_format = flipboard.app.R.string.flipped_into_format;
        public static final int follow_empty_flipboard_suggestions = flipboard.app.R.string.follow_empty_flipboard_suggestions;
        public static final int follow_empty_social_network_suggestions_format = flipboard.app.R.string.follow_empty_social_network_suggestions_format;
        public static final int follow_empty_suggestions_from_email = flipboard.app.R.string.follow_empty_suggestions_from_email;
        public static final int follow_invite_email_body_html = flipboard.app.R.string.follow_invite_email_body_html;
        public static final int follow_invite_email_subject = flipboard.app.R.string.follow_invite_email_subject;
        public static final int follow_invite_friends_button = flipboard.app.R.string.follow_invite_friends_button;
        public static final int follow_not_logged_in_to_social_network_format = flipboard.app.R.string.follow_not_logged_in_to_social_network_format;
        public static final int follow_someone_else_empty_followers_list = flipboard.app.R.string.follow_someone_else_empty_followers_list;
        public static final int follower_header_view_placeholder_format = flipboard.app.R.string.follower_header_view_placeholder_format;
        public static final int follower_header_view_placeholder_singular = flipboard.app.R.string.follower_header_view_placeholder_singular;
        public static final int follower_list_magazine_my_followers_plural_format = flipboard.app.R.string.follower_list_magazine_my_followers_plural_format;
        public static final int follower_list_magazine_my_followers_singular = flipboard.app.R.string.follower_list_magazine_my_followers_singular;
        public static final int follower_list_magazine_other_followers_plural_format = flipboard.app.R.string.follower_list_magazine_other_followers_plural_format;
        public static final int follower_list_magazine_other_followers_singular_format = flipboard.app.R.string.follower_list_magazine_other_followers_singular_format;
        public static final int following_title = flipboard.app.R.string.following_title;
        public static final int franchise_hidden_success_subtitle_format = flipboard.app.R.string.franchise_hidden_success_subtitle_format;
        public static final int franchise_hidden_success_title = flipboard.app.R.string.franchise_hidden_success_title;
        public static final int generic_login_err_msg = flipboard.app.R.string.generic_login_err_msg;
        public static final int generic_login_err_title = flipboard.app.R.string.generic_login_err_title;
        public static final int generic_social_error_message_generic = flipboard.app.R.string.generic_social_error_message_generic;
        public static final int generic_unauthorized_err_msg = flipboard.app.R.string.generic_unauthorized_err_msg;
        public static final int google_sign_in_error_aborted = flipboard.app.R.string.google_sign_in_error_aborted;
        public static final int hidden_item_text_hidden = flipboard.app.R.string.hidden_item_text_hidden;
        public static final int hidden_item_text_marked_inappropriate = flipboard.app.R.string.hidden_item_text_marked_inappropriate;
        public static final int hidden_item_text_removed = flipboard.app.R.string.hidden_item_text_removed;
        public static final int hide_franchise_title_format = flipboard.app.R.string.hide_franchise_title_format;
        public static final int hint_flip_directions_dismiss = flipboard.app.R.string.hint_flip_directions_dismiss;
        public static final int home_title = flipboard.app.R.string.home_title;
        public static final int internal_ad_override = flipboard.app.R.string.internal_ad_override;
        public static final int internal_order_override = flipboard.app.R.string.internal_order_override;
        public static final int like_error_title = flipboard.app.R.string.like_error_title;
        public static final int liked_this_inline_n_people_format = flipboard.app.R.string.liked_this_inline_n_people_format;
        public static final int liked_this_inline_n_person_format = flipboard.app.R.string.liked_this_inline_n_person_format;
        public static final int line = flipboard.app.R.string.line;
        public static final int list_tags_separator = flipboard.app.R.string.list_tags_separator;
        public static final int loading = flipboard.app.R.string.loading;
        public static final int login_alert_favorite_item_msg_format = flipboard.app.R.string.login_alert_favorite_item_msg_format;
        public static final int login_alert_generic_action_msg = flipboard.app.R.string.login_alert_generic_action_msg;
        public static final int login_alert_like_item_msg_format = flipboard.app.R.string.login_alert_like_item_msg_format;
        public static final int login_alert_plusone_item_msg_format = flipboard.app.R.string.login_alert_plusone_item_msg_format;
        public static final int login_alert_share_item_msg_format = flipboard.app.R.string.login_alert_share_item_msg_format;
        public static final int login_alert_star_item_msg_format = flipboard.app.R.string.login_alert_star_item_msg_format;
        /**
         * A string id; Id.login_button shares the name but reads R.id, so the class prefix is what
         * tells a label from a view.
         */
        public static final int login_button = flipboard.app.R.string.login_button;
        public static final int magazine_editing_edit_description = flipboard.app.R.string.magazine_editing_edit_description;
        public static final int magazine_editing_edit_title = flipboard.app.R.string.magazine_editing_edit_title;
        public static final int magazine_menu_edit_contributors = flipboard.app.R.string.magazine_menu_edit_contributors;
        public static final int magazine_menu_personalize = flipboard.app.R.string.magazine_menu_personalize;
        public static final int magazine_menu_privacy = flipboard.app.R.string.magazine_menu_privacy;
        public static final int make_a_magazine_for_collecting_subtitle = flipboard.app.R.string.make_a_magazine_for_collecting_subtitle;
        public static final int make_a_magazine_for_collecting_title = flipboard.app.R.string.make_a_magazine_for_collecting_title;
        public static final int make_a_magazine_for_sharing_in_group_subtitle = flipboard.app.R.string.make_a_magazine_for_sharing_in_group_subtitle;
        public static final int make_a_magazine_for_sharing_in_group_title = flipboard.app.R.string.make_a_magazine_for_sharing_in_group_title;
        public static final int make_a_magazine_for_specific_source_subtitle = flipboard.app.R.string.make_a_magazine_for_specific_source_subtitle;
        public static final int make_a_magazine_for_specific_sources_title = flipboard.app.R.string.make_a_magazine_for_specific_sources_title;
        public static final int more_button = flipboard.app.R.string.more_button;
        public static final int n_magazine = flipboard.app.R.string.n_magazine;
        public static final int n_magazines = flipboard.app.R.string.n_magazines;
        public static final int n_pictures_format = flipboard.app.R.string.n_pictures_format;
        public static final int native_sign_in_progress_login_failed = flipboard.app.R.string.native_sign_in_progress_login_failed;
        public static final int native_sign_in_progress_login_succeeded = flipboard.app.R.string.native_sign_in_progress_login_succeeded;
        public static final int network_not_available = flipboard.app.R.string.network_not_available;
        public static final int next_button = flipboard.app.R.string.next_button;
        public static final int not_now_button = flipboard.app.R.string.not_now_button;
        public static final int notification_channel_breaking_news = flipboard.app.R.string.notification_channel_breaking_news;
        public static final int ok_button = flipboard.app.R.string.ok_button;
        public static final int open_mail_button = flipboard.app.R.string.open_mail_button;
        public static final int password_minimum_length_info = flipboard.app.R.string.password_minimum_length_info;
        public static final int please_try_again_later = flipboard.app.R.string.please_try_again_later;
        public static final int plus_oned_this_inline_n_people_format = flipboard.app.R.string.plus_oned_this_inline_n_people_format;
        public static final int plusone_error_title = flipboard.app.R.string.plusone_error_title;
        public static final int pref_ad_server = flipboard.app.R.string.pref_ad_server;
        public static final int pref_ad_unit_id_override = flipboard.app.R.string.pref_ad_unit_id_override;
        public static final int pref_app_version_value = flipboard.app.R.string.pref_app_version_value;
        public static final int pref_flipmag_proxy_host = flipboard.app.R.string.pref_flipmag_proxy_host;
        public static final int pref_force_section_template = flipboard.app.R.string.pref_force_section_template;
        public static final int pref_locale_override = flipboard.app.R.string.pref_locale_override;
        public static final int pref_server_host = flipboard.app.R.string.pref_server_host;
        public static final int profile = flipboard.app.R.string.profile;
        public static final int profile_metric_article_singular = flipboard.app.R.string.profile_metric_article_singular;
        public static final int profile_metric_articles_plural = flipboard.app.R.string.profile_metric_articles_plural;
        public static final int profile_metric_groups_plural = flipboard.app.R.string.profile_metric_groups_plural;
        public static final int profile_metric_groups_singular = flipboard.app.R.string.profile_metric_groups_singular;
        public static final int profile_metric_likes_plural = flipboard.app.R.string.profile_metric_likes_plural;
        public static final int profile_metric_likes_singular = flipboard.app.R.string.profile_metric_likes_singular;
        public static final int profile_metric_magazines_plural = flipboard.app.R.string.profile_metric_magazines_plural;
        public static final int profile_metric_magazines_singular = flipboard.app.R.string.profile_metric_magazines_singular;
        public static final int publisher_author_attribution_format = flipboard.app.R.string.publisher_author_attribution_format;
        public static final int read_more_on_flipboard = flipboard.app.R.string.read_more_on_flipboard;
        public static final int reblog_error_title = flipboard.app.R.string.reblog_error_title;
        public static final int recent_searches = flipboard.app.R.string.recent_searches;
        public static final int release_to_load_more = flipboard.app.R.string.release_to_load_more;
        public static final int remove_button = flipboard.app.R.string.remove_button;
        public static final int remove_comment_alert_message = flipboard.app.R.string.remove_comment_alert_message;
        public static final int reply_button = flipboard.app.R.string.reply_button;
        public static final int reply_on_service_title = flipboard.app.R.string.reply_on_service_title;
        public static final int reply_to_user_button_title = flipboard.app.R.string.reply_to_user_button_title;
        public static final int report_issue_invalid_area = flipboard.app.R.string.report_issue_invalid_area;
        public static final int report_issue_missing_email = flipboard.app.R.string.report_issue_missing_email;
        public static final int repost_error_title = flipboard.app.R.string.repost_error_title;
        public static final int reset_button = flipboard.app.R.string.reset_button;
        public static final int restart_dialog_button_later = flipboard.app.R.string.restart_dialog_button_later;
        public static final int restart_dialog_button_ok = flipboard.app.R.string.restart_dialog_button_ok;
        public static final int restart_dialog_text = flipboard.app.R.string.restart_dialog_text;
        public static final int retweet_error_title = flipboard.app.R.string.retweet_error_title;
        public static final int samsung_sso_error_need_authorize_flipboard = flipboard.app.R.string.samsung_sso_error_need_authorize_flipboard;
        public static final int samsung_sso_error_not_logged_in_samsung = flipboard.app.R.string.samsung_sso_error_not_logged_in_samsung;
        public static final int save_image_to_device = flipboard.app.R.string.save_image_to_device;
        public static final int save_to_service_format = flipboard.app.R.string.save_to_service_format;
        public static final int scan_code_failed_default_message = flipboard.app.R.string.scan_code_failed_default_message;
        public static final int scan_code_failed_title = flipboard.app.R.string.scan_code_failed_title;
        public static final int scan_code_invalid_message = flipboard.app.R.string.scan_code_invalid_message;
        public static final int scan_code_invalid_title = flipboard.app.R.string.scan_code_invalid_title;
        public static final int scan_code_success_message = flipboard.app.R.string.scan_code_success_message;
        public static final int search_magazines_tab = flipboard.app.R.string.search_magazines_tab;
        public static final int search_people_tab = flipboard.app.R.string.search_people_tab;
        public static final int search_social_tab = flipboard.app.R.string.search_social_tab;
        public static final int search_top_tab = flipboard.app.R.string.search_top_tab;
        public static final int search_topics_tab = flipboard.app.R.string.search_topics_tab;
        public static final int section_cover_by_x_and_n_other_person_format = flipboard.app.R.string.section_cover_by_x_and_n_other_person_format;
        public static final int section_cover_by_xx_and_n_others_format = flipboard.app.R.string.section_cover_by_xx_and_n_others_format;
        public static final int section_cover_by_xx_and_x_format = flipboard.app.R.string.section_cover_by_xx_and_x_format;
        public static final int section_cover_photo_attribution_format = flipboard.app.R.string.section_cover_photo_attribution_format;
        public static final int settings_content_cache = flipboard.app.R.string.settings_content_cache;
        public static final int settings_content_cache_confirm = flipboard.app.R.string.settings_content_cache_confirm;
        public static final int settings_content_cache_external = flipboard.app.R.string.settings_content_cache_external;
        public static final int settings_content_cache_header_format = flipboard.app.R.string.settings_content_cache_header_format;
        public static final int settings_content_cache_internal = flipboard.app.R.string.settings_content_cache_internal;
        public static final int settings_content_guide_none = flipboard.app.R.string.settings_content_guide_none;
        public static final int settings_content_guide_system_default = flipboard.app.R.string.settings_content_guide_system_default;
        public static final int settings_content_guide_title = flipboard.app.R.string.settings_content_guide_title;
        public static final int settings_mobile_data = flipboard.app.R.string.settings_mobile_data;
        public static final int settings_mobile_data_disabled = flipboard.app.R.string.settings_mobile_data_disabled;
        public static final int settings_mobile_data_enabled = flipboard.app.R.string.settings_mobile_data_enabled;
        public static final int settings_mobile_data_not_load_video_and_image = flipboard.app.R.string.settings_mobile_data_not_load_video_and_image;
        public static final int settings_mobile_data_not_load_video_but_load_image = flipboard.app.R.string.settings_mobile_data_not_load_video_but_load_image;
        public static final int settings_muted_authors_none = flipboard.app.R.string.settings_muted_authors_none;
        public static final int settings_muted_authors_plural_format = flipboard.app.R.string.settings_muted_authors_plural_format;
        public static final int settings_muted_authors_singular_format = flipboard.app.R.string.settings_muted_authors_singular_format;
        public static final int settings_read_later_none = flipboard.app.R.string.settings_read_later_none;
        public static final int settings_server_baseurl_title = flipboard.app.R.string.settings_server_baseurl_title;
        public static final int share_error_generic = flipboard.app.R.string.share_error_generic;
        public static final int share_error_title = flipboard.app.R.string.share_error_title;
        public static final int share_link_path_prefix = flipboard.app.R.string.share_link_path_prefix;
        public static final int shared_by_n_of_your_friends = flipboard.app.R.string.shared_by_n_of_your_friends;
        public static final int show_hidden_comments = flipboard.app.R.string.show_hidden_comments;
        public static final int show_rate_me_message = flipboard.app.R.string.show_rate_me_message;
        public static final int sign_in_link_format = flipboard.app.R.string.sign_in_link_format;
        public static final int sign_out = flipboard.app.R.string.sign_out;
        public static final int smart_magazines_title = flipboard.app.R.string.smart_magazines_title;
        public static final int social_action_favorite = flipboard.app.R.string.social_action_favorite;
        public static final int social_action_like = flipboard.app.R.string.social_action_like;
        public static final int social_action_plusone = flipboard.app.R.string.social_action_plusone;
        public static final int social_action_star = flipboard.app.R.string.social_action_star;
        public static final int social_button_follow = flipboard.app.R.string.social_button_follow;
        public static final int social_error_short_title_format = flipboard.app.R.string.social_error_short_title_format;
        public static final int source_muted_subtitle_format = flipboard.app.R.string.source_muted_subtitle_format;
        public static final int source_muted_title_format = flipboard.app.R.string.source_muted_title_format;
        public static final int star_error_title = flipboard.app.R.string.star_error_title;
        public static final int story_hidden_label_title = flipboard.app.R.string.story_hidden_label_title;
        public static final int thank_you_feedback = flipboard.app.R.string.thank_you_feedback;
        public static final int toc_magazine_byline = flipboard.app.R.string.toc_magazine_byline;
        public static final int toc_sign_in_button_description = flipboard.app.R.string.toc_sign_in_button_description;
        public static final int trending_searches = flipboard.app.R.string.trending_searches;
        public static final int under_construction_msg = flipboard.app.R.string.under_construction_msg;
        public static final int undo_button = flipboard.app.R.string.undo_button;
        public static final int unfavorite_error_title = flipboard.app.R.string.unfavorite_error_title;
        public static final int unlike_error_title = flipboard.app.R.string.unlike_error_title;
        public static final int unplusone_error_title = flipboard.app.R.string.unplusone_error_title;
        public static final int unstar_error_title = flipboard.app.R.string.unstar_error_title;
        public static final int updateaccount_failed_title = flipboard.app.R.string.updateaccount_failed_title;
        public static final int updating_account = flipboard.app.R.string.updating_account;
        public static final int upvoted_label = flipboard.app.R.string.upvoted_label;
        public static final int view_with_app = flipboard.app.R.string.view_with_app;
        public static final int widget_config_daily = flipboard.app.R.string.widget_config_daily;
        public static final int widget_config_hourly = flipboard.app.R.string.widget_config_hourly;
        public static final int widget_config_never = flipboard.app.R.string.widget_config_never;
        public static final int widget_config_title = flipboard.app.R.string.widget_config_title;
        public static final int write_a_caption_placeholder = flipboard.app.R.string.write_a_caption_placeholder;
        public static final int your_accounts = flipboard.app.R.string.your_accounts;
        public static final int your_feed_is_up_to_date = flipboard.app.R.string.your_feed_is_up_to_date;
        public static final int zero_state_followers_title = flipboard.app.R.string.zero_state_followers_title;
    }

    /**
     * Ids from R.style, the kind of value given to a Dialog or ContextThemeWrapper as its theme or
     * to a view as defStyleRes. R.style is reached through Style, style and Styles, and each of
     * the three declares names the others do not.
     */
    public static final class Style {
        public static final int ProgressDialog = flipboard.app.R.style.ProgressDialog;
    }

    public static final class style {
        public static final int BottomSheetTheme = flipboard.app.R.style.BottomSheetTheme;
        /**
         * A style id; styleable.FLStaticTextView has the same name but is an int[] of attribute
         * ids from R.styleable, and the compiler rejects using one where the other is expected
         * because the types differ.
         */
        public static final int FLStaticTextView = flipboard.app.R.style.FLStaticTextView;
    }

    /**
     * Ids from R.styleable: each int[] lists the attribute ids of one attribute set, and each int
     * named Set_attr is the position of that attribute in the set. A view passes the array to
     * Context.obtainStyledAttributes(attrs, set) and reads the returned TypedArray at those
     * positions, for example getBoolean(FLEditText_showClearButton, false), then calls recycle on
     * the TypedArray.
     */
    public static final class Styleable {
        /**
         * Assigning an array copies only the reference, so Styleable.AttributionSmall and the
         * R.styleable field point at one int[] object, and a change to an element through either
         * name is seen through both.
         */
        public static final int[] AttributionSmall = flipboard.app.R.styleable.AttributionSmall;
        /**
         * An index is meaningful only with its own set: AttributionSmall_showTimeStamp indexes the
         * TypedArray obtained with AttributionSmall, and using it with a TypedArray obtained with
         * another set reads some other attribute.
         */
        public static final int AttributionSmall_showTimeStamp = flipboard.app.R.styleable.AttributionSmall_showTimeStamp;
        public static final int[] FLCheckBoxPreference = flipboard.app.R.styleable.FLCheckBoxPreference;
        public static final int FLCheckBoxPreference_helpshiftFaqPublishId = flipboard.app.R.styleable.FLCheckBoxPreference_helpshiftFaqPublishId;
        public static final int[] FLEditText = flipboard.app.R.styleable.FLEditText;
        public static final int FLEditText_inverted = flipboard.app.R.styleable.FLEditText_inverted;
        public static final int FLEditText_showClearButton = flipboard.app.R.styleable.FLEditText_showClearButton;
        public static final int FLEditText_showUnderline = flipboard.app.R.styleable.FLEditText_showUnderline;
        public static final int[] FLPreference = flipboard.app.R.styleable.FLPreference;
        public static final int FLPreference_helpshiftFaqPublishId = flipboard.app.R.styleable.FLPreference_helpshiftFaqPublishId;
        /**
         * FLTextView and FLTextView_fontweight are declared in the lower-case styleable class too,
         * from the same sources, so either class gives the same array and index.
         */
        public static final int[] FLTextView = flipboard.app.R.styleable.FLTextView;
        public static final int FLTextView_fontweight = flipboard.app.R.styleable.FLTextView_fontweight;
        public static final int[] FLToolbar = flipboard.app.R.styleable.FLToolbar;
        public static final int FLToolbar_contentViews = flipboard.app.R.styleable.FLToolbar_contentViews;
        public static final int FLToolbar_dividerColor = flipboard.app.R.styleable.FLToolbar_dividerColor;
        public static final int FLToolbar_dividerEnabled = flipboard.app.R.styleable.FLToolbar_dividerEnabled;
        public static final int FLToolbar_dividerInsets = flipboard.app.R.styleable.FLToolbar_dividerInsets;
        public static final int FLToolbar_homeEnabled = flipboard.app.R.styleable.FLToolbar_homeEnabled;
        /**
         * Index of the inverted attribute in the FLToolbar set; Styles.FLToolbar_Inverted differs
         * only in case but is an R.style id, and both are ints, so swapping them compiles while
         * asking for something else.
         */
        public static final int FLToolbar_inverted = flipboard.app.R.styleable.FLToolbar_inverted;
        public static final int FLToolbar_showFlipboardLogo = flipboard.app.R.styleable.FLToolbar_showFlipboardLogo;
        public static final int FLToolbar_tabletFooter = flipboard.app.R.styleable.FLToolbar_tabletFooter;
        public static final int FLToolbar_titleText = flipboard.app.R.styleable.FLToolbar_titleText;
        public static final int[] FixedAspectRatioFrameLayout = flipboard.app.R.styleable.FixedAspectRatioFrameLayout;
        public static final int FixedAspectRatioFrameLayout_FAR_maxHeight = flipboard.app.R.styleable.FixedAspectRatioFrameLayout_FAR_maxHeight;
        public static final int FixedAspectRatioFrameLayout_FAR_maxWidth = flipboard.app.R.styleable.FixedAspectRatioFrameLayout_FAR_maxWidth;
        public static final int FixedAspectRatioFrameLayout_aspectRatio = flipboard.app.R.styleable.FixedAspectRatioFrameLayout_aspectRatio;
        public static final int[] IconButton = flipboard.app.R.styleable.IconButton;
        /**
         * The android_ indexes mark platform attributes, here android:src, that the IconButton set
         * includes; they are read from the same TypedArray as the set's own attributes such as
         * IconButton_fontweight.
         */
        public static final int IconButton_android_src = flipboard.app.R.styleable.IconButton_android_src;
        public static final int IconButton_android_text = flipboard.app.R.styleable.IconButton_android_text;
        public static final int IconButton_android_textAllCaps = flipboard.app.R.styleable.IconButton_android_textAllCaps;
        public static final int IconButton_android_textColor = flipboard.app.R.styleable.IconButton_android_textColor;
        public static final int IconButton_android_textSize = flipboard.app.R.styleable.IconButton_android_textSize;
        public static final int IconButton_backgroundTint = flipboard.app.R.styleable.IconButton_backgroundTint;
        public static final int IconButton_centerIconAndTextTogether = flipboard.app.R.styleable.IconButton_centerIconAndTextTogether;
        public static final int IconButton_fontweight = flipboard.app.R.styleable.IconButton_fontweight;
        public static final int IconButton_touchFeedbackColor = flipboard.app.R.styleable.IconButton_touchFeedbackColor;
        public static final int[] PanningImageView = flipboard.app.R.styleable.PanningImageView;
        public static final int PanningImageView_android_duration = flipboard.app.R.styleable.PanningImageView_android_duration;
        public static final int PanningImageView_android_src = flipboard.app.R.styleable.PanningImageView_android_src;
        public static final int PanningImageView_useHardwareLayer = flipboard.app.R.styleable.PanningImageView_useHardwareLayer;
    }

    /**
     * Lower-case counterpart of Styleable. FLFlippableVideoView and FLStaticTextView, with their
     * indexes, are declared only here, while FLTextView and FLTextView_fontweight appear in both
     * classes with the same sources.
     */
    public static final class styleable {
        public static final int[] FLFlippableVideoView = flipboard.app.R.styleable.FLFlippableVideoView;
        public static final int FLFlippableVideoView_autoPlay = flipboard.app.R.styleable.FLFlippableVideoView_autoPlay;
        public static final int FLFlippableVideoView_cropToFit = flipboard.app.R.styleable.FLFlippableVideoView_cropToFit;
        public static final int FLFlippableVideoView_looping = flipboard.app.R.styleable.FLFlippableVideoView_looping;
        public static final int FLFlippableVideoView_muted = flipboard.app.R.styleable.FLFlippableVideoView_muted;
        /**
         * An attribute set, not a style: style.FLStaticTextView shares the name but holds an
         * R.style id.
         */
        public static final int[] FLStaticTextView = flipboard.app.R.styleable.FLStaticTextView;
        public static final int FLStaticTextView_android_lineSpacingMultiplier = flipboard.app.R.styleable.FLStaticTextView_android_lineSpacingMultiplier;
        public static final int FLStaticTextView_android_lines = flipboard.app.R.styleable.FLStaticTextView_android_lines;
        public static final int FLStaticTextView_android_maxLines = flipboard.app.R.styleable.FLStaticTextView_android_maxLines;
        public static final int FLStaticTextView_android_minLines = flipboard.app.R.styleable.FLStaticTextView_android_minLines;
        public static final int FLStaticTextView_android_shadowColor = flipboard.app.R.styleable.FLStaticTextView_android_shadowColor;
        public static final int FLStaticTextView_android_shadowDx = flipboard.app.R.styleable.FLStaticTextView_android_shadowDx;
        public static final int FLStaticTextView_android_shadowDy = flipboard.app.R.styleable.FLStaticTextView_android_shadowDy;
        public static final int FLStaticTextView_android_shadowRadius = flipboard.app.R.styleable.FLStaticTextView_android_shadowRadius;
        public static final int FLStaticTextView_android_text = flipboard.app.R.styleable.FLStaticTextView_android_text;
        public static final int FLStaticTextView_android_textColor = flipboard.app.R.styleable.FLStaticTextView_android_textColor;
        public static final int FLStaticTextView_android_textSize = flipboard.app.R.styleable.FLStaticTextView_android_textSize;
        public static final int FLStaticTextView_fontweight = flipboard.app.R.styleable.FLStaticTextView_fontweight;
        public static final int FLStaticTextView_justification = flipboard.app.R.styleable.FLStaticTextView_justification;
        public static final int FLStaticTextView_textAlignment = flipboard.app.R.styleable.FLStaticTextView_textAlignment;
        public static final int[] FLTextView = flipboard.app.R.styleable.FLTextView;
        public static final int FLTextView_fontweight = flipboard.app.R.styleable.FLTextView_fontweight;
    }

    /**
     * Three R.style ids for the toolbar. Two of them have near-twins in Styleable,
     * FLToolbar_inverted and FLToolbar_tabletFooter, which differ only in case and are attribute
     * indexes, not styles, so the capitalisation decides which kind of value a caller gets.
     */
    public static final class Styles {
        public static final int FLToolbar_Inverted = flipboard.app.R.style.FLToolbar_Inverted;
        public static final int FLToolbar_Regular = flipboard.app.R.style.FLToolbar_Regular;
        public static final int FLToolbar_TabletFooter = flipboard.app.R.style.FLToolbar_TabletFooter;
    }

    /**
     * Ids from R.xml; Resources.getXml opens such a resource as an XmlResourceParser. Every entry
     * in this class starts with prefs_, and none of these names appears in another class here.
     */
    public static final class XmlRes {
        public static final int prefs_ads = flipboard.app.R.xml.prefs_ads;
        public static final int prefs_advanced = flipboard.app.R.xml.prefs_advanced;
        public static final int prefs_configure_logs = flipboard.app.R.xml.prefs_configure_logs;
        public static final int prefs_content_cache = flipboard.app.R.xml.prefs_content_cache;
        public static final int prefs_experiments = flipboard.app.R.xml.prefs_experiments;
        public static final int prefs_general = flipboard.app.R.xml.prefs_general;
        public static final int prefs_labs = flipboard.app.R.xml.prefs_labs;
        public static final int prefs_notifications = flipboard.app.R.xml.prefs_notifications;
        public static final int prefs_tools = flipboard.app.R.xml.prefs_tools;
    }
}
