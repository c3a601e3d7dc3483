/*
 * Static entry points that turn navigation requests into Intents and start the matching screens,
 * picking tablet or phone destinations from FlipboardManager.isTablet(). Most methods build an
 * Intent, attach extras under fixed string keys and call startActivity on the given context. Items
 * and sections can go through SectionLauncher instead. Opening an item first puts it into
 * FeedItemCache, and the for-result path also marks it read and starts a load trace before the
 * activity starts. The nav or fromUsage string is forwarded unchanged to the target.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityStayOnRotation;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.SettingsActivity;
import flipboard.core.R;
import flipboard.gui.board.BoardUsageKt;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.usage.FlipmagLoadTracker;
import flipboard.usage.UsageEvents;
import kotlin.Unit;

public class NavigationHelper {

    public static void openFindPeople(Context context, String userID, String fromUsage) {
        // Opens a GenericFragmentActivity page titled with the find-people string and passes the
        // user id as extra_user_id.
        Intent intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.find_people_to_follow_button), 5, fromUsage);
        intent.putExtra("extra_user_id", userID);
        context.startActivity(intent);
    }

    public static void openComments(Activity activity, Section section, FeedItem item, String nav, boolean isFromCommentary, boolean showPreview, String userID) {
        // from_user is added only when a user id is given, and show_preview only when it is
        // requested and the comments were not opened from commentary.
        Intent intent = CommentsActivity.createIntent(activity, section, item, nav, isFromCommentary);
        if (userID != null) {
            intent.putExtra("from_user", userID);
        }

        if (showPreview && !isFromCommentary) {
            intent.putExtra("show_preview", true);
        }

        activity.startActivity(intent);
        // Called right after startActivity, so this transition runs with no enter or exit
        // animation.
        activity.overridePendingTransition(0, 0);
    }

    public static Intent createDetailIntent(Context context, String magazineIdentifier, String fromMagazineId, boolean fromAd, String nav) {
        // Items opened from an ad go to DetailActivityStayOnRotation and all others to
        // DetailActivity. A null or empty string leaves its extra out rather than storing an empty
        // value; openAdDetail, for example, passes a null identifier, so extra_current_item is
        // absent.
        Class<? extends Activity> target;
        if (fromAd) {
            target = DetailActivityStayOnRotation.class;
        } else {
            target = DetailActivity.class;
        }
        Intent intent = new Intent(context, target);
        if (!TextUtils.isEmpty(fromMagazineId)) {
            intent.putExtra("sid", fromMagazineId);
        }
        if (!TextUtils.isEmpty(magazineIdentifier)) {
            intent.putExtra("extra_current_item", magazineIdentifier);
        }
        if (!TextUtils.isEmpty(nav)) {
            intent.putExtra("flipboard_nav_from", nav);
        }

        return intent;
    }

    public static boolean isItemAccessible(Context context, FeedItem item) {
        // Only flipmag items are metered: any other item is accessible, and a flipmag item is
        // accessible only when MeteringHelper reports access type NONE.
        if (!item.isFlipmagItem()) {
            return true;
        }

        return MeteringHelper.getAccessType(context, item) == MeteringHelper.AccessType.NONE;
    }

    public static void openAdDetail(Context context, String magazineIdentifier, Ad ad, Section section) {
        // The identifier is sent as detail_open_url, not as the current item, and a null section
        // just leaves out sid. ad must be non-null because its ad_id is read.
        context.startActivity(createDetailIntent(context, null, section != null ? section.getRemoteId() : null, true, "advertisement").putExtra("extra_referring_ad_id", ad.ad_id).putExtra("extra_referring_ad_type", UsageEvents.getAdType(ad)).putExtra("detail_open_url", magazineIdentifier));
    }

    public static void openItemForResult(Activity activity, FeedItem item, Section section, Intent intent, int resultCode) {
        // Same as launchItemForResult with no launch options bundle.
        launchItemForResult(activity, item, section, intent, resultCode, null);
    }

    public static void launchItemForResult(Activity activity, FeedItem item, Section section, Intent intent, int resultCode, Bundle options) {
        // The item is cached and marked read before the activity starts, so both are already done
        // when the result-returning screen opens.
        markItemRead(item, section);
        activity.startActivityForResult(intent, resultCode, options);
    }

    public static void openItem(Activity activity, FeedItem item, String fromUsage) {
        // add item to in-memory item cache if it is absent
        FeedItemCache.INSTANCE.putFeedItem(item);

        // There are three targets: a section item with at least one link opens its first link, a
        // video goes to VideoLauncher, and anything else opens the detail screen for a Section
        // built from the item. A section item whose link list is null or empty falls through to
        // the later branches.
        if (item.isSection() && item.getSectionLinks() != null && item.getSectionLinks().size() > 0) {
            FeedSectionLink sectionLink = item.getSectionLinks().get(0);
            SectionLauncher.forSectionLink(sectionLink).openSection(activity, fromUsage);
        } else if (item.isVideo()) {
            // The cast needs the activity to be a FlipboardActivity; any other Activity throws
            // ClassCastException here.
            VideoLauncher.launchVideoItem((FlipboardActivity) activity, null, null, item, null, fromUsage, true);
        } else {
            Section section = new Section(item);
            // The section is added only when the user has none with the same remote id, so opening
            // the same item again adds no duplicates.
            if (FlipboardManager.getInstance().getUser().findSection(section.getRemoteId()) == null) {
                FlipboardManager.getInstance().getUser().addSection(section);
            }

            // The item id becomes extra_current_item and the wrapping section's remote id becomes
            // sid.
            activity.startActivity(createDetailIntent(activity, item.getId(), section.getRemoteId(), false, fromUsage));
        }
    }

    private static void markItemRead(FeedItem item, Section section) {
        // The item is cached in every case, but FlipboardManager is asked to mark it read only
        // when it can be read and is not read yet. The load trace also starts in every case.
        FeedItemCache.INSTANCE.putFeedItem(item);
        if (item.getCanRead() && !item.isRead()) {
            flipboard.service.FlipboardManager flipboard = FlipboardManager.getInstance();
            flipboard.markItemRead(section, item);
            flipboard.markItemRead(section, (FeedItem) null);
        }

        FlipmagLoadTracker.startTrace(item);
    }

    public static void openCuratorLikes(Context context, String userID, String nav) {
        // The user's own likes use the authenticated section id; for other users their id is
        // appended as a further path part.
        String sectionId = FlipboardManager.getInstance().getUser().uid.equals(userID) ? "auth/flipboard/curator%2Flikes" : "flipboard/curator%2Flikes%2F" + userID;
        // A user id of 123 that is not the signed-in user gives flipboard/curator%2Flikes%2F123. A
        // null userID never equals uid, so it also takes this branch.
        SectionLauncher.forSectionId(sectionId, null, context.getString(R.string.profile_metric_likes_plural), null, null).openSection(context, nav);
    }

    public static void openSectionDetail(Context context, Section section, String fromUsage) {
        // The page is titled with the section's display title and is given the section by its
        // remote id in extra_section_id.
        Intent intent = GenericFragmentActivity.createIntent(context, section.getDisplayTitle(), 10, fromUsage);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    public static void openMagazine(Context context, Magazine magazine, String usageAction) {
        // Dummy magazines open a generic fragment page titled with the magazine title instead of a
        // section. Real ones open their section through SectionLauncher, using its remote id, feed
        // type, title, service and image URL.
        if (magazine.isDummyMagazine) {
            openFragmentPage(context, magazine.title, usageAction);
        } else {
            SectionLauncher.forSectionId(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL).openSection(context, usageAction);
        }
    }

    public static void openFragmentPage(Context context, String title, String nav) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title, 12, nav));
    }

    public static void openSectionFragment(Context context, String sectionId, String nav) {
        // Unlike openSectionDetail, this passes a raw section id and no title.
        Intent intent = GenericFragmentActivity.createIntent(context, null, 16, nav);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    public static void openComposer(FlipboardActivity context, FeedSectionLink sectionLink, String sectionId) {
        Intent intent = new Intent(context, FlipComposeActivity.class);
        // remoteId is always put, even when null. sectionLink is optional, and only its source URL
        // is passed.
        intent.putExtra("remoteId", sectionId);
        if (sectionLink != null) {
            intent.putExtra("sectionLink", sectionLink.sourceURL);
        }
        context.startActivity(intent);
    }

    public static void openProfile(Activity activity, String nav) {
        // go to the me page
        if (!FlipboardManager.getInstance().isTablet()) {
            Intent intent = HomeCarouselActivity.createIntent(activity, nav, new HomeCarouselActivity.HomeCarouselTarget.TabFourTarget());
            activity.startActivity(intent);
        } else {
            Intent intent = TabletTocActivity.IntentFactory.newIntent(activity, TabletTocActivity.Action.OPEN_PROFILE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    public static void openTilesPage(Activity activity, String nav) {
        // Same split as openProfile, with tab one on phones and the tiles page on tablets.
        if (!FlipboardManager.getInstance().isTablet()) {
            Intent intent = HomeCarouselActivity.createIntent(activity, nav, new HomeCarouselActivity.HomeCarouselTarget.TabOneTarget());
            activity.startActivity(intent);
        } else {
            Intent intent = TabletTocActivity.IntentFactory.newIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    public static void openNotifications(Activity activity, String nav) {
        Section section = FlipboardManager.getInstance().getUser().getFlipboardSection();
        // When the user has a Flipboard section, it is refreshed before the screen opens. The
        // tablet intent here is started without extra flags.
        if (section != null) {
            FeedUpdater.refreshSection(section, false);
        }

        Intent intent;
        if (FlipboardManager.getInstance().isTablet()) {
            intent = TabletTocActivity.IntentFactory.newIntent(activity, TabletTocActivity.Action.OPEN_NOTIFICATIONS);
        } else {
            intent = HomeCarouselActivity.createIntent(activity, nav, new HomeCarouselActivity.HomeCarouselTarget.TabThreeTarget());
        }
        activity.startActivity(intent);
    }

    public static void openFlipboardHome(Context context, String nav) {
        // Tablets open the user's cover-stories section directly, while phones open the carousel
        // at its cover-stories target.
        if (FlipboardManager.getInstance().isTablet()) {
            SectionLauncher.forSectionId(FlipboardManager.getInstance().getUser().getCoverStoriesSection().getRemoteId()).openSection(context, nav);
        } else {
            context.startActivity(HomeCarouselActivity.createIntent(context, nav, new HomeCarouselActivity.HomeCarouselTarget.CoverStoriesTarget()));
        }
    }

    public static void openSlideUpFragment(Activity activity, String nav) {
        activity.startActivity(GenericFragmentActivity.createIntent(activity, null, 26, nav));
        // The new page slides in from the bottom while the current one stays in place.
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
    }

    public static void openServiceList(Context context, ConfigService service, String pagekey, String title) {
        // Both service-list openers name the account by the service id. This one picks a page by
        // pagekey, while the next passes a whole section item.
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_pagekey", pagekey);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openServiceSectionItem(Context context, ConfigService service, SectionListItem sectionItem) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        // The section item is passed as the string from its toString, not as a parcel.
        intent.putExtra("key_section_list_item", sectionItem.toString());
        intent.putExtra("key_title", sectionItem.getTitle());
        context.startActivity(intent);
    }

    public static void openSettings(Context context, int pref_section_key) {
        openSettingsPref(context, pref_section_key, null);
    }

    public static void openSettingsPref(Context context, int pref_section_key, String pref_dialog) {
        Intent intent = createSettingsIntent(context, pref_section_key, pref_dialog);
        // Inside SettingsActivity no new activity is started, and the fl_settings_change intent is
        // broadcast instead. Anywhere else SettingsActivity is launched.
        if (context instanceof SettingsActivity) {
            context.sendBroadcast(intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static Intent createSettingsIntent(Context context, int pref_section_key, String pref_dialog) {
        // Returns the broadcast action intent inside SettingsActivity and an explicit
        // SettingsActivity intent anywhere else, both carrying pref_section_key. openSettingsPref
        // checks the same context type, so it broadcasts or starts to match.
        Intent intent;
        if (context instanceof SettingsActivity) {
            intent = new Intent("fl_settings_change");
        } else {
            intent = new Intent(context, SettingsActivity.class);
        }

        intent.putExtra("pref_section_key", pref_section_key);

        if (pref_dialog != null) {
            // When a dialog is requested, setFlags replaces any existing flags with NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("pref_dialog", pref_dialog);
        }
        return intent;
    }

    public static void openContentGuide(FlipboardActivity activity, ContentDrawerListItemSection item) {
        // The two content-drawer openers differ only in the nav string: simple_content_guide here
        // and content_guide in openSection.
        SectionLauncher.forContentDrawerItem(item).openSection(activity, "simple_content_guide");
    }

    public static void openWebLogin(Context context, Uri uri, String nav) {
        // The title is read through the application context, not the context passed in, and the
        // token URI extra is added only when it is non-null.
        Intent intent = GenericFragmentActivity.createIntent(context, FlipboardManager.getInstance().getAppContext().getString(R.string.authorize_web_login), 13, nav);
        if (uri != null) {
            intent.putExtra("extra_token_uri", uri);
        }
        context.startActivity(intent);
    }

    public static void openLaunch(Context context, String nav) {
        Intent intent = LaunchActivity.createLaunchIntent(context, nav);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openWebUrl(Context context, String title, String url, String nav) {
        Intent intent = GenericFragmentActivity.createIntent(context, title, 27, nav);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    public static void openLicenses(Context context, String nav) {
        context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(R.string.open_source_licenses), 15, nav));
    }

    public static Intent createFirstLaunchIntent(Context context) {
        // Tablets start first launch at the category picker, and phones at the cover screen.
        if (FlipboardManager.getInstance().isTablet()) {
            return new Intent(context, FirstLaunchCategoryPickerActivity.class);
        } else {
            return new Intent(context, FirstLaunchCoverActivity.class);
        }
    }

    /** The home screen, to be started by the caller. */
    public static Intent createHomeIntent(Activity activity) {
        // No carousel target is given, so the starting tab is left to HomeCarouselActivity.
        return HomeCarouselActivity.createIntent(activity, "home", null);
    }

    /** Opens the login screen; the caller is not told how the login ends. */
    public static void openLogin(FlipboardActivity activity, String nav) {
        // The request code is REQUEST_LOGIN. The result lambda does nothing and returns
        // Unit.INSTANCE, as the Kotlin callback type requires.
        AccountLoginActivity.launchForResult(activity, true, false, nav, REQUEST_LOGIN, false, (resultCode, data) -> Unit.INSTANCE);
    }

    /**
     * Request code used only by openLogin.
     */
    private static final int REQUEST_LOGIN = 4231;

    public static void openSection(FlipboardActivity activity, ConfigSection section) {
        SectionLauncher.forContentDrawerItem(section).openSection(activity, "content_guide");
    }

    /** Opens the detail page of the section, which lists its magazines. */
    public static void openMagazineList(Context context, Section section, String nav) {
        openSectionDetail(context, section, nav);
    }

    /** Shows the members of the user's magazine with the given id, where they can be managed. */
    public static void openEditContributors(FlipboardActivity activity, String sectionId, String nav) {
        Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        // An id that is not among the user's sections does nothing and shows no error.
        if (section != null) {
            BoardUsageKt.showMembersSheet(activity, section, nav);
        }
    }
}
