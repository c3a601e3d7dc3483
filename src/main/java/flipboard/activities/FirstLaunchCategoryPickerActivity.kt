/*
 * Shows the tablet first-launch pages in a horizontal FlipView fed by FirstRunPagerAdapter. The
 * adapter gets four click handlers: sign in, done, a category tile, and one that flips to the
 * categories page. A tile tap adds its FirstRunSection to FlipboardManager's shared
 * firstRunSections collection, or removes it, and redraws the tile. Sign in and done both go
 * through AccountLoginActivity with the same request code and continue with
 * FirstLaunchHelper.startFirstLaunch.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import flipboard.flip.FlipView
import flipboard.gui.FLStaticTextView
import flipboard.gui.firstrun.FirstRunPagerAdapter
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.model.FirstRunSection
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.terms.TermsOfUse
import flipboard.util.FirstLaunchHelper
import flipboard.util.FirstLaunchHelper2

/**
 * First launch on tablets: a cover page (logo, sign in) and, one sideways flip on, the categories
 * to start with; it opens on the categories. Done (after signing up when logged out) builds the
 * user's first sections and opens the tiles page.
 */
class FirstLaunchCategoryPickerActivity : FlipboardActivity() {
    private lateinit var flipView: FlipView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Swipe-back is turned off because sideways flips move between the pages.
        interactionEnabled = false
        if (intent.getBooleanExtra(EXTRA_FROM_REMINDER, false)) {
            FirstLaunchReminderReceiver.onReminderClicked()
        }
        val config = TermsOfUse.ConfigProvider.firstLaunchConfig
        // Without a first-launch config there are no pages to build, so the screen closes at once.
        if (config == null) {
            finish()
            return
        }
        flipView = FlipView(this)
        flipView.orientation = FlipView.Orientation.HORIZONTAL
        val adapter = FirstRunPagerAdapter(this, config,
                View.OnClickListener { signIn() },
                View.OnClickListener { done() },
                View.OnClickListener { tile -> toggleCategory(tile) },
                View.OnClickListener { flipView.flipToPage(PAGE_CATEGORIES, true) })
        flipView.setAdapter(adapter)
        setContentView(flipView)
        // Without the extra, the screen opens on the categories page (1). A start page of 0 skips
        // the flip and stays on the first page, the cover.
        val startPage = intent.getIntExtra(EXTRA_START_PAGE, PAGE_CATEGORIES)
        if (startPage != 0) {
            flipView.flipToPage(startPage, false)
        }
        FirstLaunchHelper2.showStartupDialogs(this)
    }

    /** Selects or unselects the category of the tapped tile. */
    private fun toggleCategory(tile: View) {
        // Taps on tiles without a FirstRunSection tag are ignored.
        val section = tile.tag as? FirstRunSection ?: return
        val chosen = FlipboardManager.instance.firstRunSections
        // Toggles membership: a section already chosen is removed, otherwise it is added, and the
        // resulting state drives the tile's look.
        val selected = if (chosen.contains(section)) {
            chosen.remove(section)
            false
        } else {
            chosen.add(section)
            true
        }
        val title = tile.findViewById<View>(Resources2.Id.first_run_tile_title) as FLStaticTextView
        SelectCategoriesGrid.bindTileState(this, tile, title, section, selected)
    }

    private fun signIn() {
        // Only RESULT_OK continues; a cancelled login leaves the user on the pages.
        AccountLoginActivity.launchForResult(this, true, true, NAV_FROM, REQUEST_LOGIN, false) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                FirstLaunchHelper.startFirstLaunch(this)
            }
        }
    }

    private fun done() {
        // A logged-out user signs up first; the sections are built either way.
        if (FlipboardManager.instance.isLoggedOut) {
            // Here the result code is ignored, so RESULT_CANCELED continues just as RESULT_OK
            // does, unlike in signIn.
            AccountLoginActivity.launchForResult(this, false, true, NAV_FROM, REQUEST_LOGIN, false) { _, _ ->
                FirstLaunchHelper.startFirstLaunch(this)
            }
        } else {
            FirstLaunchHelper.startFirstLaunch(this)
        }
    }

    override fun getScreenName(): String = "firstlaunch"

    companion object {
        private const val PAGE_CATEGORIES = 1
        private const val EXTRA_START_PAGE = "extra_first_launch_start_page"
        private const val EXTRA_FROM_REMINDER = "extra_from_reminder_notification"
        private const val NAV_FROM = "firstlaunch"
        /**
         * The request code shared by both AccountLoginActivity launches.
         */
        private const val REQUEST_LOGIN = 2401
    }
}
