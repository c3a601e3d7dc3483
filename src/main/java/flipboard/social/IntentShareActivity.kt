package flipboard.social

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialHelper

class IntentShareActivity : FlipboardActivity() {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("extra_section_id")
        // If the user has no section with this id, a bare section is built from the id so that the
        // item lookup still has something to search.
        section = FlipboardManager.instance.user.findSection(sectionId) ?: Section(TocSection(sectionId))
        val item = section.findItemById(intent.getStringExtra("item_id"))
        if (item != null) {
            bottomSheetEnabled = true
            setContentView(View(this))
            bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
            bottomSheetLayout.setDefaultViewTransformer(null)
            feedItem = item
            navFrom = intent.getStringExtra("flipboard_nav_from")
        } else {
            // When the item is not in the section, the activity falls back to opening the source
            // URL in a viewer and finishing. If there is no URL, it finishes and returns early
            // without setting content.
            val uri = Uri.parse(intent.getStringExtra("source_url")?: run { finish(); return })
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Dismissing the bottom sheet finishes the activity, since the activity has no other UI.
        bottomSheetLayout.addOnSheetDismissedListener { _ -> finish() }
        // This runs on every resume. It does not run on the fallback path, which finishes in
        // onCreate before feedItem would be set.
        SocialHelper.showShareSheet(this, feedItem, section, navFrom, false)
    }

    override fun getScreenName(): String = "intent_share"

    // Factory to create an intent to launch this activity
    companion object IntentFactory {
        fun createIntent(context: Context, section: Section, item: PostItem<FeedItem>, navFrom: String): Intent {
            val intent = Intent(context, IntentShareActivity::class.java)
            intent.putExtra("source_url", item.sourceUrl)
            // Storing the section's remoteId lets onCreate find the same section again, or rebuild
            // a TocSection from it.
            intent.putExtra("extra_section_id", section.remoteId)
            intent.putExtra("item_id", item.id)
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }
}
