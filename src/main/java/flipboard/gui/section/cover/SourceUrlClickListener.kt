package flipboard.gui.section.cover

import android.view.View
import flipboard.util.ActivityBinder
import flipboard.util.ShareHelper

/**
 * Opens the cover item's source address in the article screen when its attribution text is
 * tapped.
 */
class SourceUrlClickListener(private val sourceUrl: String?, private val cover: SectionCover) : View.OnClickListener {

    /**
     * The activity is looked up from the cover at tap time, not held.
     */
    override fun onClick(view: View) {
        val activity = ActivityBinder.findActivity(cover)
        ShareHelper.openUrl(activity, sourceUrl, cover.sectionId)
    }
}
