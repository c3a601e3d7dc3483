/*
 * Shows a card of up to five recommended publisher sections under a header. onFinishInflate builds
 * five hidden rows once, and bindItem fills them from the section's publisher sections that the
 * user does not already follow by author. One iterator is shared across all rows, so a follow on
 * any row fades that row into the next unused entry. onMeasure hides rows that do not fit the
 * remaining height, and onLayout stacks the header and rows from the top. test logs an impression
 * and stamps a last-shown time whenever it is called with visible true.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.listeners.Predicate
import flipboard.usage.UsageEvents

class FollowDiscoveryListView : MarginViewGroup, FeedItemView, Predicate {

    var sectionViewUsageTracker: SectionViewTracker? = null
    private var section: Section? = null
    private var item: FeedItem? = null
    private val headerContainer by bindView<View>(R.id.follow_discovery_list_header)
    private val headerTextView by bindView<TextView>(R.id.actionbar_franchise_title)
    private val itemViews = mutableListOf<FollowDiscoveryItemView>()
    private val childViewMargin by bindDimen(R.dimen.comments_view_margin_half)
    private val space by bindDimen(R.dimen.item_space)
    /**
     * Incremented once per row on every bindItem call and passed as the impression position in
     * test.
     */
    private var position: Int = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        val moreText = findViewById<View>(R.id.actionbar_franchise_more_text)
        moreText.visibility = GONE
        headerTextView.text = context.getString(R.string.follow_discovery_title).toUpperCase()
        headerTextView.visibility = View.VISIBLE

        // The rows are created only here. Only the first row gets the extra space on top, so the
        // gap under the header is childViewMargin + space. Rows start GONE until bindItem gives
        // them an entry.
        for (i in 1..5) {
            val itemView = FollowDiscoveryItemView(context)
            itemViews.add(itemView)
            addView(itemView)
            val topMargin = if (i == 1) {
                childViewMargin + space
            } else {
                childViewMargin
            }
            // The cast relies on addView having given the row margin layout params.
            val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(params.leftMargin, topMargin, params.rightMargin, childViewMargin)
            itemView.layoutParams = params
            itemView.visibility = GONE
        }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // Keeps an entry when the user has no matching section, or has one whose isFollowingAuthor
        // is false.
        val sectionEntries = section.publisherSections.filter {
            val followedSection = FlipboardManager.instance.user.findSection(it.remoteId)
            followedSection == null || !followedSection.isFollowingAuthor
        }

        // One shared iterator, so each call hands out the next entry
        val entryIterator = sectionEntries.iterator()
        // Returns null once the list is used up. With 7 entries, the rows take entries 1 to 5, and
        // the first two follows swap in entries 6 and 7. Later follows leave their row unchanged.
        val nextItem = { if (entryIterator.hasNext()) entryIterator.next() else null }

        for (itemView in itemViews) {
            nextItem()?.let {
                itemView.visibility = View.VISIBLE
                itemView.setItem(it)
                // Logs the follow. If another entry remains, the row fades out over 300 ms, its
                // content is swapped when the fade ends, and it fades back in after a 500 ms
                // delay.
                itemView.onFollow = { itemView ->
                    UsageEvents.instance.logPageboxDisplay(section.remoteId, "pageboxList",
                            "recommended_profiles", 1)
                    nextItem()?.let { nextItem ->
                        itemView.animate().alpha(0f).setDuration(300)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .setListener(object : AnimatorListenerAdapter() {
                                    // The fade-in clears this listener with setListener(null), so
                                    // finishing the fade-in does not trigger a second swap.
                                    override fun onAnimationEnd(animation: Animator?) {
                                        itemView.setItem(nextItem)
                                        itemView.animate().alpha(1f).setDuration(300)
                                                .setInterpolator(AccelerateDecelerateInterpolator()).setListener(null)
                                                .setStartDelay(500).start()
                                    }
                                })
                                .start()
                    }
                }
            } ?: run { itemView.visibility = GONE }
            position++
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val availableHeight = heightSize - paddingTop - paddingBottom

        measureChildNoMargins(headerContainer, widthMeasureSpec, heightMeasureSpec)

        // Rows are fitted greedily in order, and a row that is not visible or does not fit is set
        // GONE until the next bind. For example, with 500 px available, a 100 px header and rows
        // of 150 px each, rows 1 and 2 fit with 100 px left, and rows 3 to 5 are hidden.
        var remainingSpace = availableHeight - headerContainer.heightWithMargins
        for (itemView in itemViews) {
            measureChildWithMargins(itemView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val h = itemView.heightWithMargins
            if (itemView.visibility == View.VISIBLE && remainingSpace >= h) {
                remainingSpace -= h
            } else {
                itemView.visibility = GONE
            }
        }

        // Takes the full sizes from the measure specs, whatever the rows use.
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        val l = paddingLeft
        var r = right - left
        r -= paddingRight
        // Each returned value advances y, so the header and the rows stack one below another.
        y += layoutVerticalTop(headerContainer, y, l, r, Gravity.CENTER)
        for (itemView in itemViews) {
            y += layoutVerticalTop(itemView, y, l, r, Gravity.CENTER)
        }
    }

    override fun setActionClickListener(index: Int, listener: View.OnClickListener?) {
        // Do nothing
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem? {
        return item
    }

    override fun getView(): View? {
        return this
    }

    /**
     * Logs an impression only when an item is bound. Records the shown time on the section
     * whenever visible is true, and returns visible unchanged.
     */
    override fun test(visible: Boolean): Boolean {
        val item = this.item
        if (visible && item != null) {
            sectionViewUsageTracker?.logItemImpression(section, item, "pageboxList",
                    "recommended_profiles", position)
        }
        // Time stamp is set only when the follow discovery cards are shown to the user
        if (visible) {
            section?.meta2?.setLastShownFollowDiscoveryTimeMillis(System.currentTimeMillis())
        }
        return visible
    }

    override fun isCollapsible(): Boolean {
        return false
    }
}
