/*
 * Builds search usage events from values the caller supplies and submits each one at once, keeping
 * no per-search state beyond a shared relay and a label map. trackReceive can also close a
 * performance trace, so a trace the caller started for a query ends when its results are reported.
 * The tracking methods do not depend on each other and may be called in any order.
 */
package flipboard.gui.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.events.EventRelay
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/**
 * All the event reporting for Search
 */
internal object SearchAnalytics {
    /**
     * One relay of SearchState values, shared by every user of this object because the object is a
     * process-wide singleton.
     */
    val stateStore = EventRelay<SearchAnalytics.SearchState>()
    /**
     * Maps three SearchResultItem feed types to short lowercase labels; any other feed type has no
     * entry, so a lookup for it returns null.
     */
    val domainLabels = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine")

    /**
     * Closed set of states: loading and error carry nothing, while ResultsState keeps the result
     * list and the query that produced it.
     */
    sealed class SearchState {
        class LoadingState(): SearchState()
        class ErrorState(): SearchState()
        class ResultsState(val results: List<SearchResultItem>, val query: String): SearchState()
    }

    fun trackSearchBarEntered() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit()
    }

    /**
     * Submits one receive event with all eight values; the raw user input goes under item_why,
     * kept apart from the final search term.
     */
    fun trackReceive(searchTerm: String,
                     userInput: String,
                     numberItems: Int,
                     searchType: String,
                     topResultOffered: Int,
                     navFrom: String,
                     timeSpent: Long,
                     success: Int,
                     trace: Trace?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
        usageEvent.set(CommonEventData.search_term, searchTerm)
        usageEvent.set(CommonEventData.item_why, userInput)
        usageEvent.set(CommonEventData.number_items, numberItems)
        usageEvent.set(CommonEventData.item_type, searchType)
        usageEvent.set(CommonEventData.top_result_offered, topResultOffered)
        usageEvent.set(CommonEventData.nav_from, navFrom)
        usageEvent.set(CommonEventData.time_spent, timeSpent)
        usageEvent.set(CommonEventData.success, success)
        usageEvent.submit()

        // Only five of the values are copied to the trace, with numbers turned into strings, and
        // they are put before stop() so they are sent with it.
        if (trace != null) {
            trace.putAttribute("search_term", searchTerm)
            trace.putAttribute("search_type", searchType)
            trace.putAttribute("number_items", numberItems.toString())
            trace.putAttribute("nav_from", navFrom)
            trace.putAttribute("success", success.toString())
            trace.stop()
        }
    }

    /**
     * Records a tap on a result: the item's feedType and remoteid fill type and section_id, while
     * itemId comes from the caller.
     */
    fun trackNavigate(searchTerm: String,
                      userInput: String,
                      itemId: Int,
                      item: SearchResultItem,
                      topResultSelected: Int,
                      navFrom: String,
                      timeSpent: Long) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
        usageEvent.set(CommonEventData.search_term, searchTerm)
        usageEvent.set(CommonEventData.item_why, userInput)
        usageEvent.set(CommonEventData.type, item.feedType)
        usageEvent.set(CommonEventData.item_id, itemId)
        usageEvent.set(CommonEventData.section_id, item.remoteid)
        usageEvent.set(CommonEventData.top_result_selected, topResultSelected)
        usageEvent.set(CommonEventData.nav_from, navFrom)
        usageEvent.set(CommonEventData.time_spent, timeSpent)
        usageEvent.submit()
    }

    /**
     * Term and input may be null and are passed to the event unchanged.
     */
    fun trackInteract(searchTerm: String?,
                      userInput: String?,
                      type: String) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search)
        usageEvent.set(CommonEventData.search_term, searchTerm)
        usageEvent.set(CommonEventData.item_why, userInput)
        usageEvent.set(CommonEventData.type, type)
        usageEvent.submit()
    }
}
