/*
 * Wraps one Section for the widgets. It refreshes the section, keeps a filtered list of feed items
 * that have images, and tells both widget providers when loading starts and ends. Setup happens
 * only for a user with a uid: it subscribes to the section's change events and starts a refresh. A
 * non-load-more update sends a loading broadcast, and the matching fetch end rebuilds items and
 * sends a refresh or update broadcast. Broadcasts reach only widget ids whose stored section id
 * equals this section's remoteId.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import flipboard.model.FeedItem
import flipboard.service.FeedItemPreloader
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.awaitItemsLoaded
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import rx.Subscription

class FlipboardWidgetSection(private val context: Context, val section: Section) {
    var items: List<FeedItem> = emptyList()
        private set
    private val subscriptions = mutableListOf<Subscription>()
    /**
     * Reads the manager's instance, so the manager must be constructed before any wrapper.
     */
    private val log: Log = FlipboardWidgetManager.instance.log
    /**
     * Set once the loading broadcast goes out, so repeated update events don't resend it and the
     * fetch end sends ACTION_WIDGET_REFRESH instead of a plain update.
     */
    private var loading = false

    init {
        if (FlipboardManager.instance.user.hasUid()) {
            val s = section.changeSubject.events()
                .doOnNext {
                    when {
                        (it is Section.SectionEvent.UpdateEvent) && !it.isLoadMore && !loading -> {
                            notifyWidgets(FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING.keyValue)
                            loading = true
                        }
                        ((it is Section.SectionEvent.FetchEnded) || (it is Section.SectionEvent.FetchError)) && !it.isLoadMore -> {
                            log.debug("widgetSection, %s", "fetch end")
                            // An empty section leaves the previous item list in place.
                            if (section.items.isNotEmpty()) {
                                loadImageItems()
                            }
                            val action = if (loading) {
                                FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue
                            } else {
                                AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            }
                            notifyWidgets(action)
                            loading = false
                        }
                        else -> {
                            Unit
                        }
                    }
                }.subscribe(EmptySubscriber())
            subscriptions.add(s)
            FeedUpdater.refreshSection(section, true)
            // Waits on the main thread for the section's items, then builds the list and sends an
            // update only if no fetch end has already filled items.
            CoroutineScope(Dispatchers.Main).launch {
                section.awaitItemsLoaded()
                if (items.isEmpty()) {
                    loadImageItems()
                    notifyWidgets(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                }
            }
        }
    }

    /**
     * Flattens the section. An eligible group with child items contributes its eligible children
     * that have an image, not the group itself; any other eligible item counts only if it has an
     * image. Example: a group of three children, one hidden and one without an image, adds one
     * item. items is replaced in one assignment.
     */
    fun loadImageItems() {
        val feedItems = mutableListOf<FeedItem>()
        section.ensureItemsLoaded()
        section.items.forEach { item ->
            if (isEligibleItem(item)) {
                val related = item.items
                if (item.isGroup && related != null) {
                    feedItems += related.filter { isEligibleItem(it) && it.availableImage != null }
                } else if (item.availableImage != null) {
                    feedItems += item
                }
            }
        }
        items = feedItems
    }

    /**
     * Rejects items invalid for preloading, hidden by the user, storyboards, albums, and any with
     * a nonzero nsfw value.
     */
    private fun isEligibleItem(item: FeedItem): Boolean {
        return (
            FeedItemPreloader.isValid(item) &&
                !FlipboardManager.instance.user.isItemHidden(item) &&
                !item.isStoryBoard &&
                !item.isAlbum &&
                item.nsfw == 0
            )
    }

    private fun notifyWidgets(action: String) {
        sendToWidgetClass(FlipboardWidgetMedium::class.java, action)
        sendToWidgetClass(FlipboardWidgetSmall::class.java, action)
    }

    /**
     * The intent is explicit to the provider class and carries only the matching ids; no broadcast
     * is sent when no widget of this class shows the section.
     */
    private fun sendToWidgetClass(clazz: Class<*>, action: String) {
        val widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(
                context,
                clazz.name
            )
        )
        val affectedIds = widgetIds
            .filter {
                // Widgets with no stored id resolve to cover stories, so they match a cover
                // stories wrapper.
                FlipboardWidgetManager.instance.getSectionIdForWidget(context, it) == section.remoteId
            }
            .toIntArray()
        if (affectedIds.isNotEmpty()) {
            val intent = Intent(context, clazz)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, affectedIds)
            intent.action = action
            context.sendBroadcast(intent)
        }
    }

    /**
     * The manager calls this before dropping a wrapper, so its event handler stops sending
     * broadcasts.
     */
    fun unsubscribe() {
        subscriptions.apply {
            forEach {
                it.unsubscribe()
            }
        }
    }
}
