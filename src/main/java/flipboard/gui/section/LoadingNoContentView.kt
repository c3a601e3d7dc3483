/*
 * Fills a section page with a NoContentView while items are loading or when there are none. The
 * page is built on a LOADING group that uses the first available template and a placeholder item,
 * and it is pinned when pinLoading is true. The view is inflated once in init and registered as
 * the page's only item view. reportPageboxDisplay and hideLoading then set its loading state
 * through FlipboardManager.post. Start and stop hooks do nothing, ads are refused and no scores
 * are drawn.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import flipboard.gui.NoContentView
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat

/**
 * SectionPage implementation for states when we don't yet have content to show (no items at all), or there is no content
 * to show. Displays a [NoContentView].
 */
class LoadingNoContentView(context: Context, section: Section, navFrom: String,
                           pinLoading: Boolean = false)
    : SectionPage(context, Group(null, FlipboardManager.instance.availableTemplates[0], FeedItem("synthetic-client-unknown-item-type"), Group.Type.LOADING).apply { pinned = pinLoading }, section, null, navFrom) {
    private var noContentView: NoContentView

    init {
        setBackgroundColor(context.getColorCompat(Resources2.ColorRes.background_light))

        noContentView = View.inflate(context, Resources2.Layout2.no_content, null) as NoContentView
        noContentView.section = section
        // The cast needs the inflated layout to be a FeedItemView; any other type throws
        // ClassCastException here.
        addItemViewHolder(noContentView as FeedItemView)
    }

    fun reportPageboxDisplay() {
        FlipboardManager.instance.post {
            noContentView.setLoading(true)
        }
    }

    fun hideLoading() {
        FlipboardManager.instance.post {
            noContentView.setLoading(false)
        }
    }

    override fun onStarted() {}

    override fun onStopped(referringUsageId: Long) {}

    override fun canShowAds() = false

    override fun drawScores(canvas: Canvas, textPaint: Paint) {}
}
