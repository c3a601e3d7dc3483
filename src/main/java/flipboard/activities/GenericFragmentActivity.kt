/*
 * Reads a fragment type number and an optional title from the launching intent, picks a layout
 * with or without a toolbar, and on first creation builds the matching fragment and puts it in the
 * container under a fixed tag. That tag is how onActivityResult finds the fragment again to hand
 * results on to it. getScreenName maps the same type numbers to screen names, so the two `when`
 * lists have to stay in step. An unknown type is reported and the activity closes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.discovery.DiscoveryFragment
import flipboard.gui.personal.AccountsFragment
import flipboard.gui.requestlog.RequestLogFragment
import flipboard.gui.section.EmptyMagazineFragment
import flipboard.gui.section.SectionFragment
import flipboard.gui.section.SidebarMagazineFragment
import flipboard.gui.section.SuggestedUsersFragment
import flipboard.resources.R
import flipboard.util.CrashReporter

/**
 * Hosts one fragment, chosen by the type number of the intent, under a toolbar with the given
 * title (no toolbar when there is no title).
 */
class GenericFragmentActivity : FlipboardActivity() {
    /**
     * Stays -1 until onCreate reads the extra; getScreenName reads it, so before then, or for an
     * unknown type, the name is "generic_fragment".
     */
    private var type = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives -1, which no case in createFragment matches, so it goes down the
        // reported-and-finished path below.
        type = intent.getIntExtra(EXTRA_TYPE, -1)
        val title = intent.getStringExtra(EXTRA_TITLE)
        if (title != null) {
            setContentView(R.layout.fragment_container_with_toolbar)
            val toolbar = findViewById<FLToolbar>(R.id.toolbar)
            setupToolbar(toolbar)
            toolbar.setTitle(title)
        } else {
            setContentView(R.layout.fragment_container)
        }
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            val fragment = createFragment(type)
            if (fragment == null) {
                CrashReporter.reportException(IllegalArgumentException("Invalid fragment type for GenericFragmentActivity: $type"))
                finish()
                // Returning here skips the transaction, so the finished activity never commits a
                // fragment.
                return
            }
            // The fragment is added under FRAGMENT_TAG, the tag onActivityResult looks it up by.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                    .commit()
        }
    }

    /** The hosted fragment gets the results of what it started through this activity (the QR scan). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When no fragment carries the tag, the result goes no further than the activity.
        supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)?.onActivityResult(requestCode, resultCode, data)
    }

    private fun createFragment(type: Int): Fragment? {
        // A missing nav-from extra is passed on as an empty string rather than null.
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: ""
        // Each case reads its own extra keys, which createIntent does not write, so callers add
        // them to the intent themselves. Types 16 and 27 turn a missing value into "", while types
        // 5 and 10 pass the raw extra on, null included.
        return when (type) {
            2 -> AccountsFragment.newInstance(false)
            3 -> RequestLogFragment()
            5 -> SuggestedUsersFragment.newInstance(intent.getStringExtra("extra_user_id"), navFrom)
            10 -> SidebarMagazineFragment.newInstance(intent.getStringExtra("extra_section_id"), navFrom)
            12 -> EmptyMagazineFragment()
            13 -> QrAuthorizeFragment.newInstance(intent.getParcelableExtra<Uri>("extra_token_uri"))
            15 -> LicensesFragment.newInstance()
            16 -> SectionFragment.newInstance(intent.getStringExtra("extra_section_id") ?: "", navFrom, true, false)
            26 -> DiscoveryFragment()
            27 -> WebFragment.newInstance(intent.getStringExtra("extra_url") ?: "", navFrom)
            else -> null
        }
    }

    override fun getScreenName(): String = when (type) {
        2 -> "accounts"
        3 -> "request_log"
        5 -> "find_people"
        10 -> "section_detail"
        12 -> "empty_magazine"
        13 -> "web_login"
        15 -> "licenses"
        16 -> "section"
        26 -> "content_guide"
        27 -> "web"
        else -> "generic_fragment"
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_TYPE = "extra_fragment_type"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val FRAGMENT_TAG = "generic_fragment"

        /** An intent for the fragment of the given type; a null title leaves the toolbar out. */
        @JvmStatic
        fun createIntent(context: Context, title: String?, type: Int, navFrom: String?): Intent {
            // A null title is stored as a null extra, so getStringExtra returns null and onCreate
            // uses the layout without a toolbar.
            return Intent(context, GenericFragmentActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
        }
    }
}
