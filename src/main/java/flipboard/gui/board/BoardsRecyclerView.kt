/*
 * Shows a vertical list of TopicInfo entries. HeaderInfo entries are drawn as group headers, and
 * every other entry is drawn as a tappable board row. Callers hand over the whole list through
 * setBoards, and the inner adapter reads the shared boards field directly for item counts, view
 * types and binding. A tap reaches onBoardClick through the TopicInfo that each row stores in its
 * view tag when it is bound. Related search results get gray colors, and all other entries get the
 * default colors.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.base.R
import flipboard.gui.TopSpacingDecoration
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtils.formatCount
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide

class BoardsRecyclerView : RecyclerView {
    /**
     * Called with the board bound to the tapped row; while it is null, taps do nothing.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null
    private val followersFormat by bindString(R.string.share_this_passion_format)
    private val withOneAndMoreFormat by bindString(R.string.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat by bindString(R.string.vertical_description_with_2_topics)
    private val marginBetweenGroups by bindDimen(R.dimen.item_space_overflow)
    private val defaultHeaderColor by bindColor(R.color.brand_red)
    private val defaultItemColor by bindColor(R.color.black)
    private val relatedHeaderColor by bindColor(R.color.gray_medium)
    private val relatedItemColor by bindColor(R.color.gray)
    private val boardsAdapter = BoardAdapter()
    /**
     * The adapter reads this list on every call, so replace it only through setBoards, which also
     * notifies the adapter.
     */
    private var boards: List<TopicInfo> = emptyList()

    /**
     * All three constructors repeat the same setup, so a change made to one must also be made to
     * the other two.
     */
    constructor(context: Context) : super(context) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        addItemDecoration(TopSpacingDecoration(1, resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        addItemDecoration(TopSpacingDecoration(1, resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        addItemDecoration(TopSpacingDecoration(1, resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        // No diff is computed, so every visible row is rebound after each update.
        boardsAdapter.notifyDataSetChanged()
    }

    /**
     * Marks a search result; isRelatedResult switches the row title to the gray related colors.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * Headers are recognised only by this type in getItemViewType; isRelatedResult defaults to
     * false, which gives the brand header color.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * A row of this type gets the placeholder subtitle rather than subsection or follower text.
     */
    class CustomBoardInfo(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }

    inner class BoardAdapter : RecyclerView.Adapter<ViewHolder>() {
        private val headerViewType: Int = 0
        private val itemViewType: Int = 1

        /**
         * For example, [HeaderInfo, board, board] yields the view types 0, 1, 1.
         */
        override fun getItemViewType(position: Int): Int {
            return if (boards[position] is HeaderInfo) {
                headerViewType
            } else {
                itemViewType
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == headerViewType) {
                HeaderViewHolder(parent)
            } else {
                BoardViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                // The cast holds because a HeaderViewHolder is created only for view type 0, and
                // getItemViewType returns 0 only for HeaderInfo.
                holder.bind(boards[position] as HeaderInfo, position)
            } else if (holder is BoardViewHolder) {
                holder.bind(boards[position])
            }
        }

        override fun getItemCount(): Int {
            return boards.size
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_list_header, parent, false)) {
        val titleTextView: TextView by bindView(R.id.board_list_header_title)

        /**
         * A header at position 0 gets no top margin, and later headers get marginBetweenGroups.
         * The margin is set on every bind because recycled holders keep the margin from their last
         * position.
         */
        fun bind(headerInfo: HeaderInfo, position: Int) {
            (itemView.layoutParams as MarginLayoutParams).topMargin = if (position > 0) marginBetweenGroups else 0
            titleTextView.setTextColor(if (headerInfo.isRelatedResult) relatedHeaderColor else defaultHeaderColor)
            titleTextView.text = headerInfo.title
        }
    }

    private inner class BoardViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_item, parent, false)) {
        val titleTextView: TextView by bindView(R.id.board_item_title)
        val subtitleTextView: TextView by bindView(R.id.board_item_subtitle)

        init {
            // The listener is set once per holder and reads the view tag, so it reports the board
            // bound most recently, not the one bound when the holder was created.
            itemView.setOnClickListener { onBoardClick?.invoke(it.tag as TopicInfo) }
        }

        fun bind(board: TopicInfo) {
            titleTextView.setTextColor(if (board is SearchResultTopicInfo && board.isRelatedResult) relatedItemColor else defaultItemColor)
            titleTextView.text = board.title
            val subsections = board.subsections
            // Subtitle: placeholder for custom boards, else up to two subsection titles, else the follower count
            val subtitleRawString = if (board is CustomBoardInfo) {
                // When the topic locale matches, the subtitle is an empty string; otherwise it is
                // the placeholder summary.
                if (FlipboardManager.instance.isTopicLocaleMatch) "" else context.getString(R.string.vertical_create_placeholder_summary)
            } else if (subsections != null && subsections.isNotEmpty()) {
                // With subsections [A, B, C], only A and B fill the two-topic format; a single
                // subsection uses the one-topic format.
                if (subsections.size > 1) Format.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title) else Format.format(withOneAndMoreFormat, subsections[0].title)
            } else if (board.followers >= 1) Format.format(followersFormat, formatCount(board.followers)) else null
            subtitleTextView.setTextOrHide(subtitleRawString)
            // The tag must be refreshed on every bind, because the click listener reads it to find
            // the current board.
            itemView.tag = board
        }
    }
}
