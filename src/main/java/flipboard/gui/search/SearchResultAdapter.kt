/*
 * Turns a flat list of search rows into views by each row's view type: 10 is a 96dp loading row, 6
 * and 8 are blank 48dp views, 3, 4, 5 and 7 are one-line text rows, and every other type, 11 among
 * them, is a picture row. Every list change goes through setItems, which swaps the whole list and
 * rebinds the rows; the appending methods build on it. Taps call the constructor's callbacks, and
 * binding the last row, unless it is a loading row, calls reachEndOfList.
 */
package flipboard.gui.search

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.section.SectionItemOpener
import flipboard.model.SearchResultItem
import flipboard.app.R
import flipboard.resources.Resources2
import flipboard.toolbox.getColor
import flipboard.util.ActivityBinder
import flipboard.util.ImageLoader

/**
 * The rows of one search result tab: results (topics, stories, magazines, people), category
 * headers, "more" rows, story posts, spacers and a loading row. Taps go to the callbacks the tab
 * pager hands in; showing the last row reports the end of the list.
 */
internal class SearchResultAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole, never changed in place; it starts empty, so the list shows no rows
     * until the first setItems.
     */
    private var items: List<SearchListItem> = emptyList()

    fun setItems(newItems: List<SearchListItem>) {
        items = newItems
        // A full refresh rebinds every shown row, which also refreshes the positions the click
        // listeners hold.
        notifyDataSetChanged()
    }

    /**
     * Appends [more] to the rows and returns the whole new list.
     */
    fun items(more: List<SearchListItem>): List<SearchListItem> {
        // Builds a new list, so 5 rows plus 3 more give 8 rows, with the new ones last.
        setItems(items + more)
        return items
    }

    /**
     * Puts [newItems] in place of the rows from [position] on (the "more" or loading row there)
     * and returns the whole new list.
     */
    fun insertMoreItems(newItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        // The position is clamped to the list: with 10 rows, 8 keeps rows 0 to 7 and drops 8 and
        // 9; -1 drops every row; 15 keeps all 10 and appends after them.
        setItems(items.take(position.coerceIn(0, items.size)) + newItems)
        return items
    }

    override fun getItemCount(): Int = items.size

    /**
     * Types come from the rows themselves; a magazine row reports 11, which onCreateViewHolder
     * sends to the picture row.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return when (viewType) {
            // Inflated against the parent for its layout params but not attached, since the
            // RecyclerView attaches it; its height is then fixed at 96dp.
            10 -> SimpleHolder(LayoutInflater.from(context).inflate(R.layout.search_result_loading_view, parent, false).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(parent, 96))
            })
            // A plain empty view, so these rows are only fixed-height gaps; onBindViewHolder binds
            // nothing into a SimpleHolder.
            6, 8 -> SimpleHolder(View(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(parent, 48))
            })
            3, 4, 5, 7 -> TextHolder(parent)
            else -> ResultHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is ResultHolder -> holder.bind(item, position)
            is TextHolder -> holder.bind(item, position)
        }
        // Runs each time the last row is bound, so scrolling back to it or a refresh can report
        // the end again; a trailing loading row keeps it from firing while more rows are on their
        // way.
        if (position == items.size - 1 && item !is LoadingItem) {
            reachEndOfList()
        }
    }

    /**
     * Converts dp to whole pixels: 48dp at density 2 is 96px, and fractions are cut off by toInt.
     */
    private fun dp(parent: View, value: Int) =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), parent.resources.displayMetrics).toInt()

    private class SimpleHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A picture with a title and a line below it.
     */
    private inner class ResultHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LinearLayout(parent.context)) {
        private val imageView = ImageView(parent.context)
        private val titleView = TextView(parent.context)
        private val subtitleView = TextView(parent.context)

        init {
            val row = itemView as LinearLayout
            val padding = dp(parent, 12)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(padding, padding, padding, padding)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            row.addView(imageView, LinearLayout.LayoutParams(dp(parent, 48), dp(parent, 48)))
            val texts = LinearLayout(parent.context)
            texts.orientation = LinearLayout.VERTICAL
            texts.setPadding(padding, 0, 0, 0)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            titleView.setTextColor(getColor(parent.context, Resources2.ColorRes.black))
            subtitleView.setTextColor(getColor(parent.context, Resources2.ColorRes.gray_medium))
            texts.addView(titleView)
            texts.addView(subtitleView)
            // Width 0 with weight 1 lets the text column take all the width the 48dp picture and
            // padding leave.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        fun bind(item: SearchListItem, position: Int) {
            // Four result kinds carry a SearchResultItem; story posts carry a post item instead
            // and take the second branch.
            val result: SearchResultItem? = when (item) {
                is TopicTagResultItem -> item.searchResultItem
                is StoryResultItem -> item.searchResultItem
                is TopicResultItem -> item.searchResultItem
                is MagazineResultItem -> item.searchResultItem
                else -> null
            }
            if (result != null) {
                // Topic tags get a leading "#", so a title "cats" shows as "#cats".
                titleView.text = if (item is TopicTagResultItem) "#" + result.title else result.title
                setTextOrGone(subtitleView, result.description)
                showImage(result.imageURL)
                // The listener keeps the position the row was bound at.
                itemView.setOnClickListener { onItemClickedInTab(position, result) }
            } else if (item is PostResultItem) {
                titleView.text = item.postItem.title
                setTextOrGone(subtitleView, item.postItem.excerpt)
                // A post with no images passes null, which hides the picture.
                showImage(item.postItem.images?.firstOrNull())
                itemView.setOnClickListener { view ->
                    SectionItemOpener.openItemFromFeed(item.postItem, item.section, 0, ActivityBinder.findActivity(view), false, view, "main_search")
                }
            }
        }

        private fun showImage(image: Any?) {
            // A hidden picture leaves its space to the text column.
            if (image == null) {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
                ImageLoader.with(itemView.context).load(image).into(imageView)
            }
        }
    }

    /**
     * Headers and "more" rows: one line of text.
     */
    private inner class TextHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TextView(parent.context)) {
        private val textView = itemView as TextView

        init {
            val padding = dp(parent, 12)
            textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.setPadding(padding, padding, padding, padding)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        fun bind(item: SearchListItem, position: Int) {
            // Holders are reused, so a header must not keep the listener or clickability of a
            // "more" row bound before; setting a listener makes the view clickable again.
            textView.setOnClickListener(null)
            textView.isClickable = false
            when (item) {
                is SocialHeaderItem -> header(item.title)
                is SearchTitleItem -> header(item.title)
                is SectionHeaderItem -> {
                    // a category with a tab of its own: "more" switches to that tab
                    more(item.title)
                    textView.setOnClickListener { seeMoreNavigate(item.category) }
                }
                is SearchSectionItem -> {
                    // A subtitle is joined with a middle dot: title "A" and subtitle "B" show "A ·
                    // B".
                    more(if (item.subtitle != null) item.title + " · " + item.subtitle else item.title)
                    textView.setOnClickListener {
                        // Social groups call both social callbacks, first with the group title and
                        // position, then with the category; other groups ask for more results of
                        // their category.
                        if (item.showMore) {
                            // a social group: the group title is in moreResult
                            seeMoreSocial(item.moreResult, position)
                            onSocialMoreItemClicked(item.category)
                        } else {
                            seeMoreSearch(item.category, item.moreResult, position)
                        }
                    }
                }
                else -> textView.text = null
            }
        }

        private fun header(title: String) {
            textView.text = title
            // Passing null keeps the default font family; more sets NORMAL back, so a reused
            // header row does not stay bold.
            textView.setTypeface(null, Typeface.BOLD)
            textView.setTextColor(getColor(textView.context, Resources2.ColorRes.black))
        }

        private fun more(title: String) {
            textView.text = title
            textView.setTypeface(null, Typeface.NORMAL)
            textView.setTextColor(getColor(textView.context, Resources2.ColorRes.brand_red))
        }
    }

    private fun setTextOrGone(view: TextView, text: CharSequence?) {
        view.text = text
        // Null and empty text both hide the view, so a missing description takes no height.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
