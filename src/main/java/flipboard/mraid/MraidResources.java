/*
 * Re-exposes selected entries of the generated R class under MraidResources, grouped into nested
 * classes for dimensions, drawables and animations, so callers refer to them through this class
 * rather than through R. Each field copies the R value of the same name, so it compiles only while
 * that resource is defined. To add one, declare the resource first, then a matching field in the
 * nested class for its resource type.
 */
package flipboard.mraid;

public final class MraidResources {
	/**
	 * Dimension resource IDs: each value is the identifier R.dimen assigns, not a size in pixels,
	 * so it must be resolved through Resources to get a measurement.
	 */
	public static final class DimenResources {
		public static final int compat_button_inset_horizontal_material = R.dimen.compat_button_inset_horizontal_material;
		public static final int compat_button_inset_vertical_material = R.dimen.compat_button_inset_vertical_material;
		public static final int compat_button_padding_horizontal_material = R.dimen.compat_button_padding_horizontal_material;
		public static final int compat_button_padding_vertical_material = R.dimen.compat_button_padding_vertical_material;
		public static final int compat_control_corner_material = R.dimen.compat_control_corner_material;
		public static final int compat_notification_large_icon_max_height = R.dimen.compat_notification_large_icon_max_height;
		public static final int compat_notification_large_icon_max_width = R.dimen.compat_notification_large_icon_max_width;
		public static final int fastscroll_default_thickness = R.dimen.fastscroll_default_thickness;
		public static final int fastscroll_margin = R.dimen.fastscroll_margin;
		public static final int fastscroll_minimum_range = R.dimen.fastscroll_minimum_range;
		public static final int item_touch_helper_max_drag_scroll_per_frame = R.dimen.item_touch_helper_max_drag_scroll_per_frame;
		public static final int item_touch_helper_swipe_escape_max_velocity = R.dimen.item_touch_helper_swipe_escape_max_velocity;
		public static final int item_touch_helper_swipe_escape_velocity = R.dimen.item_touch_helper_swipe_escape_velocity;
		public static final int notification_action_icon_size = R.dimen.notification_action_icon_size;
		public static final int notification_action_text_size = R.dimen.notification_action_text_size;
		public static final int notification_big_circle_margin = R.dimen.notification_big_circle_margin;
		public static final int notification_content_margin_start = R.dimen.notification_content_margin_start;
		public static final int notification_large_icon_height = R.dimen.notification_large_icon_height;
		public static final int notification_large_icon_width = R.dimen.notification_large_icon_width;
		public static final int notification_main_column_padding_top = R.dimen.notification_main_column_padding_top;
		public static final int notification_media_narrow_margin = R.dimen.notification_media_narrow_margin;
		public static final int notification_right_icon_size = R.dimen.notification_right_icon_size;
		public static final int notification_right_side_padding_top = R.dimen.notification_right_side_padding_top;
		public static final int notification_small_icon_background_padding = R.dimen.notification_small_icon_background_padding;
		public static final int notification_small_icon_size_as_large = R.dimen.notification_small_icon_size_as_large;
		public static final int notification_subtext_size = R.dimen.notification_subtext_size;
		public static final int notification_top_pad = R.dimen.notification_top_pad;
		public static final int notification_top_pad_large_text = R.dimen.notification_top_pad_large_text;

		/**
		 * Kept apart from the compat, fastscroll, item-touch and notification dimensions above,
		 * but it follows the same same-name rule.
		 */
		public static final int item_space = R.dimen.item_space;
	}

	/**
	 * Drawable resource IDs, passed wherever an R.drawable value is expected, such as decoding a
	 * resource or setting a view's image.
	 */
	public static final class DrawableResources {
		public static final int mraid_close = R.drawable.mraid_close;
		public static final int mraid_icon_clear = R.drawable.mraid_icon_clear;
		public static final int mraid_icon_clear_down = R.drawable.mraid_icon_clear_down;
		public static final int notification_action_background = R.drawable.notification_action_background;
		public static final int notification_bg = R.drawable.notification_bg;
		public static final int notification_bg_low = R.drawable.notification_bg_low;
		public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
		public static final int notification_bg_low_pressed = R.drawable.notification_bg_low_pressed;
		public static final int notification_bg_normal = R.drawable.notification_bg_normal;
		public static final int notification_bg_normal_pressed = R.drawable.notification_bg_normal_pressed;
		public static final int notification_icon_background = R.drawable.notification_icon_background;
		public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
		public static final int notification_template_icon_low_bg = R.drawable.notification_template_icon_low_bg;
		public static final int notification_tile_bg = R.drawable.notification_tile_bg;
		public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;
		public static final int rich_item_grey_selector = R.drawable.rich_item_grey_selector;
		public static final int rich_item_white_selector = R.drawable.rich_item_white_selector;
		public static final int white_circle = R.drawable.white_circle;
		public static final int white_line = R.drawable.white_line;
		public static final int white_scrubber_progress = R.drawable.white_scrubber_progress;

		/**
		 * These line and play/pause entries sit apart from the group above; each still mirrors the
		 * R.drawable entry of the same name.
		 */
		public static final int gray_line = R.drawable.gray_line;
		public static final int light_gray_line = R.drawable.light_gray_line;
		public static final int ic_vast_play = R.drawable.ic_vast_play;
		public static final int ic_vast_pause = R.drawable.ic_vast_pause;
	}

	/**
	 * Animation resource IDs, used wherever an R.anim value is expected.
	 */
	public static final class AnimResources {
		public static final int mraid_slide_down = R.anim.mraid_slide_down;
		public static final int mraid_slide_up = R.anim.mraid_slide_up;
	}
}
