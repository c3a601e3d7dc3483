/*
 * Shows an ad as a full section page: the inherited header is hidden, the page is flagged as an
 * image page, and no scores are drawn.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import flipboard.model.Ad
import flipboard.service.Section

/**
 * Section page that displays an Ad
 */
class AdSectionView(context: Context, group: Group, section: Section, navFrom: String,
                    val ad: Ad) : SectionPage(context, group, section, null, navFrom) {

    init {
        val headerView = headerView
        // The safe call leaves the page unchanged when the superclass supplies no header view.
        headerView?.visibility = View.GONE

        imagePage = true
    }

    override fun drawScores(canvas: Canvas, textPaint: Paint) {}
}
