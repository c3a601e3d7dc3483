/*
 * Packs topics into width-limited rows and holds three views of them: the original list, search
 * results, or nothing. A hidden TopicTagView measures each title once, and the widths are cached
 * by title. Original rows are extended piece by piece by addOriginalTopics, while search rows are
 * rebuilt on each search with one topic per row. Topics selected during a search are queued and
 * moved to the front of the original list when showOriginalList rebuilds it. selectedTopics is
 * shared with the cloud's click handler, and every change of view triggers a full adapter refresh.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicPickerList(private val adapter: TopicPickerCloud.TopicPickerAdapter, width: Int, rowLayoutResId: Int, topicTagLayoutResId: Int) {
    /**
     * For example, a width of 1080 with 48px left and right row padding leaves 984.
     */
    private val availableWidth: Int
    val selectedTopics: HashMap<String, TopicInfo> = HashMap()
    private val originalTopics: MutableList<TopicInfo> = mutableListOf()
    private val measureView: TopicTagView
    private val searchRows: MutableList<TopicListRow> = mutableListOf()
    private val originalRows: MutableList<TopicRow> = mutableListOf()
    /**
     * Holds the same TopicRow objects as originalRows; both lists are appended to and cleared
     * together.
     */
    private val displayedRows = mutableListOf<TopicListRow>()
    private var displayState = DisplayState.ORIGINAL_LIST
    /**
     * Topics selected while search results are shown, in selection order.
     */
    private val pendingTopics = mutableListOf<TopicInfo>()
    private val addedRemoteIds = HashSet<String>()
    /**
     * Keyed by title, so topics sharing a title share one measurement.
     */
    private val titleWidths = HashMap<String, Int>()

    init {
        val inflater = LayoutInflater.from(FlipboardManager.instance.appContext)
        // The chip is inflated against a row parent without being attached, so it gets that row's
        // layout params and the margins can be included when measuring.
        val rowView = inflater.inflate(rowLayoutResId, null) as ViewGroup
        this.measureView = inflater.inflate(topicTagLayoutResId, rowView, false) as TopicTagView
        this.availableWidth = width - rowView.paddingLeft - rowView.paddingRight
    }

    fun hideAll() {
        setDisplayState(DisplayState.HIDE_ALL)
    }

    /**
     * Works on a copy, so the caller's list is untouched. Results whose remote id is already
     * selected are marked selected so their chips bind as selected.
     */
    fun showSearchResults(searchResults: List<TopicInfo>) {
        val remainingTopics: MutableList<TopicInfo> = searchResults.toMutableList()
        val selectedResults = ArrayList<TopicInfo>()
        for (topicInfo in remainingTopics) {
            if (this.selectedTopics.containsKey(topicInfo.remoteid)) {
                selectedResults.add(topicInfo)
            }
        }
        for (selectedResult in selectedResults) {
            selectedResult.isSelected = true
        }
        this.searchRows.clear()
        // Each fillRow call with a limit of 1 either places the first topic in the empty row or
        // drops it as too wide, so the loop always shrinks the list and ends.
        while (remainingTopics.isNotEmpty()) {
            val row = TopicPickerList.TopicRow()
            fillRow(row, remainingTopics, 1)
            this.searchRows.add(row)
        }
        setDisplayState(DisplayState.SEARCH_RESULTS)
    }

    fun showOriginalList() {
        // The original rows are rebuilt only when something was selected during a search;
        // otherwise the existing rows are shown again as they were.
        if (pendingTopics.isNotEmpty()) {
            val iterator = pendingTopics.iterator()
            while (iterator.hasNext()) {
                val topicInfo = iterator.next()
                addedRemoteIds.add(topicInfo.remoteid)
                // Removing each pending topic's older entry keeps it from appearing twice once it
                // is moved to the front.
                removeFromOriginal(topicInfo.remoteid)
            }
            originalTopics.addAll(0, pendingTopics)
            originalRows.clear()
            displayedRows.clear()
            val remainingTopics: MutableList<TopicInfo> = originalTopics.toMutableList()
            while (remainingTopics.isNotEmpty()) {
                val row = TopicPickerList.TopicRow()
                fillRow(row, remainingTopics, 4)
                originalRows.add(row)
                displayedRows.add(row)
            }
            pendingTopics.clear()
        }
        searchRows.clear()
        setDisplayState(DisplayState.ORIGINAL_LIST)
    }

    /**
     * Only the first entry with a matching id is removed, and a null id removes nothing.
     */
    private fun removeFromOriginal(remoteId: String?) {
        if (remoteId != null) {
            val iterator = originalTopics.iterator()
            while (iterator.hasNext()) {
                if (remoteId == iterator.next().remoteid) {
                    iterator.remove()
                    return
                }
            }
        }
    }

    /**
     * HIDE_ALL returns a fresh empty list, so the adapter reports zero items without the stored
     * rows being lost.
     */
    val rows: List<TopicListRow>
        get() {
            return when (displayState) {
                DisplayState.HIDE_ALL -> mutableListOf()
                DisplayState.SEARCH_RESULTS -> searchRows
                else -> displayedRows
            }
        }

    /**
     * Every change of view state refreshes the whole adapter, even when the state stays the same.
     */
    private fun setDisplayState(newDisplayState: DisplayState) {
        displayState = newDisplayState
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns the topic's new selection state. Quasi topics are never added to the map and always
     * return false. Changes made during a search are mirrored in pendingTopics for
     * showOriginalList.
     */
    fun toggleTopic(topicInfo: TopicInfo): Boolean {
        if (topicInfo.isQuasiTopic()) {
            return false
        }
        if (selectedTopics.containsKey(topicInfo.remoteid)) {
            selectedTopics.remove(topicInfo.remoteid)
            if (displayState == DisplayState.SEARCH_RESULTS) {
                pendingTopics.remove(topicInfo)
            }
            return false
        }
        selectedTopics.put(topicInfo.remoteid, topicInfo)
        if (displayState == DisplayState.SEARCH_RESULTS) {
            pendingTopics.add(topicInfo)
        }
        return true
    }

    /**
     * Incoming topics are checked against originalTopics only, by remote id. Topics that arrive
     * already marked isSelected are added to selectedTopics.
     */
    fun addOriginalTopics(list: List<TopicInfo>?) {
        if (list != null) {
            val newTopics = ArrayList<TopicInfo>()
            for (topicInfo in list) {
                var alreadyAdded = false
                val iterator = originalTopics.iterator()
                while (true) {
                    if (!iterator.hasNext()) {
                        break
                    } else if (iterator.next().remoteid == topicInfo.remoteid) {
                        alreadyAdded = true
                        break
                    }
                }
                if (!alreadyAdded) {
                    newTopics.add(topicInfo)
                }
            }
            val remainingTopics = newTopics.toMutableList()
            originalTopics.addAll(remainingTopics)
            val selectedNewTopics = ArrayList<TopicInfo>()
            for (topicInfo in remainingTopics) {
                if (topicInfo.isSelected) {
                    selectedNewTopics.add(topicInfo)
                }
            }
            for (selectedTopic in selectedNewTopics) {
                selectedTopics.put(selectedTopic.remoteid, selectedTopic)
            }
            // The last existing row is topped up first. The adapter hears about it only when that
            // row is on screen, that is, in the original-list state.
            if (originalRows.isNotEmpty()) {
                val lastRow = originalRows[originalRows.size - 1]
                if (fillRow(lastRow, remainingTopics, 4) && displayState == DisplayState.ORIGINAL_LIST) {
                    adapter.notifyItemChanged(indexOfRow(lastRow))
                }
            }
            // The insert position is captured before rows are added. For example, with 5 rows and
            // 2 new ones the adapter gets notifyItemRangeInserted(5, 2).
            val size = displayedRows.size
            var addedRowCount = 0
            while (remainingTopics.isNotEmpty()) {
                val row = TopicPickerList.TopicRow()
                fillRow(row, remainingTopics, 4)
                originalRows.add(row)
                displayedRows.add(row)
                addedRowCount++
            }
            // In any other state no notification is sent; the next setDisplayState refreshes
            // everything.
            if (displayState == DisplayState.ORIGINAL_LIST) {
                adapter.notifyItemRangeInserted(size, addedRowCount)
            }
        }
    }

    // Moves topics from the list into the row while they fit; topics wider than a whole row are dropped.
    private fun fillRow(topicRow: TopicPickerList.TopicRow, list: MutableList<TopicInfo>, maxTopics: Int): Boolean {
        var added = false
        val iterator = list.iterator()
        val consumedTopics = ArrayList<TopicInfo>()
        while (iterator.hasNext()) {
            val next = iterator.next()
            val titleWidth = measureTitleWidth(next)
            if (titleWidth > availableWidth) {
                consumedTopics.add(next)
            } else {
                val rowWidth = topicRow.width + titleWidth
                // Packing stops at the first topic that does not fit, so order is kept and later,
                // narrower topics are not pulled forward. For example, with 984 available, a row
                // at 700 and a 300-wide title, 1000 exceeds the limit and the row closes.
                if (topicRow.topics.size >= maxTopics || rowWidth > availableWidth) {
                    break
                }
                consumedTopics.add(next)
                topicRow.topics.add(next)
                topicRow.width = rowWidth
                added = true
            }
        }
        // Removes both the placed topics and the too-wide ones from the caller's list, so a topic
        // wider than a row never appears in any row.
        list.removeAll(consumedTopics)
        return added
    }

    private fun measureTitleWidth(topicInfo: TopicInfo): Int {
        var width: Int? = titleWidths[topicInfo.title]
        if (width == null) {
            measureView.setTopicText(topicInfo.title)
            // makeMeasureSpec(0, 0) is an UNSPECIFIED spec, so the chip reports its natural size
            // for the title.
            measureView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0))
            width = MarginViewGroup.getWidthWithMargins(measureView)
            titleWidths.put(topicInfo.title, width)
        }
        return width
    }

    /**
     * Searches from the end, where the row passed in by addOriginalTopics sits, and compares by
     * identity. Returns -1 if the row is absent.
     */
    private fun indexOfRow(topicListRow: TopicPickerList.TopicListRow): Int {
        for (index in displayedRows.indices.reversed()) {
            if (displayedRows[index] === topicListRow) {
                return index
            }
        }
        return -1
    }

    /**
     * rowType is 0 for TopicRow and 1 for HeaderRow; the adapter uses these values as its view
     * types.
     */
    interface TopicListRow {
        val rowType: Int

        companion object
    }

    class TopicRow : TopicPickerList.TopicListRow {
        val topics: MutableList<TopicInfo> = ArrayList(4)
        /**
         * The sum of the measured widths of the titles in this row, compared against
         * availableWidth by fillRow.
         */
        var width = 0

        override val rowType: Int
            get() = 0
    }

    class HeaderRow : TopicPickerList.TopicListRow {
        var headerText: String? = null
            private set

        override val rowType: Int
            get() = 1
    }

    /**
     * Chooses which list the rows property returns.
     */
    private enum class DisplayState {
        ORIGINAL_LIST,
        SEARCH_RESULTS,
        HIDE_ALL
    }
}
