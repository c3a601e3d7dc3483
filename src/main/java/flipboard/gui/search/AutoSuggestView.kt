/*
 * Shows type-ahead suggestions for a search query in a vertical list. At construction it
 * subscribes to the search state store. Each time a results state arrives, it rebuilds the rows
 * with the raw query first and the result titles after it, then redraws the whole list. Tapping a
 * row passes the row's text and the label "typeahead_search" to the optional listener.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import flipboard.resources.Resources2
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.observeOnMain
import flipboard.util.bindTo

/**
 * listener receives the tapped text and a source label; when it is null, taps do nothing.
 */
class AutoSuggestView(activity: FlipboardActivity, private val listener: ((String, String) -> Unit)?) {
    private val adapter = AutoSuggestAdapter()
    val recyclerView = RecyclerView(activity)

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Only ResultsState events change the list; any other state leaves the current rows
        // showing.
        SearchAnalytics.stateStore.events()
            .bindTo(recyclerView)
            .observeOnMain()
            .doOnNext {
                val state = it
                if (state is SearchAnalytics.SearchState.ResultsState) {
                    showResults(state.results, state.query)
                }
            }
            .subscribe()
    }

    private fun showResults(results: List<SearchResultItem>, query: String) {
        // Result titles equal to the lowercased query are dropped so the query is not listed
        // twice. For example, the query "Cats" drops a result titled "cats" but keeps one titled
        // "Cats".
        val items = mutableListOf(SearchTitleItem(query))
        items.addAll(results.filter {
            it.title != query.toLowerCase()
        }.map {
            SearchTitleItem(it.title)
        })
        // The whole list is replaced at once, hence notifyDataSetChanged rather than a range
        // update.
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    private inner class AutoSuggestAdapter : RecyclerView.Adapter<AutoSuggestAdapter.AutoSuggestHolder>() {
        var items: List<SearchTitleItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoSuggestHolder {
            return AutoSuggestHolder(parent)
        }

        override fun onBindViewHolder(holder: AutoSuggestHolder, position: Int) {
            holder.setTitle(items[position].title)
        }

        override fun getItemCount() = items.size

        inner class AutoSuggestHolder internal constructor(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    Resources2.Layout2.search_auto_suggest,
                    parent,
                    false
                )
            ) {
            val itemTextView: TextView by bindView(Resources2.Id.search_auto_suggest_text)
            val imageView: ImageView by bindView(Resources2.Id.search_auto_suggest_icon)

            /**
             * The icon tint is applied once per inflated row, not on every bind.
             */
            init {
                imageView.setColorFilter(
                    ColorUtils.colorFilterFromResource(itemView.context, Resources2.ColorRes.auto_suggest_search_icon)
                )
                // Reads the text shown at tap time, so the row reports the title it was last bound
                // to.
                itemView.setOnClickListener {
                    listener?.invoke(itemTextView.text.toString(), "typeahead_search")
                }
            }

            fun setTitle(title : String) {
                itemTextView.text = title
            }
        }
    }
}
