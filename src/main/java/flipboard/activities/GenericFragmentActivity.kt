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
    private var type = TYPE_INVALID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra(EXTRA_TYPE, TYPE_INVALID)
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
                return
            }
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                    .commit()
        }
    }

    private fun createFragment(type: Int): Fragment? {
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: ""
        return when (type) {
            TYPE_ACCOUNTS -> AccountsFragment.newInstance(false)
            TYPE_REQUEST_LOG -> RequestLogFragment()
            TYPE_FIND_PEOPLE -> SuggestedUsersFragment.newInstance(intent.getStringExtra("extra_user_id"), navFrom)
            TYPE_SECTION_DETAIL -> SidebarMagazineFragment.newInstance(intent.getStringExtra("extra_section_id"), navFrom)
            TYPE_EMPTY_MAGAZINE -> EmptyMagazineFragment()
            TYPE_WEB_LOGIN -> QrAuthorizeFragment.newInstance(intent.getParcelableExtra<Uri>("extra_token_uri"))
            TYPE_LICENSES -> LicensesFragment.newInstance()
            TYPE_SECTION -> SectionFragment.newInstance(intent.getStringExtra("extra_section_id") ?: "", navFrom, true, false)
            TYPE_CONTENT_GUIDE -> DiscoveryFragment()
            TYPE_WEB -> WebFragment.newInstance(intent.getStringExtra("extra_url") ?: "", navFrom)
            else -> null
        }
    }

    override fun getScreenName(): String = when (type) {
        TYPE_ACCOUNTS -> "accounts"
        TYPE_REQUEST_LOG -> "request_log"
        TYPE_FIND_PEOPLE -> "find_people"
        TYPE_SECTION_DETAIL -> "section_detail"
        TYPE_EMPTY_MAGAZINE -> "empty_magazine"
        TYPE_WEB_LOGIN -> "web_login"
        TYPE_LICENSES -> "licenses"
        TYPE_SECTION -> "section"
        TYPE_CONTENT_GUIDE -> "content_guide"
        TYPE_WEB -> "web"
        else -> "generic_fragment"
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_TYPE = "extra_fragment_type"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val FRAGMENT_TAG = "generic_fragment"

        const val TYPE_INVALID = -1
        const val TYPE_ACCOUNTS = 2
        const val TYPE_REQUEST_LOG = 3
        const val TYPE_FIND_PEOPLE = 5
        const val TYPE_SECTION_DETAIL = 10
        const val TYPE_EMPTY_MAGAZINE = 12
        const val TYPE_WEB_LOGIN = 13
        const val TYPE_LICENSES = 15
        const val TYPE_SECTION = 16
        const val TYPE_CONTENT_GUIDE = 26
        const val TYPE_WEB = 27

        /** An intent for the fragment of the given type; a null title leaves the toolbar out. */
        @JvmStatic
        fun createIntent(context: Context, title: String?, type: Int, navFrom: String?): Intent {
            return Intent(context, GenericFragmentActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
        }
    }
}
