/*
 * Phone search screen whose whole content comes from a SearchViewPresenter built with the search
 * term passed in through start.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

/**
 * An activity for showing search on phone.
 */
class SearchPhoneActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interactionEnabled = false

        val searchTerm = intent.getStringExtra(EXTRA_SEARCH_TERM)
        val presenter = SearchViewPresenter(this, searchTerm, false, null)
        setContentView(presenter.contentView)
    }

    override fun getScreenName() = "search"

    companion object {
        private const val EXTRA_SEARCH_TERM = "search_term"

        /**
         * The term may be null and is forwarded as the extra; when launched from an Activity, the
         * zero transition makes the switch happen without animation.
         */
        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra(EXTRA_SEARCH_TERM, searchTerm)
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
