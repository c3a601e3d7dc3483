/*
 * Builds the two onboarding pages once, at construction: a cover page whose sign-in and logo taps
 * go to the caller's listeners, and a category-picking page with a done button, terms text and one
 * tile per configured section. The pager then asks for pages by position, and the same two views
 * are attached to and detached from the container each time rather than rebuilt. The caller owns
 * the selection logic through the tile listener and turns the done button on and off with
 * setDoneEnabled.
 */
package flipboard.gui.firstrun

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.flip.PagerAdapter
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.ConfigFirstLaunch
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager

class FirstRunPagerAdapter(activity: FlipboardActivity, configFirstLaunch: ConfigFirstLaunch,
                           loginClicked: View.OnClickListener, onDoneClickListener: View.OnClickListener,
                           onTileClickListener: View.OnClickListener, onLogoClickListener: View.OnClickListener) : PagerAdapter() {
    private val coverView: View
    private val categoriesView: View
    private val doneButton: FLButton
    private val pageCount: Int

    init {

        val context = activity as Context

        coverView = View.inflate(context, Resources2.Layout2.first_launch_cover_categories, null)
        // The sign-in text may be missing from the cover layout, so it is only underlined when
        // found.
        val signInView = coverView.findViewById<View>(Resources2.Id.first_launch_cover_sign_in) as TextView?
        if (signInView != null) {
            signInView.paintFlags = signInView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        coverView.findViewById<View>(Resources2.Id.first_launch_cover_swipe_or_sign_in).setOnClickListener(loginClicked)
        coverView.findViewById<View>(Resources2.Id.first_launch_flipboard_logo).setOnClickListener(onLogoClickListener)

        categoriesView = View.inflate(context, Resources2.Layout2.first_run_pick_categories, null)
        doneButton = categoriesView.findViewById<View>(Resources2.Id.first_run_done_button) as FLButton
        val sectionGrid = categoriesView.findViewById<View>(Resources2.Id.first_run_categories_grid) as SelectCategoriesGrid
        doneButton.setOnClickListener(onDoneClickListener)
        // Users without a Flipboard account see "next" on this button instead of its layout text.
        if (FlipboardManager.instance.user.isFlipboardAccountAbsent) {
            doneButton.setText(Resources2.StringRes.next_button)
        }
        doneButton.visibility = View.VISIBLE
        val termsView = categoriesView.findViewById<View>(Resources2.Id.first_run_terms) as FLTextView
        termsView.visibility = View.VISIBLE
        SectionCoverUtils.setTermsAndPrivacyText(termsView, "firstlaunch")
        val firstRunSections = FlipboardManager.instance.firstRunSections
        // Each tile starts selected if its section is already in the manager's first-run sections,
        // so earlier picks are kept.
        for (item in configFirstLaunch.SectionsToChooseFrom) {
            sectionGrid.addCategoryTile(item, firstRunSections.contains(item), onTileClickListener)
        }
        // Fixed at two, matching the two positions that instantiateItem and destroyItem accept;
        // any other position throws.
        pageCount = 2
    }

    /**
     * Lets the caller enable the done button only once its own selection rule is met.
     */
    fun setDoneEnabled(enabled: Boolean) {
        doneButton.isEnabled = enabled
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView = when (position) {
            0 -> coverView
            1 -> categoriesView
            else -> throw IllegalArgumentException("Index out of range: " + position)
        }

        // The prebuilt view itself is returned as the page key, which is why isViewFromObject can
        // compare by identity.
        container.addView(pageView)
        return pageView
    }

    /**
     * The view is only detached and the adapter keeps it, so coming back to the page shows it with
     * its state unchanged.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        when (position) {
            0 -> container.removeView(coverView)
            1 -> container.removeView(categoriesView)
            else -> throw IllegalArgumentException("Index out of range: " + position)
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    companion object

}
