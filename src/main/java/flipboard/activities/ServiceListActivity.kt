/*
 * Shows a ServiceContentFragment built from four string extras: account id, page key, title and
 * section list item. The fragment is created only on a fresh start, since after recreation the
 * fragment manager restores the one already added.
 */
package flipboard.activities

import android.os.Bundle
import flipboard.gui.personal.ServiceContentFragment
import flipboard.resources.R

/**
 * Browses the lists of a connected service (a page of it, or the children of one list item).
 */
class ServiceListActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        if (savedInstanceState == null) {
            // Any missing extra is passed on as null.
            val fragment = ServiceContentFragment.newInstance(
                    intent.getStringExtra("key_account_id"),
                    intent.getStringExtra("key_pagekey"),
                    intent.getStringExtra("key_title"),
                    intent.getStringExtra("key_section_list_item"))
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
        }
    }

    override fun getScreenName(): String = "service_list"
}
