/*
 * Lists the users blocked on the "flipboard" service. load() fetches the list on an IO thread and,
 * on the main thread, replaces both the kept links and the adapter rows. Tapping a row sends an
 * unblock for that user and reloads once it succeeds. Both requests show an error toast on
 * failure.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedSectionLink
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindTo

/**
 * The users this user blocked (GET v1/social/blocks); tapping one unblocks them.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Holds the links in the same order as the adapter rows, so a clicked row's position indexes
     * this list.
     */
    private var blocked: List<FeedSectionLink> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.blocked_users)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val list = ListView(this)
        list.adapter = adapter
        // Relies on load() having filled blocked and the adapter together from the same list.
        list.setOnItemClickListener { _, _, position, _ -> unblock(blocked[position]) }
        findViewById<ViewGroup>(R.id.fragment_container).addView(list)
        load()
    }

    private fun load() {
        FlipboardManager.instance.flapClient.client.blocks(SERVICE)
                .subscribeOnIo()
                .observeOnMain()
                .bindTo(this)
                .doOnNext { response ->
                    blocked = response.items ?: emptyList()
                    adapter.clear()
                    // Each label takes the title, then the username, then the user ID, and shows
                    // an empty row if all three are null.
                    adapter.addAll(blocked.map { it.title ?: it.username ?: it.userID ?: "" })
                }
                .doOnError { toast.showError(getString(R.string.something_wrong_error_message)) }
                .subscribe(EmptySubscriber())
    }

    private fun unblock(link: FeedSectionLink) {
        // The link's own service is used when it has one, otherwise the default service.
        FlipboardManager.instance.flapClient.client.unblock(listOf(link.userID), link.service ?: SERVICE)
                .subscribeOnIo()
                .observeOnMain()
                .bindTo(this)
                .doOnNext { load() }
                .doOnError { toast.showError(getString(R.string.something_wrong_error_message)) }
                .subscribe(EmptySubscriber())
    }

    override fun getScreenName(): String = "blocked_users"

    companion object {
        private const val SERVICE = "flipboard"
    }
}
