/*
 * Hosts one section's feed fragment, taking the section id from the "sid" extra that createIntent
 * sets. Without that id the screen finishes at once. The fragment is added only on a fresh start;
 * after recreation the fragment manager restores the one already added under FRAGMENT_TAG.
 * unregisterReceivers replaces the fragment with a new one for the same section.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.section.SectionFragment
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Shows one section as a flip feed (a [SectionFragment]), with a bottom sheet for its item
 * actions.
 */
class SectionActivity : FlipboardActivity() {
    /**
     * Read from the intent on each access, so it is null whenever the intent lacks the extra.
     */
    private val sectionId: String? get() = intent.getStringExtra(EXTRA_SECTION_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        bottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        if (sectionId == null) {
            // Finishes before any content is set; the return keeps showSection, with its non-null
            // assertion, from running.
            finish()
            return
        }
        setContentView(R.layout.fragment_container)
        if (savedInstanceState == null) {
            showSection()
        }
    }

    private fun showSection() {
        // sectionId!! holds because onCreate finishes when it is null and unregisterReceivers
        // checks it first; a missing nav-from extra becomes "unknown".
        val fragment = SectionFragment.newInstance(sectionId!!, intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown", true,
                intent.getBooleanExtra("extra_launched_from_samsung", false))
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                .commit()
    }

    /** Builds the section's feed again, so changes to its items (a hidden item …) show. */
    fun unregisterReceivers() {
        // Does nothing while the screen is finishing or when it has no section id.
        if (!isFinishing && sectionId != null) {
            showSection()
        }
    }

    /**
     * Looked up among the user's sections, so it is null for an id the user does not have.
     */
    override fun getSection(): Section? = sectionId?.let { FlipboardManager.instance.user.findSection(it) }

    override fun getScreenName(): String = "section"

    companion object {
        private const val EXTRA_SECTION_ID = "sid"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_MODE_FROM_RELATIONSHIP = "extra_mode_from_relationship"
        private const val EXTRA_CANCELLABLE = "extra_cancellable"
        private const val FRAGMENT_TAG = "section_fragment"

        @JvmStatic
        fun createIntent(context: Context, sectionId: String, navFrom: String, modeFromRelationship: Int, cancellable: Boolean): Intent {
            return Intent(context, SectionActivity::class.java).apply {
                putExtra(EXTRA_SECTION_ID, sectionId)
                putExtra(EXTRA_NAV_FROM, navFrom)
                putExtra(EXTRA_MODE_FROM_RELATIONSHIP, modeFromRelationship)
                putExtra(EXTRA_CANCELLABLE, cancellable)
            }
        }
    }
}
