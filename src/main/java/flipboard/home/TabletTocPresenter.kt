/*
 * Builds the horizontal FlipView for the tablet table of contents and sets a TocPagerAdapter as
 * its adapter. Open requests are forwarded to that adapter, or the view flips to its tiles page.
 */
package flipboard.home

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

class TabletTocPresenter(activity: FlipboardActivity) {
    val flipView = FlipView(activity).apply {
        orientation = FlipView.Orientation.HORIZONTAL
    }

    private val pager: TocPagerAdapter

    init {
        TocPagerAdapter(activity, flipView).apply {
            flipView.setAdapter(this)
            pager = this
        }

        val key = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type")
        // With "open_on_tiles", hasCover is true, so getTocIndex is 1 and the view starts past the
        // cover. Any other value leaves the starting page unchanged.
        when (key) {
            "open_on_tiles" -> flipView.setCurrentPageIndex(TocPagerAdapter.getTocIndex())
        }
    }

    fun saveState(): Parcelable? = flipView.onSaveInstanceState()

    fun restoreState(state: Parcelable) = flipView.onRestoreInstanceState(state)

    fun openProfile() {
        pager.openProfile()
    }

    fun showTilesPage() {
        flipView.setCurrentPageIndex(TocPagerAdapter.getTocIndex())
    }

    fun openNotifications() {
        pager.openNotifications()
    }
}
