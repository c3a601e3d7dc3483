/*
 * Renders home-screen widgets that each show one feed item at a time from a section assigned to
 * that widget, with previous and next chevrons, a logo tap and an item tap. Broadcasts enter
 * through onReceive, which maps the custom action strings to WidgetAction and passes any other
 * action to the base class, which calls onUpdate, onDeleted and the other callbacks. Every render
 * goes through updateWidget for a single widget id. updateWidget picks a sample, loading or item
 * layout, sized by getWidgetInfo, and pickFeedItem steps through the section's items using the
 * last shown item id kept in preferences under "<widgetId>ItemId". The background image loads
 * asynchronously, and the item render is pushed in full once the image stream ends.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.core.R
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.util.CrashReporter
import flipboard.util.ImageLoader
import flipboard.util.NavigationHelper
import flipboard.widget.FlipboardWidgetProvider.WidgetAction.*
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1

/**
 * Abstract, so concrete subclasses act as the registered receivers. Chevron intents target
 * this.javaClass, so taps return to whichever subclass drew the widget.
 */
abstract class FlipboardWidgetProvider : AppWidgetProvider() {
    /**
     * Size class chosen by getWidgetInfo. It selects the layout resources, and its value string is
     * sent with every tap intent as the widget type extra.
     */
    private enum class FLWidgetSize(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large")
    }

    /**
     * Only logs image failures. The progress bar is hidden separately by HideProgressAction when
     * the stream terminates.
     */
    private object ImageErrorHandler : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            FlipboardWidgetManager.instance.log.debug("widget image onError")
        }
    }

    /**
     * Runs when the image stream terminates, by completion or by error. It hides the progress bar
     * and pushes the views, which by then may hold the loaded bitmap, so this is the last update
     * of an item render.
     */
    private class HideProgressAction(private val views: RemoteViews, private val manager: AppWidgetManager, private val appWidgetId: Int) : Action0 {
        override fun call() {
            views.setViewVisibility(R.id.widget_progress_bar, View.GONE)
            manager.updateAppWidget(appWidgetId, views)
        }
    }


    /**
     * keyValue is the intent action string. onReceive matches incoming actions against it, and
     * updateWidget sets it on the chevron broadcasts. ACTION_WIDGET_DEFAULT stands for any other
     * action.
     */
    enum class WidgetAction constructor(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * A null context or intent is reported and ignored. A known custom action updates every widget
     * id in the appWidgetIds extra. Any other action goes to the base class, so standard widget
     * broadcasts still reach onUpdate, onDeleted and the like.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            CrashReporter.reportException(
                    IllegalArgumentException("Context or intent was null"),
                    "Context: $context, Intent: $intent")
            return
        }
        // Runs before any use of the manager singletons below.
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.instance.log.debug("onReceived, %s", intent)
        val action = when (intent.action) {
            ACTION_NEXT_ITEM.keyValue -> ACTION_NEXT_ITEM
            ACTION_PREVIOUS_ITEM.keyValue -> ACTION_PREVIOUS_ITEM
            ACTION_WIDGET_REFRESH.keyValue -> ACTION_WIDGET_REFRESH
            ACTION_WIDGET_LOADING.keyValue -> ACTION_WIDGET_LOADING
            else -> ACTION_WIDGET_DEFAULT
        }

        if (action == ACTION_WIDGET_DEFAULT) {
            // Records the unrecognised action as a breadcrumb before default dispatch.
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: " + intent.action)
            super.onReceive(context, intent)
        } else {
            // A NullPointerException from getInstance is reported and turned into null. That skips
            // all widget updates, but the settings prompt below can still run.
            var manager: AppWidgetManager?

            try {
                manager = AppWidgetManager.getInstance(context)
            } catch (e: NullPointerException) {
                CrashReporter.reportException(IllegalArgumentException("AppWidgetManager maybe null", e))
                manager = null
            }

            if (manager != null) {
                // Same key that updateWidget puts on its chevron and tap intents. A broadcast
                // without it updates nothing.
                val widgetIds = intent.extras?.getIntArray("appWidgetIds")
                if (widgetIds != null) {
                    for (widgetId in widgetIds) {
                        updateWidget(context, manager, action, widgetId, FlipboardWidgetManager.instance.getSectionForWidget(context, widgetId))
                    }
                }
            }
            // Only chevron taps trigger this, and only while the widget_updates preference has
            // never been written. Once the user sets it, the prompt stops.
            if ((action == ACTION_PREVIOUS_ITEM || action == ACTION_NEXT_ITEM) &&
                    !FlipboardWidgetManager.getPreferences(context).contains("widget_updates")) {
                // User has never turned widget updates on/off
                NavigationHelper.openSettingsPref(context, 0, "pref_widget_updates")
            }
        }
    }

    /**
     * Renders each id with the default action, which gives direction 0, so the saved item is shown
     * again rather than stepped.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (widgetId in ids) {
            val widgetSection = FlipboardWidgetManager.instance.getSectionForWidget(context, widgetId)
            updateWidget(context, widgetManager, ACTION_WIDGET_DEFAULT, widgetId, widgetSection)
        }
    }

    /**
     * A resize re-runs onUpdate so getWidgetInfo recomputes the size class and layout. newOptions
     * is not read; getWidgetInfo fetches the options from the manager itself.
     */
    override fun onAppWidgetOptionsChanged(context: Context,
                                           appWidgetManager: AppWidgetManager,
                                           appWidgetId: Int,
                                           newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Called when the first widget of this provider is added. It starts section observation in the
     * widget manager.
     */
    override fun onEnabled(context: Context?) {
        FlipboardWidgetManager.instance.log.debug("onEnabled")
        super.onEnabled(context)
        FlipboardWidgetManager.instance.observeSections()
    }

    override fun onDisabled(context: Context) {
        FlipboardWidgetManager.instance.log.debug("onDisabled")
        super.onDisabled(context)
    }

    /**
     * Clears the two per-widget preference keys, "<id>Section" and "<id>ItemId", for each deleted
     * id. It then asks the manager to drop the sections for those ids.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        FlipboardWidgetManager.instance.log.debug("onDeleted")
        super.onDeleted(context, appWidgetIds)
        appWidgetIds
                .forEach {
                    FlipboardWidgetManager.getPreferences(context).edit().remove("${it}Section").apply()
                    FlipboardWidgetManager.getPreferences(context).edit().remove("${it}ItemId").apply()
                }
        FlipboardWidgetManager.instance.removeSectionsForWidgets(context, appWidgetIds)
    }

    /**
     * Non-functional placeholder used before login or first launch. Both the body and its
     * call-to-action open LaunchActivity with tap type "sample".
     */
    private fun createSampleViews(context: Context, manager: AppWidgetManager, widgetId: Int): RemoteViews {
        val info: WidgetInfo = getWidgetInfo(context, manager, widgetId)
        val clickIntent: Intent = Intent(context, LaunchActivity::class.java)
        clickIntent.putExtra("appWidgetIds", intArrayOf(widgetId))
        clickIntent.putExtra("launch_from", "widget")
        clickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, info.size.value)
        clickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "sample")

        val layoutId = when (info.size) {
            FLWidgetSize.Small -> R.layout.appwidget_sample_small
            FLWidgetSize.Medium -> R.layout.appwidget_sample_medium
            FLWidgetSize.Large -> R.layout.appwidget_sample_large
        }
        val views = RemoteViews(context.packageName, layoutId)
        val pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.appwidget_sample, pendingIntent)
        views.setOnClickPendingIntent(R.id.appwidget_sample_cta, pendingIntent)
        // height is -1 when the widget options were unavailable. That skips scaling and keeps the
        // layout's own text sizes.
        if (info.height > 0) {
            if (info.size == FLWidgetSize.Medium || info.size == FLWidgetSize.Large) {
                // Scale font sizes for sample text for medium and large widgets.
                val sizeIncrement = (info.height - 170) / 55

                val titleSize = (20 + sizeIncrement).toFloat()
                val subtitleSize = (12 + sizeIncrement).toFloat()
                views.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, titleSize)
                views.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, subtitleSize)
            } else {
                // Scale font sizes for sample text for small widgets.
                val sizeIncrement = (info.height - 80) / 15

                val titleSize = (13 + sizeIncrement).toFloat()
                val subtitleSize = (9 + sizeIncrement).toFloat()
                views.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, titleSize)
                views.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, subtitleSize)
            }
        }

        return views
    }

    /**
     * Shown for ACTION_WIDGET_LOADING. Only the logo is clickable, and it opens the app with tap
     * type "logo".
     */
    private fun createLoadingViews(context: Context, manager: AppWidgetManager, widgetId: Int): RemoteViews {
        val info: WidgetInfo = getWidgetInfo(context, manager, widgetId)
        val clickIntent: Intent = LaunchActivity.createLaunchIntent(context, "widget")
        clickIntent.putExtra("appWidgetIds", intArrayOf(widgetId))
        clickIntent.putExtra("launch_from", "widget")
        clickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, info.size.value)
        clickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        val layoutId = when (info.size) {
            FLWidgetSize.Small -> R.layout.appwidget_loading_small
            FLWidgetSize.Medium -> R.layout.appwidget_loading_medium
            FLWidgetSize.Large -> R.layout.appwidget_loading_large
        }
        val views = RemoteViews(context.packageName, layoutId)
        val pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.appwidget_loading_logo, pendingIntent)
        return views
    }

    /**
     * Chooses one of three renders: the sample when logged out or on first launch, the loading
     * view for ACTION_WIDGET_LOADING, otherwise the picked feed item. When no item is available, a
     * chevron tap from a ready user asks for a section refresh instead of changing the views.
     */
    private fun updateWidget(context: Context, manager: AppWidgetManager, action: WidgetAction, widgetId: Int, section: FlipboardWidgetSection) {
        if (!FlipboardManager.instance.user.isLoggedIn || FlipboardManager.instance.isFirstLaunch) {
            // Before first launch, display non-functional widget.
            manager.updateAppWidget(widgetId, createSampleViews(context, manager, widgetId))
            return
        }

        if (action == ACTION_WIDGET_LOADING) {
            // Show temporary loading graphic.
            manager.updateAppWidget(widgetId, createLoadingViews(context, manager, widgetId))
            return
        }

        // Refresh flattenItems by clearing saved flattenItemId.
        if (action === ACTION_WIDGET_REFRESH) {
            // An empty saved id makes pickFeedItem fall back to the first item.
            FlipboardWidgetManager.getPreferences(context).edit().putString(widgetId.toString() + "ItemId", "").apply()
        }

        // Grab flattenItems to display.
        val direction = when (action) {
            ACTION_NEXT_ITEM -> 1
            ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        }
        // direction 1 steps to the next item and -1 to the previous one. 0 re-shows the saved
        // item, or the first item after a refresh.
        val item = pickFeedItem(context, section, widgetId, direction)
        if (item != null) {
            val info = getWidgetInfo(context, manager, widgetId)
            // The main tap opens the item's detail view and the logo tap opens the app. Each
            // carries the widget id, size and tap type extras.
            val clickIntent = NavigationHelper.createDetailIntent(context, item.id, section.section.remoteId, false, "widget")
            clickIntent.putExtra("appWidgetIds", intArrayOf(widgetId))
            clickIntent.putExtra("extra_opened_from_widget", true)
            clickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, info.size.value)
            clickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "main") // Open item detail

            val logoClickIntent = LaunchActivity.createLaunchIntent(context, "widget")
            logoClickIntent.putExtra("appWidgetIds", intArrayOf(widgetId))
            logoClickIntent.putExtra("launch_from", "widget")
            logoClickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, info.size.value)
            logoClickIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")

            // Chevron broadcasts come back to this provider's onReceive with the matching action
            // and the single widget id.
            val previousIntent = Intent(context, this.javaClass)
            previousIntent.putExtra("appWidgetIds", intArrayOf(widgetId))
            previousIntent.action = ACTION_PREVIOUS_ITEM.keyValue

            val nextIntent = Intent(context, this.javaClass)
            nextIntent.putExtra("appWidgetIds", intArrayOf(widgetId))
            nextIntent.action = ACTION_NEXT_ITEM.keyValue

            val layoutId = when (info.size) {
                FLWidgetSize.Small -> R.layout.appwidget_small
                FLWidgetSize.Large -> R.layout.appwidget_large
                else -> R.layout.appwidget_medium
            }
            val views = RemoteViews(context.packageName, layoutId)
            views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            views.setOnClickPendingIntent(R.id.widget_logo, PendingIntent.getActivity(context, 0, logoClickIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            // The widget id is the request code here. Without it, intents that differ only in
            // extras would resolve to one PendingIntent, and FLAG_UPDATE_CURRENT would let one
            // widget's chevrons overwrite another's.
            views.setOnClickPendingIntent(R.id.widget_chevron_previous, PendingIntent.getBroadcast(context, widgetId, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            views.setOnClickPendingIntent(R.id.widget_chevron_next, PendingIntent.getBroadcast(context, widgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            // Set flattenItems text.
            val title: String? = item.title
            views.setTextViewText(R.id.widget_title, title ?: "")
            // When the attribution text is empty, the subtitle view is hidden rather than left
            // blank.
            setTextOrHide(views, R.id.widget_subtitle, SectionCoverUtils.buildAttributionText(context, section.section, item,
                    0, true, true, false))

            if (info.height > 0) {
                if (info.size == FLWidgetSize.Medium || info.size == FLWidgetSize.Large) {
                    // Scale font sizes for medium and large widgets.
                    val minSize = 17
                    // Title is 17 dp plus 1 per 55 dp of height above 170. Height 335 gives 165 /
                    // 55 = 3, so 20 dp.
                    val sizeIncrement = (info.height - 170) / 55
                    val size = (minSize + sizeIncrement).toFloat()
                    views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_DIP, size)
                }

                // Below 95 dp the subtitle is hidden even when setTextOrHide made it visible. This
                // check applies to every size class.
                if (info.height < 95) {
                    // Drop attribution for smallest height.
                    views.setViewVisibility(R.id.widget_subtitle, View.GONE)
                }
            }

            if (info.size == FLWidgetSize.Large) {
                // Only the large layout lists source names, built by getSourceNames.
                views.setTextViewText(R.id.widget_plus_list, getSourceNames(section, context))
            }

            views.setImageViewResource(R.id.widget_background_image, R.drawable.background_pattern)

            // Show progress hud before any image fetching.
            views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE)

            // Load flattenItems image.
            val bitmapObservable: Observable<Bitmap>
            val availableImage = item.availableImage
            if (availableImage != null) {
                val screenWidth = DisplayUtil.getScreenWidth()
                val screenHeight = DisplayUtil.getScreenHeight()
                // landscape picks which option pair to read: min width with max height, or max
                // width with min height. It also swaps which screen dimension bounds each target.
                val landscape = FlipboardManager.instance.reportBugEnabled || (FlipboardManager.instance.isTablet && screenWidth < screenHeight)
                val widthPropertyKey = if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                val heightPropertyKey = if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                val minWidgetWidthDp = manager.getAppWidgetOptions(widgetId).getInt(widthPropertyKey)
                val minWidgetHeightDp = manager.getAppWidgetOptions(widgetId).getInt(heightPropertyKey)
                val minWidgetWidthPx = DisplayUtil.toPixels(minWidgetWidthDp.toFloat(), context)
                val minWidgetHeightPx = DisplayUtil.toPixels(minWidgetHeightDp.toFloat(), context)
                // The fallback bounds are two thirds of a screen dimension. On a 1080 x 1920
                // screen that is not landscape, the width bound is 1920 * 2 / 3 = 1280 and the
                // height bound is 1080 * 2 / 3 = 720.
                val suggestedWidthPx = if (landscape) screenWidth * 2 / 3 else screenHeight * 2 / 3
                val suggestedHeightPx = if (landscape) screenHeight * 2 / 3 else screenWidth * 2 / 3
                // The widget's own pixel size is used when it is positive and within the bound. A
                // missing option reads as 0 and falls back to the bound. If toPixels yields 900
                // for the width, 900 is in 1..1280, so the target is 900.
                val targetWidth = if (minWidgetWidthPx in 1..suggestedWidthPx) minWidgetWidthPx else suggestedWidthPx
                val targetHeight = if (minWidgetHeightPx in 1..suggestedHeightPx) minWidgetHeightPx else suggestedHeightPx
                val request = ImageLoader.getInstance(context).load(availableImage)
                val isImageCached = request.isCached(targetWidth, targetHeight)
                // When the image has to be fetched, the title, subtitle and visible progress bar
                // are pushed now so they show during the download. A cached image skips this push
                // and shows up in the final one.
                if (!isImageCached) {
                    manager.updateAppWidget(widgetId, views)
                }
                // Each bitmap is written into the views. A load error is replaced by the
                // background pattern and an empty stream, so the chain still completes.
                bitmapObservable = request.asObservable()
                        .resize(targetWidth, targetHeight)
                        .doOnNext(BitmapSetter(views))
                        .onErrorResumeNext {
                            setPlaceholderImage(views, R.id.widget_background_image, R.drawable.background_pattern)
                        }
            } else {
                // With no image, the pattern is set and the empty stream completes at once. That
                // still runs HideProgressAction, which pushes the views.
                bitmapObservable = setPlaceholderImage(views, R.id.widget_background_image, R.drawable.background_pattern)
            }
            // The final push of an item render happens only when this subscription terminates.
            // HideProgressAction performs it on the "widget images" scheduler.
            bitmapObservable
                    .observeOn(FlipboardManager.instance.networkManager.getScheduler("widget images"))
                    .doOnError(ImageErrorHandler)
                    .doOnTerminate(HideProgressAction(views, manager, widgetId))
                    .subscribe(LoggingSubscriber())
        } else if (FlipboardManager.instance.user.isReady() && (action == ACTION_NEXT_ITEM || action == ACTION_PREVIOUS_ITEM)) {
            // Nothing to show yet; request a feed update.
            FeedUpdater.refreshSection(section.section, false)
        }
    }

    /**
     * Returns an empty Observable so it can serve as the image stream or as the error fallback. It
     * emits no bitmap and completes at once.
     */
    private fun setPlaceholderImage(views: RemoteViews, viewId: Int, backgroundPattern: Int): Observable<Bitmap> {
        views.setImageViewResource(viewId, backgroundPattern)
        return Observable.empty()
    }

    /** Picks the item to show for the widget. The previously shown item id is saved in
     *  FlipboardWidgetManager.getPreferences(context) under widgetId + "ItemId"; the picked item
     *  is the one next to it, moved by the descend param (1 for ACTION_NEXT_ITEM, -1 for
     *  ACTION_PREVIOUS_ITEM, 0 otherwise). Falls back to the first item if no saved id is found. */
    private fun pickFeedItem(context: Context, section: FlipboardWidgetSection, widgetId: Int, descend: Int): FeedItem? {
        // Items are loaded first, and loadImageItems runs only if the widget's list is still
        // empty. If there are still no items, the method returns null and leaves the saved id
        // unchanged.
        section.section.ensureItemsLoaded()

        // Get page flattenItemId for this widget.
        val flattenItemId = FlipboardWidgetManager.getPreferences(context).getString(widgetId.toString() + "ItemId", "")
        if (section.items.isEmpty()) {
            section.loadImageItems()
        }
        val flattenItems = section.items

        if (flattenItems.isEmpty()) {
            FlipboardWidgetManager.instance.log.warn("flattenItems is empty.")
            return null
        }

        // Determine the index of the page saved for this widget.
        var newItemIndex = -1
        if (flattenItemId != "") {
            // There was a flattenItemId saved, grab index of that page.
            newItemIndex = flattenItems.indexOfFirst { it.id == flattenItemId }
        }
        // An unknown saved id leaves the index at -1. The step is not applied, and the first item
        // is shown.
        if (newItemIndex != -1) {
            // Found existing page flattenItemId.
            // Descend param will either increase or decrease the index,
            // and give us the flattenItemId of the page before or after the
            // page saved.
            newItemIndex += descend
        }

        // Index -1 (no saved id, an unknown id, or stepping back from the first item) selects the
        // first item. Index == size (stepping past the last) keeps the last. With items [a, b, c]:
        // saved b and 1 gives c, saved c and 1 gives c, saved a and -1 gives a.
        val item =
                when {
                    newItemIndex < 0 -> flattenItems.first()
                    newItemIndex == flattenItems.size -> flattenItems.last()
                    else -> flattenItems[newItemIndex]
                }
        // Save the newly picked page flattenItemId.
        FlipboardWidgetManager.getPreferences(context).edit().putString(widgetId.toString() + "ItemId", item.id).apply()

        // The picked id has been saved, so the next chevron tap steps from this item.
        return item
    }

    /**
     * Builds a newline-separated list of trimmed author names, skipping null or empty ones;
     * filterNotNull only narrows the type. With limit = 4, six names give four lines, then a
     * separator and the truncation string resource.
     */
    private fun getSourceNames(section: FlipboardWidgetSection, context: Context): String {
        val internalItems = section.items
        if (internalItems.isEmpty()) {
            return ""
        }

        return internalItems.asSequence()
                .map { it.primaryItem.authorDisplayName?.trim() }
                .filterNot { it.isNullOrEmpty() }
                .filterNotNull()
                .joinToString(
                        separator = "\n",
                        limit = 4,
                        truncated = context.resources.getString(R.string.cover_stories_provenance_and_more)
                )
    }

    /**
     * height is the dp value read by getWidgetInfo, or -1 when options were unavailable. Callers
     * treat a non-positive height as unknown.
     */
    private class WidgetInfo(val size: flipboard.widget.FlipboardWidgetProvider.FLWidgetSize,
                             private val width: Int,
                             val height: Int)

    /**
     * Writes each emitted bitmap into the background image view of the shared RemoteViews. The
     * change appears only once HideProgressAction pushes the views.
     */
    private class BitmapSetter (private val views: RemoteViews) : Action1<Bitmap> {
        override fun call(bitmap: Bitmap?) {
            views.setImageViewBitmap(R.id.widget_background_image, bitmap);
        }
    }

    /**
     * Reads width and height in dp from the widget options: min width with max height in portrait,
     * otherwise max width with min height. For example, 450 x 500 is Large, 300 x 200 is Medium
     * and 300 x 120 is Small. Null options give Medium with sizes of -1.
     */
    private fun getWidgetInfo(context: Context, manager: AppWidgetManager, widgetId: Int): WidgetInfo {
        val minWidthDp: Int
        val minHeightDp: Int
        val size: FLWidgetSize
        val options = manager.getAppWidgetOptions(widgetId)
        if (options != null) {
            val orientation = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            minWidthDp = options.getInt(if (orientation) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            minHeightDp = options.getInt(if (orientation) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            size = when {
                // A check on one manufacturer and two model strings forces Medium regardless of
                // the reported size.
                Build.MANUFACTURER.toLowerCase() == "sony" && (Build.MODEL.toLowerCase().contains("c660") || Build.MODEL.toLowerCase().contains("c650")) -> FLWidgetSize.Medium
                // Large needs both dimensions, but Medium depends only on height, so a wide but
                // short widget stays Small.
                minWidthDp >= 430 && minHeightDp >= 480 -> FLWidgetSize.Large
                minHeightDp >= 155 -> FLWidgetSize.Medium
                else -> FLWidgetSize.Small
            }
        } else {
            size = FLWidgetSize.Medium
            minWidthDp = -1
            minHeightDp = -1
        }

        return WidgetInfo(size, minWidthDp, minHeightDp)
    }

    /**
     * Sets the text, then shows or hides the view so that blank text collapses instead of leaving
     * empty space. Null counts as blank.
     */
    private fun setTextOrHide(views: RemoteViews, viewId: Int, text: CharSequence?) {
        views.setTextViewText(viewId, text)
        if (text.isNullOrBlank()) {
            views.setViewVisibility(viewId, View.GONE)
        } else {
            views.setViewVisibility(viewId, View.VISIBLE)
        }
    }
}
