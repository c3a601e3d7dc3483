/*
 * Takes the link in the intent's EXTRA_TEXT and shows a magazine picker; picking a magazine flips
 * the link into it with an empty caption. A missing or blank link logs a warning and closes the
 * screen. A magazine created from the picker comes back through onActivityResult, which flips the
 * link into it as well.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import flipboard.gui.FlipUIPresenter
import flipboard.gui.actionbar.FLToolbar
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.util.Log
import flipboard.util.SocialHelper

/**
 * Takes a link shared from another app (or from the app's own share menus) and flips it into the
 * magazine the user picks.
 */
class ShareActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (url.isNullOrBlank()) {
            log.warn("nothing to share: %s", intent)
            finish()
            return
        }
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.action_sheet_add_to_magazine)
        // The callback captures url, which was already checked to be non-blank.
        val picker = FlipUIPresenter(this, null) { magazine ->
            SocialHelper.flipToMagazine(this, magazine, url, "")
        }
        findViewById<ViewGroup>(R.id.fragment_container).addView(picker.contentView)
    }

    /** A magazine made from the picker's "create" row gets the link. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Only request code 2732 with RESULT_OK is handled; the link is read again from this
        // screen's intent because it is not kept in a field.
        if (requestCode == 2732 && resultCode == RESULT_OK && url != null) {
            // A result without a magazine id, or with an id the user has no magazine for, returns
            // here without flipping.
            val magazine = FlipboardManager.instance.user.findMagazineByRemoteId(data?.getStringExtra("magazine_id")) ?: return
            SocialHelper.flipToMagazine(this, magazine, url, "")
        }
    }

    override fun getScreenName(): String = "share"

    companion object {
        @JvmField
        var log: Log = Log.getLog("share")
    }
}
