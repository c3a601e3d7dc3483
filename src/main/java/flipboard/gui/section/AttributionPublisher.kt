/*
 * Shows a feed item's attribution line as text. bind stores the section and item, then shows a
 * leading bolt icon only when the item's contentQuality is "high", and rebuilds the text.
 * setInverted switches the text color between white and light gray. Both paths end in updateText,
 * which reads the stored section and item, so the text always reflects the latest bind and the
 * current inverted flag.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.Section
import flipboard.toolbox.getColor

class AttributionPublisher : FLTextView, AttributionView {
    private var item: FeedItem? = null
    private var section: Section? = null
    private var inverted = false
    /**
     * Kept lazy so the drawable is loaded only the first time a high-quality item is bound.
     */
    private val highContentQualityIconLazy = lazy {
        ContextCompat.getDrawable(context, Resources2.DrawableRes.ic_redbolt)
    }
    private val highContentQualityIcon by highContentQualityIconLazy

    constructor(context: Context) : super(context) {
        // Sets the gap between the bolt icon and the text. All three constructors repeat this, so
        // it applies however the view is created.
        compoundDrawablePadding = getResources().getDimensionPixelSize(Resources2.Dimen.item_space_small)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        compoundDrawablePadding = getResources().getDimensionPixelSize(Resources2.Dimen.item_space_small)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        compoundDrawablePadding = getResources().getDimensionPixelSize(Resources2.Dimen.item_space_small)
    }

    override fun bind(section: Section?, item: FeedItem) {
        this.item = item
        this.section = section
        setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (item.contentQuality == "high") highContentQualityIcon else null, null, null, null)
        updateText()
    }

    private fun updateText() {
        // The chosen color is used both as the text color and as the brandColor argument passed to
        // buildAttributionText.
        val c = if (inverted) Resources2.ColorRes.white else Resources2.ColorRes.text_lightgray
        val brandColor: Int = getColor(getContext(), c)
        setTextColor(getColor(getContext(), c))
        setText(SectionCoverUtils.buildAttributionText(getContext(), section, item, brandColor, true, true, true))
    }

    override fun setInverted(inverted: Boolean) {
        // Rebuilds the text only when the flag actually changes, so repeated calls with the same
        // value cost nothing.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
