/*
 * Activity showing the tablet table of contents, with the FlipView of a lazily built
 * TabletTocPresenter as its content. An optional Action name in the launch intent, written by
 * newIntent, picks the profile, the tiles page or notifications to open at start. FlipView state
 * is saved and restored under one bundle key, and stale user info is fetched again on create.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import flipboard.activities.FlipboardActivity
import flipboard.service.AlertDialogs
import flipboard.service.FlipboardManager

class TabletTocActivity : FlipboardActivity() {
    val presenter by lazy { TabletTocPresenter(this) }

    override fun getScreenName() = "tablet_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        bottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        interactionEnabled = false
        setContentView(presenter.flipView)
        setStatusBarColor(presenter.flipView)
        // An absent extra, or a name that matches no Action, gives null, so nothing extra opens.
        intent.getStringExtra(EXTRA_OPEN_PROFILE)?.onSignInFailure()?.let {
            when (it) {
                Action.OPEN_PROFILE -> presenter.openProfile()
                Action.OPEN_TILES_PAGE -> presenter.showTilesPage()
                Action.OPEN_NOTIFICATIONS -> presenter.openNotifications()
            }
        }

        val user = FlipboardManager.instance.user
        // Fetches user info again only when the user reports it is due at the current time.
        if (user.shouldRefresh(System.currentTimeMillis())) {
            user.fetchUserInfo(null)
        }
    }

    override fun onResume() {
        super.onResume()
        AlertDialogs.showUpdateAlertIfNeeded(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores only when a state exists under the key written in onSaveInstanceState.
        savedInstanceState.getParcelable<Parcelable>("presenter_state")?.let {
            presenter.restoreState(it)
        }
    }

    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_NOTIFICATIONS
    }

    /**
     * Parses the receiver as an Action name and returns null instead of throwing: "OPEN_PROFILE"
     * gives OPEN_PROFILE, "profile" gives null.
     */
    private fun String.onSignInFailure(): Action? {
        return try {
            Action.valueOf(this)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    companion object IntentFactory {
        private const val EXTRA_OPEN_PROFILE = "open_profile"

        fun newIntent(context: Context, action: Action? = null): Intent {
            val intent = Intent(context, TabletTocActivity::class.java)
            if (action != null) {
                intent.putExtra(EXTRA_OPEN_PROFILE, action.name)
            }
            return intent
        }
    }
}
