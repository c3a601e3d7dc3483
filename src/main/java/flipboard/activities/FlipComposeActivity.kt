/*
 * Looks the given remoteId up among the user's magazines and, failing that, among the communities
 * the server lists for the user. The form is built only once one of them matches. showForm lays
 * out caption and link fields, a browse button that opens WebViewActivity with the same remoteId,
 * and a post button. The post button passes the trimmed link and the caption to
 * SocialHelper.flipToMagazine. captionText and linkText are only initialised once showForm has
 * run.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.Magazine
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.util.SocialHelper

/**
 * Writes a post into a magazine or a community group the user joined: a caption and a link
 * (given, typed, or found by browsing).
 */
class FlipComposeActivity : FlipboardActivity() {
    private lateinit var captionText: EditText
    private lateinit var linkText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = intent.getStringExtra("remoteId")
        val magazine = FlipboardManager.instance.user.findMagazineByRemoteId(remoteId)
        if (magazine != null) {
            showForm(remoteId, magazine)
            return
        }
        // not a magazine of the user's: a community group the user is a member of
        FlipboardManager.instance.flapClient.fetchUserCommunities()
                .observeOnMain()
                .subscribe({ groups ->
                    val group = groups.firstOrNull { it.remoteid == remoteId }
                    // A community list without this remoteId closes the screen, and so does an
                    // error from the fetch.
                    if (group == null) finish() else showForm(remoteId, group)
                }, { finish() })
    }

    private fun showForm(remoteId: String?, magazine: Magazine) {
        // The fragment_container of this layout receives the form built below.
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(magazine.title)

        captionText = EditText(this).apply { setHint(R.string.write_a_caption_placeholder) }
        linkText = EditText(this).apply {
            setHint(R.string.link_hint)
            // The link field starts with the sectionLink extra, or stays empty when it is absent.
            setText(intent.getStringExtra("sectionLink"))
        }
        val browseButton = Button(this).apply {
            setText(R.string.browse)
            setOnClickListener {
                val browse = Intent(this@FlipComposeActivity, WebViewActivity::class.java)
                browse.putExtra("remoteId", remoteId)
                startActivity(browse)
            }
        }
        val postButton = Button(this).apply {
            setText(R.string.done_button)
            setOnClickListener {
                // The link is trimmed, the caption is sent as typed, and each tap calls
                // flipToMagazine again.
                SocialHelper.flipToMagazine(this@FlipComposeActivity, magazine, linkText.text.toString().trim(), captionText.text.toString())
            }
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(captionText)
            addView(linkText)
            addView(browseButton)
            addView(postButton)
        }
        findViewById<ViewGroup>(R.id.fragment_container).addView(form)
    }

    override fun getScreenName(): String = "flip_compose"
}
