/*
 * Redirects and finishes immediately. A page_type extra equal to TYPE_SMARTMAG opens
 * GenericFragmentActivity titled with the your_accounts string. Any other value, or a missing
 * extra (read as TYPE_OWN_PROFILE), opens ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.resources.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent: Intent

        if (getIntent().getIntExtra(KEY_PAGE_TYPE, TYPE_OWN_PROFILE) == TYPE_SMARTMAG) {
            val title = getResources().getString(R.string.your_accounts)
            intent = GenericFragmentActivity.createIntent(this, title,
                    2, "briefing")
        } else {
            intent = Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        // Finishing right after starting the target keeps this activity off the back stack.
        finish()
    }

    companion object {

        protected const val KEY_PAGE_TYPE = "page_type"
        protected const val TYPE_OWN_PROFILE = 0
        protected const val TYPE_SMARTMAG = 1
    }
}
