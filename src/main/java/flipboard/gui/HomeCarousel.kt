/*
 * Builds the home carousel, a pager of the user's favorite sections whose last index is used for
 * board creation. The init block resolves recent saved state, wires the adapter's callbacks,
 * defers the first page selection, and subscribes to item actions, group magazine creation,
 * favorites updates and activity starts. Choosing a topic creates or builds a board, adds it to
 * favorites and parks it in pendingNewSection; when a Loaded favorites update arrives,
 * loadSectionsAndSelect reloads the pages and then applyPendingNewSection scrolls to it. The
 * scrollLocked flag, set while onboarding state is 2, blocks back and paging until the onboarding
 * prompt is answered.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardActions2
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.FavoritesFullAlert
import flipboard.gui.board.FavoritesReorderDialog
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.dialog.ConfigurableDialogFragment
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.resources.Resources2
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.ActivityTracker
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.ListToObservable
import flipboard.toolbox.lerp
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper2
import flipboard.util.OnboardingPrefs
import flipboard.util.ShareHelper
import flipboard.util.bind
import flipboard.usage.UsageEvents
import flipboard.io.FavoritesRepository
import flipboard.gui.EducationSheet
import java.util.concurrent.TimeUnit
import kotlin.Pair
import rx.Observable
import rx.functions.Action0

/**
 * Home screen carousel that pages through the user's favorite sections.
 */
class HomeCarousel(
    private val activity: FlipboardActivity,
    savedInstanceState: Bundle?,
    scrollDestination: String?,
    scrollSectionId: String?
) : FloaterContent {
    /**
     * Inflated with no parent view, which is what the InflateParams lint check warns about; the
     * same view is returned by the view property.
     */
    @SuppressLint("InflateParams")
    private val contentView =
            LayoutInflater.from(activity).inflate(Resources2.Layout2.home_carousel, null)
    private val viewPager: HomeCarouselViewPager =
            contentView.findViewById(Resources2.Id.home_carousel_viewpager)
    /**
     * Either this header or the pager is brought to the front by the page-scroll callback in init.
     */
    private val headerWrapper: View = contentView.findViewById(Resources2.Id.home_carousel_header_wrapper)

    private val titleLayout: SlidingTitleLayout =
            contentView.findViewById(Resources2.Id.home_carousel_title_slider)
    private val editHomeButton: View =
            contentView.findViewById(Resources2.Id.home_carousel_header_edit_home)
    /**
     * Assigned in init because its callbacks call back into this carousel's methods and fields.
     */
    private val adapter: HomeCarouselAdapter
    /**
     * Written by the board creation stream and read, then cleared, by applyPendingNewSection; it
     * holds one value, so a second creation before that runs replaces the first.
     */
    private var pendingNewSection: NewlyAddedSection? = null

    /**
     * Retry of a topic selection, set when the user continues to login from the sign-up sheet and
     * cleared if login does not return RESULT_OK; runDismissCallback runs it at most once.
     */
    private var onDismissCallback: (() -> Unit)? = null

    /**
     * True while onboarding state was 2 at construction; it consumes back presses, disables paging
     * and lets showOnboardingPrompt run. Change it only through setScrollLocked so the pager stays
     * in step.
     */
    private var scrollLocked = false
    /**
     * Makes the onboarding scroll in loadSectionsAndSelect's unsubscribe step happen at most once
     * per carousel, even though that method runs on every reload.
     */
    private var needsInitialScroll = false

    internal fun getAdapter(): HomeCarouselAdapter {
        return adapter
    }

    private fun setScrollLocked(scrollLocked: Boolean) {
        this.scrollLocked = scrollLocked
        viewPager.setScrollEnabled(!scrollLocked)
    }

    override val view: View
        get() = contentView

    /**
     * Submits one enter usage event per call; navFrom is stored as given, including null.
     */
    override fun setCaption(navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        usageEvent[UsageEvent.CommonEventData.type] = "home_carousel"
        usageEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        usageEvent.submit()
    }

    override fun onDismiss() {

    }

    /**
     * Clearing after the call stops the same retry from running twice.
     */
    fun runDismissCallback() {
        onDismissCallback?.invoke()
        onDismissCallback = null
    }

    /**
     * Only request code 1338 with RESULT_OK and non-null data is handled; anything else returns
     * without effect.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 1338) return
        if (resultCode != Activity.RESULT_OK || data == null) return
        val mid = data.getStringExtra("magazine_id")
        val addedToHome = data.getBooleanExtra("add_to_home", false)
        val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)
        if (addedToHome) {
            // Jumps to the last index without animation, then scrolls from there to the magazine's
            // page with 1500 as scrollToPage's second argument.
            viewPager.setCurrentItem(adapter.lastIndex, false)
            viewPager.scrollToPage(adapter.findSectionPosition(mid), 1500)
        }
        if (magazineWasGroup) {
            // If the user's magazines have no entry with this remote id, nothing is shared.
            val magazine = FlipboardManager.instance.user.magazines.firstOrNull { it.remoteid == mid } ?: return
            BoardActions2.shareMagazine(magazine, activity, null, "magazine_create")
        }
    }

    /**
     * Returns true when the press was consumed. The checks run in order: scroll lock, then a
     * non-empty current presenter, which gets onBoardShown, then any page but the first, which
     * returns to page 0; only on page 0 with nothing else to do does it return false.
     */
    fun onBackPressed(): Boolean {
        // While onboarding locks scrolling, back is consumed here so navigation is refused.
        if (scrollLocked) return true
        // scroll the current section back first, then go back to the first page on back press
        val currentPresenter = adapter.getSelectedPageAt(adapter.currentPosition)
        if (currentPresenter != null && !currentPresenter.isEmpty2()) {
            currentPresenter.onBoardShown()
            return true
        }
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        }
        return false
    }

    /**
     * These three read live from the adapter and pager at call time; nothing is cached here.
     */
    val currentSectionId: String
        get() = adapter.getPageType(viewPager.currentItem)
    val currentFeedItems: List<FeedItem>?
        get() = adapter.feedItems
    val currentSection: Section?
        get() = adapter.getSectionAt(viewPager.currentItem)

    /**
     * The section id may be stored as null; the elapsedRealtime timestamp lets init discard the
     * state once it is older than the configured restore age.
     */
    fun saveState(outState: Bundle) {
        // only the state of the selected section presenter is saved
        val section = currentSection
        outState.putString(KEY_SAVED_SECTION_ID, section?.remoteId)
        outState.putLong(KEY_SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        // Presenter extras and their page are written only when a page is selected and a presenter
        // exists at currentPosition; otherwise init finds no presenter bundle and restores none.
        if (adapter.selectedPage != null) {
            val selectedPresenter = adapter.getSelectedPageAt(adapter.currentPosition)
            if (selectedPresenter != null) {
                outState.putBundle(KEY_SECTION_PRESENTER, selectedPresenter.getExtras())
                outState.putInt(KEY_SECTION_PRESENTER_PAGE, adapter.currentPosition)
            }
        }
    }

    /**
     * percent comes from the adapter's callback. Worked cases: at 0.5 the button stays visible; at
     * 0.8 or above it is made INVISIBLE, whatever alpha lerp produced.
     */
    private fun updateHeaderAlpha(percent: Float) {
        // the edit button fades out as the scroll position approaches the offset
        editHomeButton.alpha = 1f - lerp(percent, 0f, TITLE_MAX_ALPHA_OFFSET)
        editHomeButton.visibility = if (percent >= TITLE_MAX_ALPHA_OFFSET) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Three outcomes: a pending account gets a sign-up sheet and nothing is created; a custom
     * board entry is handed to showCreateMagazineOptions; any other topic goes through the
     * creation stream below.
     */
    private fun onTopicSelected(topic: TopicInfo) {
        if (AccountHelper.hasPendingAccount()) {
            // show sign up prompt
            UsageEvents.instance.logHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            val signUpDialog = EducationSheet.createWithTitleRes(
                activity,
                Resources2.StringRes.create_account_prompt_title,
                Resources2.StringRes.create_account_prompt_smart_magazines
            )
            signUpDialog.setPrimaryAction(Resources2.StringRes.continue_button) {
                UsageEvents.instance.logHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

                // retry the selection once login has finished
                onDismissCallback = { onTopicSelected(topic) }
                // Request code 1337 is passed to the login launch, distinct from the 1338 that
                // onActivityResult handles.
                AccountLoginActivity.launchForResult(activity, false, false, "boards", 1337, false) { resultCode, _ ->
                    // reset on cancel
                    if (resultCode != Activity.RESULT_OK) {
                        onDismissCallback = null
                    }
                }

            }
            signUpDialog.setSecondaryAction(Resources2.StringRes.not_now_button)
            signUpDialog.show()

        } else {

            // delegate custom board creation to BoardActions
            if (topic is BoardsRecyclerView.CustomBoardInfo) {
                BoardActions2.showCreateMagazineOptions(activity, true, "home_carousel", topic.remoteid)
                return
            }

            // Shown before the stream starts and dismissed by doAfterTerminate on success or error
            // alike.
            val progress = ConfigurableDialogFragment()
            progress.setMessageRes(Resources2.StringRes.loading)
            progress.showInActivity(activity, "creating_board")
            // Topics need a server-side board: createBoard's response is mapped to its first
            // result, NewBoardCreatedHandler posts and logs the new board, and
            // BoardCreationErrorHandler logs failures before they reach the handlers below.
            val createStream: Observable<Section> = if (topic.isTopic()) {
                FlipboardManager.instance.flapClient.client
                        .createBoard(topic.title, topic.remoteid, listOf(topic.remoteid))
                        .map(BoardsToSectionMapper)
                        .doOnNext(NewBoardCreatedHandler)
                        .doOnError(BoardCreationErrorHandler)
            } else {
                // Entries that are not topics make no request; a Section is built locally from the
                // topic's remote id, title and service.
                Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
            }

            // subscribeOnIo moves the subscription, and so the createBoard request, off the main
            // thread; observeOnMain brings results back before any dialog is shown.
            createStream
                    .subscribeOnIo()
                    .flatMap { section ->
                        FirstLaunchHelper2.createEvent(UsageEvent.EventAction.exit)
                                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        // try adding the section to favorites before showing prompts
                        FavoritesRepository.addFavorite(section, "board_creation")
                                .doOnNext {
                                    // Activation is tracked only while the onboarding lock is on.
                                    if (scrollLocked) {
                                        AccountHelper.trackActivation("firstlaunch")
                                    }
                                    // canPersonalize is true only for a topic whose
                                    // customizationType is anything but "none"; a non-topic entry
                                    // always gets false.
                                    pendingNewSection =
                                            NewlyAddedSection(section.remoteId, topic.isTopic() && topic.customizationType != "none")
                                }
                    }
                    .observeOnMain()
                    .doAfterTerminate(DismissProgressAction(progress))
                    .doOnError { error ->
                        if (error is MaxFavoritesReachedException) {
                            // MaxFavoritesReachedException gets its own alert naming the topic;
                            // every other error gets a generic failure dialog and a printed stack
                            // trace.
                            FavoritesFullAlert.showFavoritesFullAlert(activity, topic.title)
                        } else {
                            val optionDialog = OptionDialogFragment()
                            optionDialog.setTitleRes(Resources2.StringRes.compose_upload_failed_title)
                            optionDialog.setMessageRes(Resources2.StringRes.please_try_again_later)
                            optionDialog.showInActivity(activity, "error_creating_board")
                            error.printStackTrace()
                        }
                    }
                    .subscribe(EmptySubscriber<List<Section>>())
        }
    }

    /**
     * Chooses what to select once favorites load: "section" selects scrollSectionId,
     * "create_board" starts on the last page, and anything else, null included, selects the saved
     * section or, without one, the coverstories section id.
     */
    private fun navigateToDestination(scrollDestination: String?, scrollSectionId: String?, fallBackSectionId: String?) {
        when (scrollDestination) {
            "section" -> {
                loadSectionsAndSelect(scrollSectionId, null)
            }
            "create_board" -> {
                // If the adapter reports this page as current when favorites arrive, the null id
                // makes loadSectionsAndSelect move to the new last index after setSections.
                viewPager.setCurrentItem(adapter.lastIndex, false)
                loadSectionsAndSelect(null, null)
            }
            else -> {
                loadSectionsAndSelect(fallBackSectionId ?: "auth/flipboard/coverstories", null)
            }
        }
    }

    /**
     * Replaces the adapter's sections with a fresh favorites fetch and picks a page: a given
     * sectionId wins; with none, the user stays on the last page or on the section being viewed.
     * onComplete runs after that choice on the main thread, and not at all if the fetch fails.
     */
    private fun loadSectionsAndSelect(sectionId: String?, onComplete: (() -> Unit)?) {
        FavoritesRepository.fetchFavorites()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { sections ->
                    val wasOnLastPage = adapter.currentPosition == adapter.lastIndex
                    val currentSection = adapter.getSectionAt(adapter.currentPosition)
                    adapter.setSections(sections)
                    if (sectionId != null) {
                        val itemPositionIfItExists = adapter.findSectionPosition(sectionId)
                        // -2 is how findSectionPosition reports a missing section here; then the
                        // pager stays where it is.
                        if (itemPositionIfItExists != -2) {
                            viewPager.setCurrentItem(itemPositionIfItExists, false)
                        }
                    } else {
                        // When a reload changes the number of pages, the pager follows the new
                        // lastIndex rather than keeping the old number.
                        if (wasOnLastPage) {
                            viewPager.setCurrentItem(adapter.lastIndex, false)
                        } else if (currentSection != null) {
                            // move current position to the current section
                            val newPosition = adapter.findSectionPosition(currentSection.remoteId, false)
                            // The new position is used only if it falls within 0 until
                            // sections.size, so a -2 not-found result or a position past the list
                            // is ignored.
                            if (newPosition in sections.indices) {
                                viewPager.setCurrentItem(newPosition, false)
                            }
                        }
                    }
                    onComplete?.invoke()
                }
                .doOnError(ErrorPrinter)
                .doOnUnsubscribe(Action0 {
                    // while onboarding locks scrolling, scroll to the last page once
                    if (scrollLocked && !needsInitialScroll) {
                        // In RxJava 1 this unsubscribe step also follows completion or an error,
                        // so a failed fetch still triggers it; setting the flag first stops later
                        // reloads from repeating the jump to page 0 and the scroll to the last
                        // page with its 1000L delay argument.
                        needsInitialScroll = true
                        viewPager.setCurrentItem(0, false)
                        viewPager.scrollToPage(adapter.lastIndex, 1500, 1000L)
                    }
                }).subscribe(EmptySubscriber<List<Section>>())
    }

    /**
     * Takes the pending section and clears it before scrolling, so another Loaded update arriving
     * meanwhile finds nothing to apply.
     */
    private fun applyPendingNewSection() {
        val pendingSection = pendingNewSection ?: return
        val sectionId = pendingSection.remoteId
        val canPersonalize = pendingSection.canPersonalize
        pendingNewSection = null
        // Same jump as onActivityResult, last index first and then a scroll to the new section;
        // the lambda reads the section at the pager's current item when scrollToPage invokes it.
        viewPager.setCurrentItem(adapter.lastIndex, false)
        viewPager.scrollToPage(adapter.findSectionPosition(sectionId), 1500) {
            val section = adapter.getSectionAt(viewPager.currentItem)

            // Personalizable topics get the bottom sheet, with the onboarding prompt only from the
            // sheet's callback; otherwise a board needing an update gets a detached fetchBoardInfo
            // and the prompt is requested at once.
            if (canPersonalize && section != null) {
                section.setPersonalizing(true)
                BoardActions.showSectionBottomSheet(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    showOnboardingPrompt(0L)
                }
            } else {
                if (section != null && section.needsBoardUpdate()) {
                    FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                            .subscribeOnIo()
                            .subscribe(EmptySubscriber())
                }
                showOnboardingPrompt(0L)
            }
        }
    }

    /**
     * Does nothing once scrolling is unlocked. Otherwise scrolls to the last page, with
     * initialDelay as the delay argument, then shows the prompt; cancel and both buttons unlock
     * scrolling, and only "not now" also scrolls back to page 0.
     */
    private fun showOnboardingPrompt(initialDelay: Long) {
        // onboarding done, don't show prompt
        if (!scrollLocked) return

        viewPager.scrollToPage(adapter.lastIndex, 1500, initialDelay) {
            // unlocks scrolling when the prompt is answered or dismissed
            val onOnboardingComplete = { setScrollLocked(false) }
            UsageEvents.instance.logHint(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            val prompt = EducationSheet.createWithTitleRes(
                activity,
                Resources2.StringRes.edu_want_to_add_another_magazine,
                Resources2.StringRes.edu_how_to_add_magazines_later,
                false
            )
            prompt.setOnCancelAction(onOnboardingComplete)
            prompt.setPrimaryAction(Resources2.StringRes.add_another) {
                UsageEvents.instance.logHintTap(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                onOnboardingComplete()
            }
            prompt.setSecondaryAction(Resources2.StringRes.not_now_button) {
                onOnboardingComplete()
                viewPager.scrollToPage(0, 1500)
            }
            prompt.show()
        }
    }

    /**
     * remoteId identifies the page to scroll to later; canPersonalize decides whether the bottom
     * sheet is shown.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    companion object {
        private const val KEY_SAVED_SECTION_ID = "saved_section_id"
        private const val KEY_SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private const val KEY_SECTION_PRESENTER = "section_presenter"
        private const val KEY_SECTION_PRESENTER_PAGE = "section_presenter_page"
        /**
         * In milliseconds, as it is compared with elapsedRealtime differences: 15 × 60 × 1000 =
         * 900,000.
         */
        private const val SECTIONS_REFRESH_TIME = 15 * 60 * 1000
        private const val TITLE_MAX_ALPHA_OFFSET = .8f
        /**
         * In the companion, so shared by every carousel in the process: a carousel built within 15
         * minutes of a sync does not sync again. Starting at 0, the first check passes whenever
         * the device has been up longer than 15 minutes.
         */
        private var lastCheckElapsed: Long = 0
    }

    /**
     * Saved state is resolved into savedSectionId and pendingState before the adapter exists,
     * since the adapter receives pendingState and the posted navigation receives savedSectionId.
     */
    init {
        val savedSectionId: String?
        val pendingState: Pair<Int, Bundle>?
        if (savedInstanceState != null) {
            // check if section is too old to restore
            val savedSectionIdTimestamp = savedInstanceState.getLong(KEY_SAVED_SECTION_ID_TIMESTAMP)
            // The config value is in seconds, hence × 1000. Example: with 300, state saved 200 s
            // ago (200,000 ms) is restored and state saved 400 s ago is dropped. A missing
            // timestamp reads as 0, so its age equals time since boot.
            val isTimeStampValid = SystemClock.elapsedRealtime() - savedSectionIdTimestamp < ConfigStore.getConfig().maxStateRestoreAgeSeconds * 1000
            if (isTimeStampValid) {
                savedSectionId = savedInstanceState.getString(KEY_SAVED_SECTION_ID)
                val state = savedInstanceState.getBundle(KEY_SECTION_PRESENTER)
                if (state != null) {
                    val page = savedInstanceState.getInt(KEY_SECTION_PRESENTER_PAGE)
                    pendingState = Pair(page, state)
                } else {
                    pendingState = null
                }
            } else {
                savedSectionId = null
                pendingState = null
            }
        } else {
            savedSectionId = null
            pendingState = null
        }

        // Tracks which view is in front, so bringToFront is called only when the offset crosses to
        // or from 1, not on every scroll callback.
        var showTitleOnTop = true

        // The first callback drives the header fade, the second handles topic taps, and the
        // trailing lambda receives a section and its position offset during paging.
        adapter = HomeCarouselAdapter(activity, viewPager, titleLayout, { percent ->
            updateHeaderAlpha(percent)
        }, { topic ->
            onTopicSelected(topic)

        }) { section, positionOffset ->
            // bring the header to the front at offset 1, otherwise the pager
            if (positionOffset == 1f && !showTitleOnTop) {
                headerWrapper.bringToFront()
                showTitleOnTop = true
            } else if (positionOffset != 1f && showTitleOnTop) {
                viewPager.bringToFront()
                showTitleOnTop = false

                // load publisher suggestions for whitelisted topics once the refresh interval has passed
                val isAllowedTopic = ConfigStore.getConfig().followDiscoveryTopicWhiteList.contains(section.tocSection.rootTopic?.remoteid)
                // The config interval is in seconds. Example: with 3600, suggestions are fetched
                // only if they were last shown more than 3,600,000 ms ago.
                val isStaleRefresh = System.currentTimeMillis() > section.meta.lastShownFollowDiscoveryTimeMillis + TimeUnit.SECONDS.toMillis(ConfigStore.getConfig().followDiscoveryInjectionMinimumRefreshInterval)
                if (isAllowedTopic && isStaleRefresh) {

                    // Fire-and-forget: PublisherSectionsCallback stores the publishers on the
                    // section when the response arrives; nothing here keeps or cancels the
                    // request.
                    FlipboardManager.instance.flapClient.client
                            .getContentGuide(section.remoteId)
                            .subscribeOnIo()
                            .doOnNext(PublisherSectionsCallback(section))
                            .subscribe(EmptySubscriber<ContentGuideResponse>())
                }
            }
        }

        // Handed over before setAdapter, so it is in place before the pager first asks the adapter
        // for pages.
        adapter.setPendingState(pendingState)
        viewPager.setAdapter(adapter)
        viewPager.setPageMargin(activity.resources.getDimensionPixelOffset(Resources2.Dimen.item_space))
        viewPager.setPageMarginDrawable(Resources2.ColorRes.white)

        editHomeButton.setOnClickListener {
            // log usage
            val editHomeButtonTap = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            editHomeButtonTap[UsageEvent.CommonEventData.type] = "edit_home"
            editHomeButtonTap.submit()

            // show reorder dialog
            val dialog = FavoritesReorderDialog(activity, UsageEvent.MethodEventData.home_carousel)
            dialog.show()
        }

        // View.post queues navigation until the view is attached and its queue runs, instead of
        // selecting pages inside the constructor; savedSectionId only matters when
        // scrollDestination is neither "section" nor "create_board".
        contentView.post {
            navigateToDestination(scrollDestination, scrollSectionId, savedSectionId)
        }

        val user = FlipboardManager.instance.user
        // Item action events are tied to the activity through bind; FLAGGED_ITEM, MUTED_ITEM,
        // DISINTEREST and OFF_TOPIC give feedback, and all others are ignored.
        user.itemActionBus.events().bind(activity).subscribe { event ->
            when (event.message) {
                User.ItemActionMessage.FLAGGED_ITEM -> {
                    ShareHelper.showSnackbarWithCallback(contentView, activity, Resources2.StringRes.hidden_item_text_marked_inappropriate, null)
                }
                User.ItemActionMessage.MUTED_ITEM -> {
                    // show education sheet with an undo action for the mute
                    val sourceDomain = event.item.sourceDomain
                    val title = Format.format(activity.getString(Resources2.StringRes.source_muted_title_format), sourceDomain)
                    val subtitle = Format.format(activity.getString(Resources2.StringRes.source_muted_subtitle_format), sourceDomain)
                    EducationSheet.create(activity, title, subtitle, false, true)
                            .also {
                                it.setPrimaryAction(Resources2.StringRes.hint_flip_directions_dismiss)
                                // Undo unmutes the domain and posts UNMUTED_SOURCE on the same
                                // bus; this subscriber receives it too but ignores it through the
                                // else branch.
                                it.setSecondaryAction(Resources2.StringRes.undo_button) {
                                    user.unmuteSourceDomains(listOf(sourceDomain))
                                    user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.UNMUTED_SOURCE, event.item))
                                }
                            }
                            .show()

                }
                User.ItemActionMessage.DISINTEREST, User.ItemActionMessage.OFF_TOPIC -> {
                    ShareHelper.showSnackbarWithCallback(contentView, activity, Resources2.StringRes.thank_you_feedback, null)
                }
                else -> {}
            }
        }
        // For each group magazine created with a non-blank topic id, all boards are fetched and
        // TopicalBoardCreator reuses or creates the topic's board and links it to the magazine.
        user.messageBus.eventsFor(User.Message.GROUP_MAGAZINE_CREATED).bind(activity)
                .observeOnMain()
                .doOnNext { userEvent ->
                    val topicId = userEvent.topicId
                    val boardTitle = userEvent.title

                    val magazineSection = userEvent.section
                    if (topicId.isNullOrBlank()) {
                        return@doOnNext
                    }
                    FlipboardManager.instance.flapClient.fetchAllBoards()
                            .subscribeOnIo()
                            .flatMap(TopicalBoardCreator(topicId, magazineSection, boardTitle))
                            .doOnUnsubscribe(Action0 {
                                // Runs when the chain unsubscribes, which in RxJava 1 follows
                                // success or error, so the action sheet appears either way.
                                BoardActions2.showMagazineActionSheet(activity, magazineSection, topicId, "magazine_create")
                            })
                            .subscribe(EmptySubscriber<Int>())
                }
                .subscribe()

        // Only Loaded updates act: they reload the pages and then apply any section parked by a
        // board creation.
        FavoritesRepository.sectionUpdates.events()
                .bind(activity)
                .subscribe { favoritesUpdate ->
                    when (favoritesUpdate) {
                        is FavoritesRepository.FavoritesUpdate.Loaded -> {
                            // reload favorites, then apply a newly added section
                            loadSectionsAndSelect(null, { applyPendingNewSection() })
                        }
                        else -> Unit
                    }
                }

        // lock scrolling while onboarding asks to add another magazine
        if (OnboardingPrefs.onboardingState == 2) {
            // Onboarding state 2 at construction locks scrolling; the onboarding prompt's answers
            // are what unlock it.
            setScrollLocked(true)
        }

        // update favorites

        val now = SystemClock.elapsedRealtime()
        // Example: a sync at elapsed 1,000,000 ms blocks further syncs until elapsed passes
        // 1,900,000. Without a Flipboard account lastCheckElapsed stays put, so each new carousel
        // checks again.
        if (now - lastCheckElapsed > SECTIONS_REFRESH_TIME) {
            // Syncing and the timestamp update happen only when the user has a Flipboard account.
            if (!FlipboardManager.instance.user.isFlipboardAccountAbsent) {
                FavoritesRepository.syncFavorites()
                lastCheckElapsed = now
            }
        }

        // currentPage starts at 0 and changes only when a different page is selected, so
        // reselecting the same page does nothing.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var currentPage: Int = 0
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                if (currentPage != position) {
                    // The page left stops loading; the new page loads only if the activity is in
                    // the foreground.
                    adapter.getSelectedPageAt(currentPage)?.setLoadingState(false, false)
                    adapter.getSelectedPageAt(position)?.setLoadingState(activity.isInForeground(), false)
                    currentPage = position
                    // Onboarding state 1 becomes 3 once page 0 is reached; selecting the last
                    // index logs the board creation page's enter event, if that page exists.
                    if (position == 0) {
                        if (OnboardingPrefs.onboardingState == 1) {
                            OnboardingPrefs.setOnboardingState(3)
                        }
                    } else if (position == adapter.lastIndex) {
                        adapter.boardCreationPage?.trackEnterEvent()
                    }
                }
            }
        })

        // On each start of this activity, once the adapter is ready, favorites plus the user's
        // flipboardSection are filtered to those not updated for 15 minutes, minus the section now
        // shown, and refreshed together through SectionsUpdater.
        ActivityTracker.events
                .filter { it is ActivityTracker.ActivityEvent.ActivityStarted && it.activity == activity }
                .doOnNext {
                    adapter.whenReady {
                        // stale is the shown section, or null when no page is selected, in which
                        // case NotSameSectionFilter lets every section through.
                        val stale = if (adapter.selectedPage != null) adapter.getSectionAt(viewPager.currentItem) else null
                        FavoritesRepository.fetchFavorites()
                                .subscribeOnIo()
                                .flatMap(ListToObservable<Section>())
                                .mergeWith(Observable.just(FlipboardManager.instance.user.flipboardSection))
                                .filter(StaleSectionFilter)
                                .filter(NotSameSectionFilter(stale))
                                .toList()
                                .doOnNext(SectionsUpdater)
                                .subscribe(EmptySubscriber<List<Section>>())
                    }
                }.bind(activity).subscribe()

    }
}
