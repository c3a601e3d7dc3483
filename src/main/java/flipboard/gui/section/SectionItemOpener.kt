/*
 * Sends a tapped feed item to the screen that should show it. Both public entry points end in
 * routeItem, except that openItemFromFeed first gives non-flipmag posts to ShareHelper when
 * ShareHelper.useChromeCustomTabs() is true. routeItem unwraps native ads, either logging the
 * click or opening the ad's deep link and stopping. It then picks a destination by item type and
 * by whether the device is a tablet. The detail-screen branches go through launchItemDetail, which
 * adds extras, makes sure the section holds the item, and starts the detail activity with request
 * code 20034.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.resources.Resources2
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageEvents
import flipboard.util.NavigationHelper
import flipboard.util.SocialHelper
import flipboard.util.VideoLauncher

object SectionItemOpener {
    /**
     * Unlike openItemFromFeed, this skips the custom-tab check and always goes straight to
     * routeItem.
     */
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        activity: FlipboardActivity,
        fromSeneca: Boolean,
        view: View?,
        navFrom: String
    ) = routeItem(item, section, pagesSinceLastAd, activity, fromSeneca, view, navFrom)

    @JvmStatic
    fun openItemFromFeed(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        activity: FlipboardActivity,
        fromSeneca: Boolean,
        view: View?,
        navFrom: String
    ) {
        // Only a PostItem that is not a flipmag item goes to ShareHelper, and only when custom
        // tabs are in use; every other case routes normally.
        when {
            item is PostItem &&
                    !item.legacyItem.isFlipmagItem &&
                    ShareHelper.useChromeCustomTabs() -> {
                ShareHelper.share(item, section, pagesSinceLastAd, activity, fromSeneca, view, navFrom)
            }
            else -> routeItem(item, section, pagesSinceLastAd, activity, fromSeneca, view, navFrom)
        }
    }

    private fun routeItem(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        activity: FlipboardActivity,
        fromSeneca: Boolean,
        view: View?,
        navFrom: String
    ) {
        // sourceItem is swapped for the wrapped content when a native ad is unwrapped, so the type
        // checks below see the real content. item keeps the wrapper and still supplies the id and
        // legacyItem.
        var sourceItem = item
        var ad: Ad? = null
        // Native ad items whose flintAd is not an Ad are not unwrapped; they are routed as they
        // are, with ad left null.
        if (sourceItem is NativeAdItem<FeedItem, *> && sourceItem.flintAd is Ad) {
            FLAdManager.logAdClick(sourceItem.clickValue, sourceItem.clickTrackingUrls, sourceItem.flintAd as Ad, false)

            // For deep-link ads the click has already been logged, so this opens sourceUrl with
            // ACTION_VIEW and returns without opening any section or detail screen.
            if ((sourceItem.flintAd as Ad).deeplink_clicks) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceItem.sourceUrl)))
                return
            }
            ad = sourceItem.flintAd as Ad
            sourceItem = sourceItem.item
        }

        when {
            // A tap on a section cover item does nothing.
            sourceItem is SectionCoverItem -> {}
            sourceItem is SectionLinkItem -> {
                SectionLauncher.forValidSectionLink(sourceItem.sectionLink, ad, section)
                    .openSection(activity, "section_item")
            }
            sourceItem is AlbumItem -> {
                SocialHelper.openItemDetail(item.legacyItem, activity, "item-album")
            }
            sourceItem is StatusItem -> {
                SocialHelper.openComments(item.legacyItem, section, activity, "layout_item", false)
            }
            // This check comes after the section link, album and status branches but before the
            // video branch. On tablets, videos and all remaining items therefore open in the
            // detail screen. This intent always passes false where the phone path passes
            // isItemAccessible.
            FlipboardManager.instance.isTablet -> {
                val tabletDetailIntent =
                    NavigationHelper.createDetailIntent(activity, item.id, section.remoteId, false, navFrom)
                launchItemDetail(tabletDetailIntent, item, ad, section, pagesSinceLastAd, activity, view)
            }
            sourceItem is VideoItem -> {
                VideoLauncher.launchVideoItem(activity, section.remoteId, null, sourceItem.legacyItem, null, navFrom, true)
            }
            else -> {
                // The check is made on item, not sourceItem, so a roundup wrapped in a native ad
                // is not logged here.
                if (item is RoundupItem) {
                    UsageEvents.instance.logEnter(section, item.legacyItem, 0)
                }

                val detailIntent = NavigationHelper.createDetailIntent(
                    activity, item.id,
                    section.remoteId,
                    NavigationHelper.isItemAccessible(activity, item.legacyItem),
                    navFrom
                )
                // Only launches from Seneca carry these two extras; other launches leave them
                // unset.
                if (fromSeneca) {
                    detailIntent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
                    detailIntent.putExtra("opened_from_seneca", true)
                }
                launchItemDetail(detailIntent, item, ad, section, pagesSinceLastAd, activity, view)
            }
        }
    }

    /**
     * Shared by the tablet and default branches; ad is null unless routeItem unwrapped an Ad.
     */
    private fun launchItemDetail(
        detailIntent: Intent, item: ValidItem<FeedItem>, ad: Ad?, section: Section,
        pagesSinceLastAd: Int, activity: FlipboardActivity, view: View?
    ) {
        detailIntent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        // When the section cannot find the item by id, the item is added as a cover item, so the
        // section passed to the detail launch contains it.
        if (section.findItemById(item.id) == null) {
            section.addCoverItems(listOf(item.legacyItem))
        }
        // The scale-up animation grows from the tapped view's full bounds, from (0,0) to
        // (width,height). Without a view, tablets fall back to the plain open call below.
        if (FlipboardManager.instance.isTablet && view != null) {
            val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
            NavigationHelper.launchItemForResult(activity, item.legacyItem, section, detailIntent,
                20034, options.toBundle())
        } else {
            NavigationHelper.openItemForResult(activity, item.legacyItem, section, detailIntent, 20034)
            // Only on the non-animated path: image items fade in, and when their ad metric values
            // carry tapToExpand, that metric is logged with the unwrapped ad.
            if (item is ImageItem) {
                activity.overridePendingTransition(Resources2.anim.fade_in, 0)
                val values = item.adMetricValues
                if (values != null) {
                    val tapToExpand = values.tapToExpand
                    if (tapToExpand != null) {
                        FLAdManager.logAdMetric(tapToExpand, ad, true, false)
                    }
                }
            }
        }
    }
}
