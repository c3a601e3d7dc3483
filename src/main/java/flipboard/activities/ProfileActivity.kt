package flipboard.activities

import android.os.Bundle
import flipboard.gui.board.ProfilePageView

/**
 * The user's own profile page (magazines, groups, boards and metrics) as a screen of its own.
 */
class ProfileActivity : FlipboardActivity() {
    private var profileView: ProfilePageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is already on while the base activity is created.
        bottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        val view = ProfilePageView(this)
        view.setCaption("profile")
        profileView = view
        setContentView(view)
    }

    override fun onDestroy() {
        // Lets the view let go of what it holds before the activity is destroyed.
        profileView?.onDismiss()
        profileView = null
        super.onDestroy()
    }

    override fun getScreenName(): String = "profile"
}
