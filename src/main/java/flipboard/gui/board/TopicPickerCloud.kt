/*
 * Shows topics as tappable tag chips packed into rows of up to four, with optional header rows, in
 * a vertical list. Until initialize() runs, topicPickerList is null, so the show and hide calls do
 * nothing and the adapter is not attached. TopicPickerList builds and owns the rows. The inner
 * adapter asks it for rows[position] and binds either a header text or a row of chips. A chip tap
 * goes back to TopicPickerList.toggleTopic, is stored on the topic, and is then reported to
 * onSelectedTopicsChangedListener.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo

class TopicPickerCloud : RecyclerView {
    var topicPickerList: TopicPickerList? = null
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Kept here instead of being passed to View, so dispatchTouchEvent can call it for every
     * event, including events a child chip goes on to consume.
     */
    private var onTouchListener: View.OnTouchListener? = null

    /**
     * Created in every constructor but only attached to the RecyclerView in initialize().
     */
    private var topicPickerAdapter: TopicPickerAdapter
    var topicRowLayoutResId = 0

    /**
     * Filled with the remote id of every topic bound to a chip in bindTopicRow and never cleared
     * here, so it collects every topic shown so far; repeated ids collapse.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * The three constructors run the same setup: fixed size, a vertical LinearLayoutManager and no
     * overscroll glow.
     */
    constructor(context: Context) : super(context) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
        topicPickerAdapter = TopicPickerAdapter()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
        topicPickerAdapter = TopicPickerAdapter()
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
        topicPickerAdapter = TopicPickerAdapter()
    }

    /**
     * Call this before any show or hide method. TopicPickerList subtracts the row layout's
     * horizontal padding from width to get the space chips may fill.
     */
    fun initialize(width: Int, rowLayoutResId: Int, topicTagLayoutResId: Int) {
        this.topicRowLayoutResId = rowLayoutResId
        topicPickerList = TopicPickerList(this.topicPickerAdapter, width, rowLayoutResId, topicTagLayoutResId)
        adapter = topicPickerAdapter
    }

    /**
     * Topics whose title is null or blank are dropped before they are appended to the original
     * list. The call returns null if initialize() has not run.
     */
    fun showTopics(topics: List<TopicInfo>) = topicPickerList?.let { list ->
        val titledTopics = ArrayList<TopicInfo>()
        for (topicInfo in topics) {
            val title = topicInfo.title
            if (title != null && title.isNotBlank()) {
                titledTopics.add(topicInfo)
            }
        }
        list.addOriginalTopics(titledTopics)
    }

    fun showSearchResults(searchResults: List<TopicInfo>) = topicPickerList?.showSearchResults(searchResults)

    fun showOriginalTopics() = topicPickerList?.showOriginalList()

    fun hideAllTopics() = topicPickerList?.hideAll()

    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    /**
     * The listener's return value is ignored, so it can watch touches but never consume them;
     * normal dispatch always follows.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val listener = onTouchListener
        listener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    fun notifyAdapterChanged() = adapter?.notifyDataSetChanged()

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: FLTextView by bindView(R.id.board_related_topic_row_header)
    }

    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The chip's tag holds the TopicInfo set in bindTopicRow. toggleTopic returns the new
         * selection state (false for quasi topics), which is stored on the topic, reported with
         * the full selection map, and applied to the chip directly without rebinding the row.
         */
        private val onClickListener = View.OnClickListener { view: View ->
            val topics = topicPickerList
            if (topics != null) {
                val topicInfo: TopicInfo = view.tag as TopicInfo
                topicInfo.isSelected = topics.toggleTopic(topicInfo)
                val listener = onSelectedTopicsChangedListener
                listener?.onSelectedTopicsChanged(topics.selectedTopics, topicInfo, topicInfo.isSelected)
                view.isSelected = topicInfo.isSelected
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is HeaderRow.rowType; every other value, including 0 for TopicRow,
            // inflates a topic row.
            return if (viewType == 1) {
                HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false))
            } else {
                TopicRowViewHolder(LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false), this.onClickListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val topics = topicPickerList
            if (topics != null) {
                // The row's own rowType decides which holder and row class the casts expect, so
                // the two must stay in step with onCreateViewHolder.
                if (getItemViewType(position) == 1) {
                    (holder as HeaderViewHolder).headerRowTextView.text = (topics.rows[position] as TopicPickerList.HeaderRow).headerText
                    return
                }
                (holder as TopicRowViewHolder).bindTopicRow(topics.rows[position] as TopicPickerList.TopicRow)
            }
        }

        override fun getItemViewType(position: Int): Int {
            val topics = topicPickerList
            // Returns 0, the topic-row type, when the list is not yet initialized.
            return topics?.rows?.get(position)?.rowType ?: 0
        }

        override fun getItemCount(): Int {
            val topics = topicPickerList
            return if (topics != null) topics.rows.size else 0
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Four chip slots per row, matching the at-most-four limit the original list uses when
         * packing rows.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(
                R.id.topic_1,
                R.id.topic_2,
                R.id.topic_3,
                R.id.topic_4)

        init {
            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(onClickListener)
                topicTagView.touchScalingEnabled = true
            }
        }

        fun bindTopicRow(topicRow: TopicPickerList.TopicRow) {
            val topics: List<TopicInfo> = topicRow.topics
            // Slots past the row's topic count are hidden. For example, a search row holding one
            // topic shows topic_1 and sets topic_2 to topic_4 to GONE, so recycled holders never
            // show stale chips.
            for (i in topicTagViews.indices) {
                val topicTagView: TopicTagView = topicTagViews[i]
                if (i < topics.size) {
                    val topicInfo: TopicInfo = topics[i]
                    shownTopicsSet.add(topicInfo.remoteid)
                    topicTagView.tag = topicInfo
                    topicTagView.setTopicText(topicInfo.title)
                    topicTagView.isSelected = topicInfo.isSelected
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }
}
