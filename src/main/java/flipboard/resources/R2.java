/*
 * Gives the profile header code its own short set of resource ids: every field is one assignment
 * from the same-named field of the matching flipboard.app.R class, so R2.id.profile_header_name
 * and flipboard.app.R.id.profile_header_name hold one value. Nothing is computed and no state is
 * kept.
 */
package flipboard.resources;

/**
 * Resource ids under R-style nested names (id, layout, dimen, drawable, string); every field
 * equals the field of the same name in flipboard.app.R.
 */
public final class R2 {
    /**
     * The private constructor means R2 has no instances; callers read the static fields of the
     * nested classes directly.
     */
    private R2() {
    }

    public static final class dimen {
        public static final int home_carousel_header_profile_icon_size = flipboard.app.R.dimen.home_carousel_header_profile_icon_size;
        /**
         * Also declared as Resources2.Dimen.item_space_very_small from the same source field, so
         * the two names give the same id.
         */
        public static final int item_space_very_small = flipboard.app.R.dimen.item_space_very_small;
        public static final int profile_avatar_size = flipboard.app.R.dimen.profile_avatar_size;
    }

    public static final class drawable {
        /**
         * Resources2.DrawableRes.vip_account reads the same source field and holds the same id.
         */
        public static final int vip_account = flipboard.app.R.drawable.vip_account;
    }

    public static final class id {
        public static final int profile_header_avatar = flipboard.app.R.id.profile_header_avatar;
        public static final int profile_header_avatar_placeholder = flipboard.app.R.id.profile_header_avatar_placeholder;
        public static final int profile_header_bio = flipboard.app.R.id.profile_header_bio;
        public static final int profile_header_card = flipboard.app.R.id.profile_header_card;
        public static final int profile_header_followers_count = flipboard.app.R.id.profile_header_followers_count;
        public static final int profile_header_followers_count_separator = flipboard.app.R.id.profile_header_followers_count_separator;
        public static final int profile_header_name = flipboard.app.R.id.profile_header_name;
        public static final int profile_header_username = flipboard.app.R.id.profile_header_username;
        public static final int profile_header_username_and_followers_count = flipboard.app.R.id.profile_header_username_and_followers_count;
    }

    public static final class layout {
        public static final int profile_header = flipboard.app.R.layout.profile_header;
    }

    public static final class string {
        public static final int your_profile = flipboard.app.R.string.your_profile;
    }
}
