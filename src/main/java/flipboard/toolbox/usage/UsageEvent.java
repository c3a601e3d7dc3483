/*
 * Builds analytics usage events from a pool of reusable instances and hands them to a
 * UsageManager. create takes an instance from a static RecycleBin or builds a new one, then sets
 * the action, category and product type. Reused instances are reset through the Recyclable hook
 * onRemoveFromBin, which clears event_data and refreshes Properties. Callers fill event_data with
 * set, call submit, and return finished events with recycle. The UsageManager is fetched lazily
 * from the static getUsageManager factory and cached in sharedUsageManager, so one of the two must
 * be set before the first create.
 */
package flipboard.toolbox.usage;

import android.support.v4.util.ArrayMap;

import flipboard.toolbox.RecycleBin;

import java.util.List;

import rx.functions.Func0;

/**
 * Data object for a single usage event. Can be filled in directly with <code>properties</code>
 * and <code>event_data</code>, or by using the convenience methods <code>set</code>.
 *
 * Once created, it can be submitted with <code>submit</code>.
 */
public class UsageEvent implements RecycleBin.Recyclable{
    /**
     * Static pool keyed by class, shared by every create and recycle call.
     */
    private final static RecycleBin<Class> recycleBin = new RecycleBin<>(1, 15);
    /**
     * Factory invoked by getUsageManager() whenever sharedUsageManager is still null, normally
     * only on first use.
     */
    public static Func0<UsageManager> getUsageManager;
    /**
     * Reused across pooled lifetimes and refreshed with init rather than replaced.
     */
    public Properties properties;
    /**
     * Action, category and product type are overwritten by create on every call.
     */
    public EventCategory event_category;
    public EventAction event_action;
    public ProductType prod_type;
    /**
     * set never stores a null value, since passing null removes the key instead.
     */
    public ArrayMap<String, Object> event_data;
    /**
     * Several constants share a value with another constant or enum name, for example SOURCE_EMAIL
     * and NAV_FROM_EMAIL are both "email", so string comparisons treat them as equal.
     */
    public static final String SOURCE_NOTIFICATION = "pushNotification";
    public static final String SOURCE_EMAIL = "email";
    public static final String SOURCE_SINGLE_ITEM_BACK = "single_item_back";
    public static final String NAV_FROM_BIG_CAPTION = "big_caption";
    public static final String NAV_FROM_BOARDS = "boards";
    public static final String NAV_FROM_FACEBOOK_APP = "facebook_app";
    public static final String NAV_FROM_FLIP_COMPOSE = "flip_compose";
    public static final String NAV_FROM_COMPOSE = "compose";
    public static final String NAV_FROM_FLIP_FEED = "flip_feed";
    public static final String NAV_FROM_FLIP_UI = "flip_ui";
    public static final String NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib";
    public static final String NAV_FROM_LAYOUT = "layout";
    public static final String NAV_FROM_LAYOUT_BUTTON = "layout_button";
    public static final String NAV_FROM_LAYOUT_ITEM = "layout_item";
    public static final String NAV_FROM_NOTIFICATION = "notification";
    public static final String NAV_FROM_PACKAGE_AUTHOR = "package_author";
    public static final String NAV_FROM_TOC_PEOPLE = "toc_people";
    public static final String NAV_FROM_TOC_TOPICS = "toc_topics";
    public static final String NAV_FROM_SPOTLIGHT = "spotlight";
    public static final String NAV_FROM_STORY_BOARD = "story_board";
    public static final String NAV_FROM_TOPIC_TAG = "topic_tag";
    public static final String NAV_FROM_WIDGET = "widget";
    public static final String NAV_FROM_EXTERNAL_LINK = "external_link";
    public static final String NAV_FROM_HOME_CAROUSEL = "home_carousel";
    public static final String NAV_FROM_ADVERTISEMENT = "advertisement";
    public static final String NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow";
    public static final String NAV_FROM_LAYOUT_VIDEO_INDICATOR = "layout_video_indicator";
    public static final String NAV_FROM_BRIEFING_LAYOUT = "briefing_layout";
    public static final String NAV_FROM_SSTREAM_DEFAULT = "sstream_default";
    public static final String NAV_FROM_DEFAULT_TOC = "default_toc";
    public static final String NAV_FROM_BRIEFING_DEFAULT = "briefing_default";
    public static final String NAV_FROM_BRIEFING_TOC = "briefing_toc";
    public static final String NAV_FROM_BRIEFING_COVER = "briefing_cover";
    public static final String NAV_FROM_TRENDING_SEARCH = "trending_search";
    public static final String NAV_FROM_RECENT_SEARCH = "recent_search";
    public static final String NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search";

    public final static String NAV_FROM_SECTION_ITEM = "section_item";
    public final static String NAV_FROM_SECTIONLINK = "sectionLink";
    public final static String NAV_FROM_BRIEFING = "briefing";
    public final static String NAV_FROM_SSTREAM = "sstream";
    public final static String NAV_FROM_DETAIL = "detail";
    public final static String NAV_FROM_GROUP = "group";
    public final static String NAV_FROM_TOC = "toc";
    public final static String NAV_FROM_APP_ICON = "app_icon";
    public final static String NAV_FROM_SWIPE_RIGHT = "swipe_right";
    public final static String NAV_FROM_PROFILE = "profile";
    public static final String NAV_FROM_FIND_YOUR_PASSION = "find_your_passion";
    public static final String NAV_FROM_FRANCHISE_MORE = "franchise_more";
    public static final String NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out";
    public static final String NAV_FROM_INVITE = "invite";
    public static final String NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification";
    public static final String NAV_FROM_SOCIAL_LOGIN = "social_login";
    public static final String NAV_FROM_MEDIA_NOTIFICATION = "media_notification";

    public static final String NAV_FROM_PUSH_NOTIFICATION = "push_notification";
    public static final String NAV_FROM_EMAIL = "email";
    public static final String NAV_FROM_PAGEBOX = "pagebox";

    public static final String NAV_FROM_DETAIL_BUTTON = "detail_button";
    public static final String NAV_FROM_DETAIL_PAGE_FLIP = "detail_page_flip";
    public static final String NAV_FROM_AVATAR = "avatar";
    public static final String NAV_FROM_FOLLOW_BUTTON = "follow_button";
    public static final String NAV_FROM_TOPIC_PICKER = "topic_picker";
    public static final String NAV_FROM_SUBTOPIC_PICKER = "subtopic_picker";
    public static final String NAV_FROM_BACKGROUND = "background";
    public static final String NAV_FROM_NOTIFICATION_LIST = "notification_list";
    public static final String NAV_FROM_UNKNOWN ="unknown";
    public static final String NAV_FROM_SETTINGS ="settings";

    public static final String NAV_FROM_BRIEFING_SEARCH = "briefing_search";
    public static final String NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories";
    public static final String NAV_FROM_BRIEFING_PROFILE = "briefing_profile";
    public static final String NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification";
    public static final String NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link";
    public static final String NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card";
    public static final String NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag";
    public static final String NAV_FROM_BRIEFING_MUTE = "briefing_mute";
    public static final String NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more";
    public static final String NAV_FROM_APP_LINK="app_link";
    public static final String NAV_FROM_BRIEFING_SIGNUP = "briefing_sign_up";
    public static final String NAV_FROM_BRIEFING_SIGNIN = "briefing_sign_in";
    public static final String NAV_FROM_MAGAZINE_MENU = "magazine_menu";
    public static final String NAV_FROM_MAGAZINE_VIEW = "magazine_view";
    public static final String NAV_FROM_MAIN_SEARCH = "main_search";
    public static final String NAV_FROM_OTHER_APP = "other_app";
    public static final String NAV_FROM_SOCIAL_CARD = "social_card";
    public static final String NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view";
    public static final String NAV_FROM_ABOUT = "about";
    public static final String NAV_FROM_SHORTCUT_ACTION = "shortcut_action";

    public static final String NAV_FROM_CONTINUE = "continue";
    public static final String NAV_FROM_FIND_FRIENDS = "find_friends";
    public static final String NAV_FROM_FIND_FRIENDS_FACEBOOK = "find_friends_facebook";
    public static final String NAV_FROM_FIND_FRIENDS_GOOGLEPLUS = "find_friends_googleplus";
    public static final String NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter";
    public static final String NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo";
    public static final String NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts";
    public static final String NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard";
    public static final String NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery";
    public static final String NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt";
    public static final String NAV_FROM_PARTNER_END_CARD = "partner_end_card";
    public static final String NAV_FROM_SYSTEM_SETTINGS = "system_settings";
    public static final String NAV_FROM_FIRSTLAUNCH = "firstlaunch";
    public static final String NAV_FROM_SIGNUP = "signup";
    public static final String NAV_FROM_SIGNIN = "signin";
    public static final String NAV_FROM_STARTUP = "startup";
    public static final String NAV_FROM_MAGAZINE_COVER ="magazine_cover";

    public static final String NAV_FROM_MAGAZINE_CONTRIBUTORS="magazine_contributors";
    public static final String NAV_FROM_MAGAZINE_CREATE="magazine_create";
    public static final String NAV_FROM_FOLLOWERS_LIST="followers_list";
    public static final String NAV_FROM_CONTRIBUTOR_LIST="contributor_list";
    public static final String NAV_FROM_GROUP_MEMBER_LIST="group_member_list";
    public static final String NAV_FROM_SIMPLE_CONTENT_GUIDE="simple_content_guide";
    public static final String NAV_FROM_GROUP_MAGAZINE_ACCEPT_INVITE = "group_magazine_invite_accept";

    public static final String NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now";

    public static final String NAV_FROM_ENDCARD= "endcard";
    public static final String NAV_FROM_BOTTOM_NAV="bottom_nav";
    public static final String NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher";
    public static final String NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo";
    public static final String NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more";
    public static final String NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize";
    public static final String NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch";
    public static final String NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal";

    /**
     * Standard event_data keys; set(CommonEventData, value) stores under the constant's name, so
     * renaming a constant changes the key that is written.
     */
    public enum CommonEventData {
        ad_id,
        ad_type,
        ads_tracking_id,
        display_style,
        duration,
        flip_count,
        item_density_override,
        item_id,
        item_partner_id,
        item_sponsored_campaign,
        item_type,
        item_why,
        lat,
        layout_time_spent,
        limit_ads_tracking,
        lon,
        magazine_category,
        magazine_id,
        magazine_list,
        magazine_name,
        magazine_settings,
        magazine_type,
        method,
        nav_from,
        num_items,
        number_items,
        page_num,
        partner_id,
        partner_paywall_access_level,
        partner_paywall_status,
        referring_section_id,
        search_term,
        section_id,
        server_properties,
        source,
        stream_id,
        success,
        top_result_offered,
        top_result_selected,
        tap_count,
        target_id,
        time_spent,
        type,
        url,
        view_count
    }

    /**
     * Values for event_category, assigned by create.
     */
    public enum EventCategory {
        app,
        alert,
        email,
        firstlaunch,
        general,
        item,
        magazine,
        partner,
        profile,
        push_message,
        search,
        section,
        social,
        system_notification,
        toc,
        widget
    }

    /**
     * Values for event_action, assigned by create.
     */
    public enum EventAction {
        accept_contributor_invite,
        activated,
        ad_screen_size,
        add_to_cart,
        article_sent,
        associate_board,
        block,
        click,
        click_notification,
        comment,
        compose,
        connect_find_friends,
        crash_report,
        create,
        disable_notifications,
        display,
        display_error,
        display_item,
        display_page,
        edit,
        edit_home,
        enable_notifications,
        end_of_feed,
        enter,
        enter_bar,
        enter_signin,
        enter_signup,
        exit,
        exit_signin,
        exit_signup,
        favorite,
        flap_timer,
        flip,
        follow,
        follow_all_find_friends,
        hint,
        hint_dismiss,
        hint_tap,
        import_from_flipboard,
        init,
        install_attribution,
        interact,
        invite_contributor,
        join_group,
        leave_group,
        like,
        login,
        long_click,
        mute,
        navigate,
        network_usage,
        open_flipboard,
        open_helpshift_chat,
        pagebox_display,
        pagebox_tap,
        playback,
        preload_article_data,
        push_message,
        read_later,
        receive,
        receive_contributor_invite,
        reload,
        remove_flipboard_icon,
        report,
        save_image,
        schedule_notification,
        share,
        share_image_data,
        show_find_friends,
        show_hidden_comment,
        show_less,
        show_user_profile,
        social_card_view,
        subscribe,
        swipe,
        system_notification,
        tap,
        tap_action,
        tap_adds,
        tap_create,
        tap_fast_section_switcher,
        tap_edit,
        tap_fetch_for_offline,
        tap_flip,
        tap_followers,
        tap_following,
        tap_groups,
        tap_invite_contributor,
        tap_item_overflow,
        tap_likes,
        tap_magazines,
        tap_mute_site,
        tap_overflow,
        tap_report,
        tap_save,
        tap_share,
        tap_show_less,
        tap_view_on_web,
        timing,
        toggle_on,
        trigger_notification,
        unfavorite,
        unfollow,
        unlike,
        unsubscribe,
        use_preloaded_data,
        view_cart,
        viewed,
        vote_comment
    }

    /**
     * Values for prod_type; the two-argument create takes this from UsageManager.getProductType().
     */
    public enum ProductType {
        android,
        briefing_plus,
        notification,
        seneca
    }

    /**
     * Not referenced anywhere inside this class.
     */
    public enum EventDataType {
        add_another_magazine,
        add_to_home,
        category_selector,
        change_cover,
        connect,
        create_account,
        delete,
        edit_privacy,
        edit_title_description,
        edit_sources,
        empty_token,
        group_magazine_invite_accept,
        no_network,
        personalize,
        private_mag,
        public_mag,
        remove_from_home,
        user_cancelled,
        user_cancelled_smartlock
    }

    /**
     * Not referenced anywhere inside this class.
     */
    public enum MethodEventData {
        anonymous_user,
        existing_user,
        content_guide,
        cover,
        favorites_full,
        group_magazine_invite_accept,
        home_carousel,
        long_press,
        magazine_view,
        new_user,
        overflow_menu,
        personalize,
        unknown
    }
    /**
     * Not referenced anywhere inside this class.
     */
    public enum EventDataMethod{
        with_caption,
        without_caption
    };

    /**
     * Not referenced anywhere inside this class.
     */
    public enum InviteTarget {
        email
    }

    /**
     * Not referenced anywhere inside this class.
     */
    public enum SourceData {
        id,
        original_id,
        original_service_id,
        service_id
    }

    /**
     * Nothing is cleared here, so a pooled event keeps its old data and properties until it is
     * taken out again.
     */
    @Override
    public void onAddToBin(RecycleBin recycleBin) {
        // currently no action required on adding to bin
    }

    /**
     * Prepares a pooled instance for reuse, so it looks the same as a fresh one from create: empty
     * event_data, current Properties values, and the Firebase flag off.
     */
    @Override
    public void onRemoveFromBin(RecycleBin recycleBin) {
        // The fields are public and may have been set to null, so each one is either reset or
        // rebuilt.
        if (event_data != null) {
            event_data.clear();
        } else {
            event_data = new ArrayMap<>();
        }
        if (properties != null) {
            // init refreshes time, session, locale and the other per-event values, but leaves os,
            // device and variant as they were first built.
            properties.init(getUsageManager());
        } else {
            properties = new Properties(getUsageManager());
        }
        // Keeps a reused event from inheriting the previous use's flag.
        alsoSendToFirebase = false;
    }

    /**
     * Returns the cached UsageManager, filling the cache from the factory on first use. It is
     * synchronized so that concurrent first calls run the factory only once. If the factory field
     * is null while the cache is empty, this throws NullPointerException. The field
     * getUsageManager and this method share a name: getUsageManager() calls this method, while
     * getUsageManager.call() runs the factory.
     */
    private static synchronized UsageManager getUsageManager() {
        if( sharedUsageManager == null ) {
            // A null result leaves the cache empty, so the factory is tried again on the next
            // call.
            sharedUsageManager = getUsageManager.call();
        }
        return sharedUsageManager;
    }

    /**
     * Uses the manager's default product type; the manager is fetched before the pool is touched.
     */
    public static UsageEvent create(EventAction eventAction, EventCategory eventCategory) {
        return create(eventAction, eventCategory, getUsageManager().getProductType());
    }

    public static UsageEvent create(EventAction eventAction, EventCategory eventCategory, ProductType productType) {
        // A null return is treated as no pooled instance being available.
        UsageEvent event = recycleBin.removeFromBin(UsageEvent.class, UsageEvent.class);
        // A fresh instance gets the same new Properties and empty event_data that onRemoveFromBin
        // gives a reused one.
        if (event == null) {
            event = new UsageEvent();
            // Get common properties
            event.properties = new Properties(getUsageManager());
            event.event_data = new ArrayMap<>();
        }
        // These three are set on both paths, so no value from an earlier use survives in them.
        event.event_action = eventAction;
        event.event_category = eventCategory;
        event.prod_type = productType;
        return event;
    }

    /**
     * Package-private flag; within this class it is only reset to false, in onRemoveFromBin.
     */
    boolean alsoSendToFirebase;

    /**
     * Chainable setter. A null key is ignored, a null value removes the key, and any other value
     * replaces an existing entry. For example, set("a", 1).set("a", null) leaves event_data
     * without "a". event_data must be non-null, which create guarantees.
     */
    public UsageEvent set(String key, Object value) {
        if (key != null) {
            if (value == null) {
                event_data.remove(key);
            } else {
                event_data.put(key, value);
            }
        }
        return this;
    }

    /**
     * Stores under the constant's name, so CommonEventData.item_id writes the key "item_id"; a
     * null constant throws NullPointerException.
     */
    public UsageEvent set(CommonEventData commonEventData, Object value) {
        return set(commonEventData.toString(), value);
    }

    /**
     * Submits with the Firebase option off.
     */
    public void submit() {
        submit(false);
    }

    /**
     * The option goes to the manager as an argument and is separate from the alsoSendToFirebase
     * field. Submitting does not return the event to the pool; only recycle does that.
     */
    public void submit(boolean alsoSendThisEventToFirebase) {
        getUsageManager().submit(this, alsoSendThisEventToFirebase);
    }

    /**
     * Returns each event to the shared pool, in list order. A returned event must not be used
     * afterward, since create may hand it out again with its data cleared. A null list throws
     * NullPointerException.
     */
    public static void recycle(List<UsageEvent> usageEvents) {
        for (UsageEvent usageEvent : usageEvents) {
            recycleBin.addToBin(UsageEvent.class, usageEvent);
        }
    }

    /**
     * Private, so instances come only from create, which guarantees properties and event_data are
     * non-null.
     */
    @Deprecated
    private UsageEvent() {
    }

    /**
     * Cache filled by getUsageManager(); since it is public, assigning it directly means the
     * factory is never called.
     */
    public static UsageManager sharedUsageManager;
}
