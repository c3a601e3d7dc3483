package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.app.CoreInitializer
import flipboard.gui.PinValidatorFragment
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.util.NavigationHelper

/**
 * The launcher: makes sure the core is up, then opens first launch or the home screen (the
 * carousel on phones, the table of contents on tablets) with the extras it was started with.
 * Builds whose config lists PINs ask for one first.
 */
class LaunchActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the core is up before anything of the base activity runs.
        CoreInitializer.initialize(this)
        super.onCreate(savedInstanceState)

        // With a PIN needed, the launcher stays on the PIN screen and goes on to no other screen.
        // The fragment is added only on first creation.
        if (needsPin()) {
            setContentView(R.layout.fragment_container)
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, PinValidatorFragment.newInstance())
                        .commit()
            }
            return
        }

        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: NAV_FROM_LAUNCHER
        val fm = FlipboardManager.instance
        // First launch takes precedence over the root screen style.
        val next = when {
            fm.isFirstLaunch -> NavigationHelper.createFirstLaunchIntent(this)
            fm.rootScreenStyle == FlipboardManager.RootScreenStyle.TOC -> TabletTocActivity.newIntent(this)
            else -> HomeCarouselActivity.createIntent(this, navFrom)
        }
        // The widget, link and shortcut extras go on to the screen that handles them.
        intent.extras?.let { next.putExtras(it) }
        // Set after putExtras so the copied extras cannot leave it null; the "launcher" default
        // applies.
        next.putExtra(EXTRA_NAV_FROM, navFrom)
        startActivity(next)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun getScreenName(): String = "launch"

    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val NAV_FROM_LAUNCHER = "launcher"

        /** Opens the app as the launcher icon does; navFrom names where the user came from. */
        @JvmStatic
        fun createLaunchIntent(context: Context, navFrom: String?): Intent {
            return Intent(context, LaunchActivity::class.java).apply {
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
        }

        /**
         * Same intent as createLaunchIntent.
         */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String?): Intent = createLaunchIntent(context, navFrom)
    }
}
