/*
 * Opens a feed item in a Custom Tab that offers share, add-to-magazine and comment actions, and
 * records how long the item was viewed. share builds the tab intent from PendingIntents made by
 * the private helpers, logs an item enter event, installs an ItemViewTimer as the activity's
 * serviceListener, and then launches the item's AMP or source URL through CustomTabPackages. That
 * launch also receives a ShareCompletionListener, whose onComplete opens the item through
 * SectionItemOpener. ItemViewTimer measures the time from launch until onSessionEnded and reports
 * it both as a SectionKey event and as a viewed usage event.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.support.customtabs.CustomTabsIntent
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.View
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.referrer.ReferrerHelper
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.usage.UsageEvents
import flipboard.util.CustomTabPackages

object ShareHelper {

    /**
     * Reads a global preference that falls back to false when it has never been set.
     */
    fun useChromeCustomTabs(): Boolean =
            Preferences.globalSharedPrefs.getBoolean("pref_key_use_chrome_custom_tabs", false)

    fun share(item: PostItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, openFlipboard: Boolean, view: View?, navFrom: String) {
        val context: Context = activity
        val shareIcon = loadBitmap(context, R.drawable.ic_share)
        // The builder is bound to the activity's custom tab session, and the toolbar gets the
        // light background color.
        val builder = CustomTabsIntent.Builder(activity.customTabSession)
                .setToolbarColor(context.getColorCompat(R.color.background_light))
        // Custom enter and exit animations are applied only when reportBugEnabled is on; otherwise
        // the tab keeps its default transitions.
        if (FlipboardManager.instance.reportBugEnabled) {
            builder.setStartAnimations(context, R.anim.slide_in_from_end, R.anim.stack_push)
            builder.setExitAnimations(context, R.anim.stack_pop, R.anim.slide_out_to_end)
        }
        val customTabsIntent = builder.setActionButton(shareIcon, activity.getString(R.string.share_button),
                createIntentShareIntent(activity, item, section, "detail"))
                .addMenuItem(activity.getString(R.string.action_sheet_add_to_magazine),
                        createShareIntent(activity, item.sourceUrl))
                .addMenuItem(activity.getString(R.string.social_action_commentary),
                        createCommentsIntent(activity, section, item.legacyItem, navFrom))
                .setCloseButtonIcon(loadBitmap(context, R.drawable.ic_arrow_back))
                .setSecondaryToolbarColor(context.getColorCompat(R.color.true_black))
                .build()
        // Logged before the tab is launched; the method field is set only for posts, and target_id
        // is null when the item has no topicSectionLink.
        UsageEvents.createItemEvent(EventCategory.item, EventAction.enter, section, item.legacyItem, null).apply {
            if (item.legacyItem.isPost)
                set(CommonEventData.method, UsageEvents.getVideoCaptionStyle(item.legacyItem))
            set(CommonEventData.target_id, item.legacyItem.topicSectionLink?.topicTag)
            set(CommonEventData.nav_from, navFrom)
            submit(true)
        }
        // The start time comes from elapsedRealtime, which wall-clock changes do not affect, so
        // the duration computed in onSessionEnded stays correct.
        activity.serviceListener = ItemViewTimer(SystemClock.elapsedRealtime(), section, item)

        val referrer = ReferrerHelper.getReferrer(item)
        // The AMP URL is preferred, and sourceUrl is used when ampUrl is null.
        val uri = Uri.parse(item.ampUrl ?: item.sourceUrl)
        // The openFlipboard flag is stored in the listener's fromFeed field.
        CustomTabPackages.launch(context, customTabsIntent, uri, referrer, ShareCompletionListener(item, section, index, activity, openFlipboard, view, navFrom))
    }

    /**
     * All three PendingIntents use request code 7777 with FLAG_CANCEL_CURRENT, so an earlier
     * pending intent that matches the same request code and intent is cancelled and rebuilt, and
     * extras from a previously shared item are not reused.
     */
    private fun createShareIntent(activity: FlipboardActivity, url: String): PendingIntent {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.putExtra("flipboard.extra.navigating.from", "detail")
        return PendingIntent.getActivity(activity.applicationContext, 7777, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun createCommentsIntent(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String?): PendingIntent {
        val intent = CommentsActivity.createIntent(activity, section, item, navFrom, false)
        return PendingIntent.getActivity(activity.applicationContext, 7777, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun createIntentShareIntent(activity: FlipboardActivity, item: PostItem<FeedItem>, section: Section, navFrom: String): PendingIntent {
        return PendingIntent.getActivity(activity.applicationContext, 7777, IntentShareActivity.createIntent(activity, section, item, navFrom), PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * The Custom Tabs builder needs bitmaps for its icons, so the drawable is rendered at its
     * intrinsic size into an ARGB_8888 bitmap; for example, an icon whose intrinsic size is 48x48
     * px gives a 48x48 bitmap.
     */
    private fun loadBitmap(context: Context, resource: Int): Bitmap = context.getDrawableOrThrow(resource).let {
        // Before Lollipop the drawable is wrapped and mutated through DrawableCompat, so changes
        // to its state do not reach other users of the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            DrawableCompat.wrap(it).mutate()
        else
            it }.let { drawable ->
        with(drawable) {
            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // A drawable's bounds start out empty and it would draw nothing, so they are set to
            // cover the whole canvas.
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
            bitmap }
    }

    private class ShareCompletionListener(
            private val item: PostItem<FeedItem>,
            private val section: Section,
            private val index: Int,
            private val activity: FlipboardActivity,
            private val fromFeed: Boolean,
            private val view: View?,
            private val navFrom: String) : CustomTabPackages.Callback {
        /**
         * Opens the item in the app through SectionItemOpener, using the values captured when
         * share was called.
         */
        override fun onComplete(context: Context, uri: Uri) {
            SectionItemOpener.openItem(item, section, index, activity, fromFeed, view, navFrom)
        }
    }

    private class ItemViewTimer(
            private val startTime: Long,
            private val section: Section,
            private val item: PostItem<FeedItem>) : FlipboardActivity.ServiceListener {
        /**
         * Example: a start of 10,000 ms and a session end at 25,000 ms give a timeSpent of 15,000
         * ms, which is posted to SectionViewTracker keyed by the section's remoteId and also sent
         * as time_spent in the viewed event.
         */
        override fun onSessionEnded() {
            SystemClock.elapsedRealtime().minus(startTime).let { timeSpent ->
                SectionViewTracker.events.post(SectionKey(section.remoteId, timeSpent))
                UsageEvents.createItemEvent(EventCategory.item, EventAction.viewed, section, item.legacyItem, null).apply {
                    if (item.legacyItem.isPost)
                        set(CommonEventData.method, UsageEvents.getVideoCaptionStyle(item.legacyItem))
                    set(CommonEventData.time_spent, timeSpent)
                    submit() } }
        }
    }
}
