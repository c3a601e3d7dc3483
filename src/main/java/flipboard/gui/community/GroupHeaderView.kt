/*
 * Header view for a community group section. It inflates its layout into itself, adds a top margin
 * to the title on tablets, and shows metrics in white whether selected or not. bindSection fills
 * the title and subtitle, loads the background image when a URL exists, and shows metrics from the
 * first magazine sidebar group that has any. Tapping the contributors metric opens the members
 * sheet, but only for users with a Flipboard account.
 */
package flipboard.gui.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.showMembersSheet
import flipboard.model.SidebarGroup
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColor
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader
import flipboard.util.activityFor

class GroupHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView by bindView<TextView>(R.id.community_group_header_title)
    private val subtitleTextView by bindView<TextView>(R.id.community_group_header_subtitle)
    private val backgroundImageView by bindView<FLMediaView>(R.id.community_group_header_image)
    private val metricBar by bindView<MetricBar>(R.id.community_group_header_metric_bar)

    init {
        // The layout is inflated with this view as parent before the bound views are used in the
        // lines below.
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)

        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = if (FlipboardManager.instance.isTablet) {
            resources.getDimensionPixelOffset(R.dimen.item_space_overflow)
        } else {
            0
        }
        metricBar.selectedTextColor = getColor(context, R.color.white)
        metricBar.unselectedTextColor = getColor(context, R.color.white)
    }

    fun bindSection(section: Section) {
        titleTextView.setTextOrHide(section.displayTitle)
        subtitleTextView.setTextOrHide(section.meta2.authorDescription)

        // Nothing is loaded when imageUrl is null, so the background is left unchanged.
        section.imageUrl?.apply { ImageLoader.with(context).load(this).into(backgroundImageView) }

        // Uses the same magazine-sidebar filter as the contributors panel. Unlike that panel, a
        // group is picked only if its metrics are non-null and non-empty.
        section.sidebarGroupsObservable.observeOnComputation()
                .map {
                    // keep magazine groups that are rendered in the sidebar
                    it.filter {
                        it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null
                    }
                }
                .observeOnMain()
                .doOnNext { sidebarGroups: List<SidebarGroup> ->
                    val group = sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() }
                    group?.apply { metricBar.addMetrics(metrics) { false } }
                }
                .subscribe()

        // The listener receives the clicked metric's type. Each bindSection call replaces the
        // previous listener, so it always refers to the latest section.
        metricBar.onMetricClickListener = {
            if (!FlipboardManager.instance.user.isFlipboardAccountAbsent() && it == "contributors") {
                showMembersSheet(activityFor(this), section, "layout")
            }
        }
    }
}
