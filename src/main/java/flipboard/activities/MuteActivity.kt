/*
 * Lists the user's muted authors and muted source domains in one list and unmutes the tapped
 * entry. The entries list and the adapter's strings are filled together by load, so a row position
 * indexes both. load runs at creation and again after each unmute, rebuilding both lists from a
 * fresh user state.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.UserState
import flipboard.resources.R
import flipboard.service.FlipboardManager

/**
 * The muted sources (authors and domains); tapping one unmutes it.
 */
class MuteActivity : FlipboardActivity() {
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Holds the raw muted objects, authors first and then domains, in the adapter's row order;
     * typed Any because it mixes both kinds.
     */
    private val entries = mutableListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.manage_muted_sources_button)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> unmute(entries[position]) }
        findViewById<ViewGroup>(R.id.fragment_container).addView(list)
        load()
    }

    private fun load() {
        entries.clear()
        // A fresh user state is read on each load; with no state data the list stays empty.
        FlipboardManager.instance.user.createUserState().state?.data?.let { data ->
            data.mutedAuthors?.let { entries.addAll(it) }
            data.mutedSourceDomains?.let { entries.addAll(it) }
        }
        adapter.clear()
        // An author shows its display name, else its username, else its id, else an empty row; a
        // domain shows as its own text.
        adapter.addAll(entries.map { entry ->
            when (entry) {
                is UserState.MutedAuthor -> entry.authorDisplayName ?: entry.authorUsername ?: entry.authorID ?: ""
                else -> entry.toString()
            }
        })
    }

    private fun unmute(entry: Any) {
        val user = FlipboardManager.instance.user
        when (entry) {
            is UserState.MutedAuthor -> user.unmuteAuthors(listOf(entry))
            is String -> user.unmuteSourceDomains(listOf(entry))
        }
        // RESULT_OK tells the caller something was unmuted, and load then rebuilds both lists so
        // positions stay aligned.
        setResult(Activity.RESULT_OK)
        load()
    }

    override fun getScreenName(): String = "mute"
}
