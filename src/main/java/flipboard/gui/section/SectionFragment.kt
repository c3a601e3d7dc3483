/*
 * Shows one section as a flipping page. The section is looked up among the user's sections by the
 * "sid" argument, or else found in the fetched favorites, and a SectionView presenter is built for
 * it. onCreateView returns the presenter's root view, or its pager wrapped in a swipe-to-refresh
 * layout when swipe refresh is enabled. It returns null until both the presenter and the section
 * exist, so a section that arrives late makes the fragment detach and reattach to run onCreateView
 * again. The presenter state is saved and restored under the "section_presenter" key, and the
 * activity is finished when no section can be shown.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.BaseFragment
import flipboard.activities.PageFragment
import flipboard.core.R.color as ColorRes
import flipboard.core.R.dimen as Dimen
import flipboard.core.R.id as Id
import flipboard.flip.FlipView
import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.util.bindTo

class SectionFragment : PageFragment() {

    /**
     * These argument keys must match the ones newInstance writes into the bundle.
     */
    val navFrom by BaseFragment.StringArgument("nav_from")
    private val showToolbar by BaseFragment.BooleanArgument("show_toolbar")
    private val launchedFromOtherApp by BaseFragment.BooleanArgument("extra_launched_from_samsung")
    val sectionId by BaseFragment.StringArgument("sid")

    var presenter: SectionView? = null
        private set
    private var section: Section? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once into a local, because a delegated property can't be smart cast after the null
        // check.
        val sectionId = sectionId
        if (sectionId == null) {
            flipboardActivity?.finish()
            return
        }

        // A section the user already has is used directly; otherwise the favorites are fetched and
        // searched by remote id.
        FlipboardManager.instance.user.findSection(sectionId)?.let { section ->
            initPresenter(section)
            this@SectionFragment.section = section
        } ?: run {
            FavoritesRepository.fetchFavorites()
                    .observeOnMain()
                    .bindTo(this)
                    .doOnNext {
                        // When the favorites arrive after the view was built, onCreateView has
                        // already returned null, so the view is built again once they arrive.
                        val section = it.firstOrNull { it.matchesRemoteId(sectionId) }
                        if (section != null) {
                            initPresenter(section)
                            // section is set right after the presenter, because onCreateView needs
                            // both to be non-null before it builds anything.
                            this@SectionFragment.section = section
                            // When not yet attached, there is no view to rebuild; onCreateView
                            // will run later and find both fields already set.
                            if (isAdded) {
                                // Separate transactions, so the view is torn down before it is
                                // built again.
                                fragmentManager?.beginTransaction()?.detach(this@SectionFragment)?.commitAllowingStateLoss()
                                fragmentManager?.beginTransaction()?.attach(this@SectionFragment)?.commitAllowingStateLoss()
                            }
                        } else {
                            flipboardActivity?.finish()
                        }
                    }
                    .doOnError { flipboardActivity?.finish() }
                    .subscribe(EmptySubscriber())
        }

        // Close the screen once a magazine or board gets removed
        FlipboardManager.instance.user.messageBus
                .eventsFor(User.Message.MAGAZINE_REMOVED, User.Message.BOARD_REMOVED)
                .bindTo(this)
                .observeOnMain()
                .doOnNext { flipboardActivity?.finish() }
                .subscribe()
    }

    /**
     * navFrom falls back to "unknown", and the activity is read each time the lambda is called
     * rather than captured now.
     */
    private fun initPresenter(section: Section) {
        presenter = SectionView(
                navFrom ?: "unknown",
                showToolbar,
                section,
                true,
                FlipboardManager.instance.isTablet,
                launchedFromOtherApp,
                false,
                false,
                true,
                getActivity = { flipboardActivity })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        // Returns null while the presenter or section is still missing, or when there is no
        // container to take a context from.
        presenter?.let { presenter ->
            section?.let { section ->
                container ?: return null
                // Restores the state written by onSaveInstanceState; the bundle is null on a first
                // creation.
                presenter.attachAdapter(bundle?.getBundle("section_presenter"))
                val flipView = presenter.pager
                flipView.id = Id.section_flip_view
                // Tablets flip sideways and phones flip up and down.
                flipView.orientation = if (FlipboardManager.instance.isTablet) {
                    FlipView.Orientation.HORIZONTAL
                } else {
                    FlipView.Orientation.VERTICAL
                }
                flipboardActivity?.setFlipView(flipView)

                if (!FlipboardManager.instance.isSwipeRefreshEnabled) {
                    return presenter.rootView
                }

                val layout = ToggleSwipeRefreshLayout(container.context)
                // Only the pager goes into the refresh layout, not presenter.rootView.
                layout.addView(presenter.pager)
                val progressViewStartOffset = container.context.resources.getDimensionPixelSize(Dimen.spacing_32)
                // The spinner moves from the start offset down by the extra pull offset; with 96
                // px and 120 px it would travel from 96 to 216.
                val progressViewEndOffset = progressViewStartOffset + container.context.resources.getDimensionPixelOffset(Dimen.home_carousel_pull_to_refresh_offset)
                layout.setProgressViewOffset(false, progressViewStartOffset, progressViewEndOffset)
                layout.setColorSchemeResources(ColorRes.brand_red)
                layout.setOnRefreshListener(SectionRefreshListener(section, layout))
                // Load-more events are filtered out so that paging further into the feed does not
                // toggle the spinner.
                section.changeSubject.events()
                        .bindTo(layout)
                        .filter(NotLoadMoreFilter)
                        .observeOnMain()
                        .subscribe(RefreshStateConsumer(layout))
                return layout
            }
        }
        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null presenter stores a null bundle, which reads back as null in onCreateView, the
        // same as a first creation.
        outState.putBundle("section_presenter", presenter?.getExtras())
    }

    override fun onResume() {
        super.onResume()
        // Set after super.onResume, and cleared in onPause before super.onPause.
        presenter?.setLoadingState(true, true)
    }

    override fun onPause() {
        presenter?.setLoadingState(false, true)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.refresh()
    }

    companion object {
        /**
         * Fragment arguments are kept by the system when it recreates the fragment, so the section
         * id and flags come back through the delegates above.
         */
        fun newInstance(sectionId: String, navFrom: String, showToolbar: Boolean, launchedFromOtherApp: Boolean): SectionFragment {
            val args = Bundle(2)
            args.putString("sid", sectionId)
            args.putString("nav_from", navFrom)
            args.putBoolean("show_toolbar", showToolbar)
            args.putBoolean("extra_launched_from_samsung", launchedFromOtherApp)
            return SectionFragment().apply {
                arguments = args
            }
        }
    }
}
