/*
 * Shows a section's display title, prefixed with a hashtag, above its follower count, with the two
 * text views centred as one block. onMeasure takes the full offered width and the two children's
 * heights plus vertical padding. onLayout reuses those measured heights to centre the pair
 * vertically, and setItem fills in both texts.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionCoverUtils
import flipboard.resources.R
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.setTextOrHide
import flipboard.util.FeedTextFormatter

class TopicHeaderView : MarginViewGroup {
    private val topicTextViewDelegate: ViewBindings.Delegate<TextView> = ViewBindings.bindView(this, R.id.topic_header_tag)
    private val followerCountTextViewDelegate = ViewBindings.bindView<TextView>(this, R.id.topic_header_follower_count)
    private val topicTextView: TextView by topicTextViewDelegate
    private val followerCountTextView: TextView by followerCountTextViewDelegate
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is the spec size whatever the mode, so the header spans whatever its parent
        // offers.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        measureChildNoMargins(topicTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(followerCountTextView, widthMeasureSpec, heightMeasureSpec)

        // Example: a 40 px title, a 20 px count and 8 px padding top and bottom ask for 76 px.
        // resolveSize gives 76 if unspecified, the spec size if exact, or the smaller of 76 and
        // the spec size under AT_MOST.
        val totalHeightRequired = getHeightWithMargins(topicTextView) + getHeightWithMargins(followerCountTextView) + (paddingTop + paddingBottom)
        setMeasuredDimension(maxWidth, resolveSize(totalHeightRequired, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableHeight = bottom - top - paddingTop - paddingBottom
        val totalHeightRequired = getHeightWithMargins(topicTextView) + getHeightWithMargins(followerCountTextView)
        val availableWidthStart = paddingLeft
        val availableWidthEnd = right - left - paddingRight

        // Position the title and follower count together in the center of available height
        var currentTop = paddingTop + (availableHeight - totalHeightRequired) / 2
        // With 100 px available, 60 px of content and paddingTop 8, the block starts at 8 + 20 =
        // 28. Content taller than the space gives a negative offset, so it starts above
        // paddingTop. The title's return value moves currentTop down so the count follows it.
        currentTop += layoutVerticalTop(topicTextView, currentTop, availableWidthStart, availableWidthEnd, Gravity.CENTER_HORIZONTAL)
        layoutVerticalTop(followerCountTextView, currentTop, availableWidthStart, availableWidthEnd, Gravity.CENTER_HORIZONTAL)
    }

    fun setItem(section: Section) {
        // A null displayTitle sets null text rather than a bare hashtag.
        topicTextView.text = (section.displayTitle?.let { FeedTextFormatter.prefixWithHashtag(it) })
        // A missing follower metric maps to null, and the text is applied only inside the
        // subscriber, once the mapped value is observed through observeOnMain.
        observeOnMain(
                section.getMetric("follower").map { metric ->
                    if (metric != null) SectionCoverUtils.getFollowerPlaceholder(context, metric) else null
                }
        ).subscribe {
            followerCountTextView.setTextOrHide(it)
        }
    }
}
