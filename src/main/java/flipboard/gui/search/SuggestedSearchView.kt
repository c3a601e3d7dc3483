/*
 * Lists recent and trending searches under header rows and reports taps on them. Trending names
 * are read once at construction into a header plus entries, which are kept in suggestions.
 * loadSuggestions builds the visible list from the recent section, parsed from a JSON string
 * preference, followed by that fixed trending block. The list is built at start and rebuilt on
 * every LoadingState event from the search state store. clearHistory empties the stored history
 * and shrinks the list back to the trending block alone.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.json.Json
import flipboard.json.TypeReference
import flipboard.model.SuggestedSearchItem
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.getStringPref
import flipboard.util.bindTo

class SuggestedSearchView(
    private val activity: FlipboardActivity,
    private val onSearchListener: ((String, String) -> Unit)?
) {
    private val adapter = SuggestedSearchAdapter()
    val recyclerView = RecyclerView(activity)
    /**
     * Holds only the trending header and its entries; it is built once and reused by every rebuild
     * and by clearHistory.
     */
    private val suggestions: MutableList<SuggestedSearchItem> = ArrayList()

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Empty names are skipped; if none remain, no trending header is added either.
        val trendingCategoryNames = FlipboardManager.instance.trendingSearches.filter { !it.isEmpty() }
        if (trendingCategoryNames.isNotEmpty()) {
            suggestions.add(
                SuggestedSearchItem(
                    activity.resources.getString(Resources2.StringRes.trending_searches),
                    true,
                    SuggestedSearchItem.TYPE_TRENDING
                )
            )
            suggestions.addAll(trendingCategoryNames.map {
                SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING)
            })
        }

        loadSuggestions()

        // Each LoadingState event re-reads the stored history and rebuilds the whole list.
        SearchAnalytics.stateStore.events()
            .bindTo(recyclerView)
            .filter { it is SearchAnalytics.SearchState.LoadingState }
            .doOnNext { loadSuggestions() }
            .subscribe()
    }

    /**
     * Recent searches always come first, so clearHistory can drop them as one leading range.
     */
    private fun loadSuggestions() {
        val items = ArrayList<SuggestedSearchItem>()
        val recentSearchSuggestions = Preferences.globalSharedPrefs
            .getStringPref("recent_search_suggestions")
        // A missing or blank preference gives no recent section, and so does a list that parses as
        // empty.
        if (recentSearchSuggestions != null && recentSearchSuggestions.isNotBlank()) {
            val recentSearches =
                Json.fromJson<List<String>>(recentSearchSuggestions, TypeReference<List<String>>())
            if (recentSearches.isNotEmpty()) {
                items.add(
                    SuggestedSearchItem(
                        activity.resources.getString(Resources2.StringRes.recent_searches),
                        true,
                        SuggestedSearchItem.TYPE_RECENT
                    )
                )
                items.addAll(recentSearches.map {
                    SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT)
                })
            }
        }
        items.addAll(suggestions)
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    fun clearHistory() {
        val flipboardManager = FlipboardManager.instance
        // Stores an empty string as the recent search history.
        flipboardManager.preferences.edit()
            .putString("recent_search_suggestions", "")
            .apply()

        val items = adapter.items
        // For example, a header plus three recent entries sit at positions 0 to 3, so the index is
        // 3 and four rows are removed. With no recent rows the index is -1 and nothing is removed.
        val lastRecentItemIndex = items.indexOfLast {
            it.type == SuggestedSearchItem.TYPE_RECENT
        }
        // The adapter now holds only the trending block, which matches the range being removed.
        adapter.items = suggestions
        // The recent searches sit at the top of the list, so everything up to the last one is removed
        adapter.notifyItemRangeRemoved(0, lastRecentItemIndex + 1)
        SearchAnalytics.trackInteract(null, null, "clear_search_history")
    }

    private inner class SuggestedSearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<SuggestedSearchItem> = emptyList()

        /**
         * Unknown view types fall back to a header holder.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
            return when (type) {
                TYPE_HEADER -> SuggestedHeaderHolder(viewGroup)
                TYPE_ITEM -> SuggestedItemHolder(viewGroup)
                else -> SuggestedHeaderHolder(viewGroup)
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is SuggestedHeaderHolder) {
                viewHolder.bindTitle(items[position].itemText)
            } else if (viewHolder is SuggestedItemHolder) {
                viewHolder.bind(items[position])
            }
        }

        override fun getItemCount() = items.size

        /**
         * Header rows are flagged by isHeaderTitle; every other row is a tappable item.
         */
        override fun getItemViewType(position: Int) = when {
            !items[position].isHeaderTitle -> TYPE_ITEM
            else -> TYPE_HEADER
        }

        private inner class SuggestedHeaderHolder internal constructor(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    Resources2.Layout2.search_suggested_header,
                    parent,
                    false
                )
            ) {
            private val titleView: TextView
            private val clearView: TextView

            init {
                titleView = itemView.findViewById(Resources2.Id.search_suggested_header_title_text)
                clearView = itemView.findViewById(Resources2.Id.search_suggested_header_clear_text)
                // Every header wires up the clear action, but bindTitle shows it only on the
                // recent searches header.
                clearView.setOnClickListener { this@SuggestedSearchView.clearHistory() }
            }

            fun bindTitle(title: String) {
                titleView.text = title
                // The match is on the displayed text, so the trending header hides the clear link.
                clearView.visibility = if (title == activity.resources.getString(Resources2.StringRes.recent_searches))
                    View.VISIBLE else View.GONE
            }
        }

        private inner class SuggestedItemHolder internal constructor(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    Resources2.Layout2.search_suggested_item,
                    parent,
                    false
                )
            ) {
            private val textView: TextView
            /**
             * Stays null until the first bind, so a tap before binding is ignored.
             */
            private var selectedType: String? = null

            init {
                textView = itemView.findViewById(Resources2.Id.search_suggested_item_text_view)
                itemView.setOnClickListener {
                    if (selectedType != null) {
                        onSearchListener?.invoke(textView.text.toString(), selectedType!!)
                    }
                }
            }

            fun bind(item: SuggestedSearchItem) {
                textView.text = item.itemText
                // TYPE_RECENT maps to "recent_search" and any other type, trending included, maps
                // to "trending_search". That label goes to onSearchListener together with the
                // row's text.
                selectedType = when {
                    item.type == SuggestedSearchItem.TYPE_RECENT -> "recent_search"
                    else -> "trending_search"
                }
            }
        }
    }

    companion object {
        /**
         * These are the view types that getItemViewType returns and onCreateViewHolder switches
         * on.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
