/*
 * Builds a bottom-sheet view for changing which topics a board section follows. On creation it
 * fetches the board's current subsections, marks them selected and shows them in a
 * TopicPickerCloud. It then loads suggestion groups for the board's root topic and adds them to
 * the picker. A debounced search box switches the picker to search results, and the back button or
 * a back press returns it to the board's topics. Done sends the added and removed topics along
 * with the fetched board version, and dismissing the sheet reports a usage event unless a
 * successful update already did.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.ProgressToast
import flipboard.gui.bindDimen
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FeedUpdater.refreshSection
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import rx.Observable
import java.util.concurrent.TimeUnit

class BoardTopicCustomizeView(
        private val section: Section, val activity: FlipboardActivity, parentBottomSheet: BottomSheetLayout,
        private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String,
        notifyDismissed: () -> Unit) {

    /**
     * Inflated with the sheet as parent only for layout params; it is not attached, so the caller
     * places contentView in the sheet.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud
    private val searchBar: FLSearchEditText
    private val searchIcon: View
    private val navBackButton: View
    val doneButton: IconButton
    private val spacingLazy = contentView.bindDimen(R.dimen.topic_grid_spacing)

    /**
     * Subsections as fetched; Done diffs the selection against this set.
     */
    private var originalTopics: Set<TopicInfo> = emptySet()
    /**
     * Equals originalTopics after the fetch, grows with preselected suggestions, and is replaced
     * wholesale by picker callbacks for ordinary topics.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Reported as target_id; holds the fetched subsections until a successful update replaces them
     * with the server's list.
     */
    private var targetTopics: List<TopicInfo> = emptyList()
    /**
     * Stays null if the board fetch emits nothing, and customizeBoard is then called with null.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * True only after an update returned a result; drives the success flag and whether dismissal
     * reports usage.
     */
    private var changed: Boolean = false

    init {
        topicPicker = contentView.findViewById(R.id.topic_customize_picker) as TopicPickerCloud
        val spacing = spacingLazy.value
        // Row width is the screen width minus horizontal padding minus three gaps; e.g. 1080 px
        // screen, 16 px padding per side, 8 px spacing gives 1080 - 32 - 24 = 1024.
        topicPicker.initialize(DisplayUtil.screenWidth(activity) - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * 3, R.layout.board_related_topic_row, R.layout.board_related_topic_view)

        // Board version sent with the update; stays -1 if the fetch never emits.
        var version = -1

        // Work runs on IO and results arrive on main, so the picker is touched only on the UI
        // thread.
        observeOnMain(subscribeOnIo(FlipboardManager.instance.flapClient.fetchBoardInfo(section))).doOnNext {
            // Only the first result is used.
            val board = it.results.first()
            board.subsections.forEach { it.isSelected = true }
            targetTopics = board.subsections
            topicPicker.showTopics(board.subsections)
            rootTopicRemoteId = board.rootTopic?.remoteid
            originalTopics = board.subsections.toSet()
            selectedTopics = originalTopics
            version = board.version
        }.doOnTerminate {
            val customizeBoard = FlipboardManager.instance.flapClient.client.customizeBoard(rootTopicRemoteId)
            // Each group is emitted separately, so showTopics runs once per group.
            observeOnMain(subscribeOnIo(customizeBoard).flatMap { Observable.from(it.groups) })
                    .doOnNext {
                        topicPicker.showTopics(it.subsections)
                        // Preselected suggestions are auto-added only while the section is flagged
                        // as personalizing; the flag is cleared once all groups are shown, so later
                        // opens of the sheet do not re-add them.
                        if (section.isPersonalizing) {
                            val subSections = it.subsections.filter { it.preselect }.onEach { it.isSelected = true }
                            selectedTopics += subSections
                            topicPicker.notifyAdapterChanged()
                        }
                    }.doOnCompleted { section.isPersonalizing = false }.subscribe(EmptySubscriber())
        }.subscribe(EmptySubscriber())


        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean) {
                // A quasi topic acts as an entry into search mode rather than a selection change.
                if (topicInfo.isQuasiTopic) {
                    updateSearchVisibility(true)
                    topicPicker.hideAllTopics()
                } else {
                    // The picker's map becomes the selection, so its contents replace any earlier
                    // set, preselects included.
                    selectedTopics = currentSelectedTopics.values.toSet()
                }
            }
        }

        searchBar = contentView.findViewById(R.id.topic_customize_search_bar) as FLSearchEditText
        searchIcon = contentView.findViewById(R.id.topic_customize_search_icon)
        // Focusing the search bar enters search mode and clears the topic list until results
        // arrive.
        searchBar.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                updateSearchVisibility(true)
                parentBottomSheet.a()
                topicPicker.hideAllTopics()
            }
        }

        // Debounced by 250 ms so a request is sent only after typing pauses; switchMap drops an
        // earlier search once a newer query arrives.
        observeOnMain(RxTextView.textChanges(searchBar).debounce(250, TimeUnit.MILLISECONDS)).switchMap<Any> { cs ->
            val searchText = cs.toString().trim()
            // A blank trimmed query keeps the list hidden while the bar is focused; otherwise, as
            // after the back button clears the text, it restores the original topics.
            if (searchText.isNotEmpty())
                observeOnMain(FlipboardManager.instance.flapClient.searchSectionsByType(searchText, "topic")).doOnNext {
                    // Each search hit becomes a topic-type TopicInfo, with remoteid cast to
                    // String.
                    val topics = it.searchResultItems.map {
                        TopicInfo().apply {
                            feedType = "topic"; remoteid = it.remoteid as String; title = it.title
                        }
                    }
                    contentView.post { topicPicker.showSearchResults(topics) }
                }.onErrorResumeNext(Observable.empty<SectionSearchResponse>())
            else {
                if (searchBar.isFocused) topicPicker.hideAllTopics() else topicPicker.showOriginalTopics()
                Observable.empty<Any>()
            }
        }.subscribe(EmptySubscriber())


        navBackButton = contentView.findViewById(R.id.topic_customize_nav_back_button)
        // Clearing the text also sends an empty query through the debounced path, which restores
        // the original topics once the bar has lost focus.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            updateSearchVisibility(false)
            topicPicker.showOriginalTopics()
            contentView.requestFocus()
            DisplayUtil.hideKeyboard(activity)
        }

        doneButton = contentView.findViewById(R.id.topic_customize_done) as IconButton
        doneButton.setOnClickListener {
            // An empty selection is refused with a warning; the sheet stays open.
            if (selectedTopics.isEmpty()) {
                ProgressToast.showWarning(activity, activity.getString(R.string.personalize_deselect_all_error_message))
                return@setOnClickListener
            }

            // Set differences: original {A,B} with selection {B,C} gives add {C} and remove {A}.
            val addTopics = selectedTopics - originalTopics
            val removeTopics = originalTopics - selectedTopics

            // With nothing to change, no request is sent; changed stays false, so dismissal
            // reports a failed event.
            if (addTopics.isEmpty() && removeTopics.isEmpty()) {
                parentBottomSheet.dismissSheet()
                return@setOnClickListener
            }

            // Empty add or remove sets are sent as null rather than as empty lists.
            val topicIdsToAdd = if (addTopics.isNotEmpty()) addTopics.map { it.remoteid } else null
            val topicIdsToRemove = if (removeTopics.isNotEmpty()) removeTopics.map { it.remoteid } else null

            // The button is disabled while the request runs, and it is re-enabled on success or
            // error.
            doneButton.showLoading(activity.getString(R.string.editing_magazine_progress_text))
            doneButton.isEnabled = false

            observeOnMain(subscribeOnIo(FlipboardManager.instance.flapClient.client.updateBoardAddAndRemoveSections(section.getBoardIdOrRemote(), topicIdsToAdd, topicIdsToRemove, version))).doOnTerminate {
                doneButton.hideLoading()
                doneButton.isEnabled = true
            }.doOnNext {
                // Only a response carrying a result marks the edit as changed and reports it here.
                it.results.firstOrNull()?.let {
                    changed = true
                    targetTopics = it.subsections
                    submitUsageEvent()
                }
            }.doOnCompleted {
                ProgressToast.showMessage(activity, activity.getString(R.string.magazine_editing_updated_item_toast))
                parentBottomSheet.dismissSheet()
                refreshSection(section, false)
            }.doOnError {
                ProgressToast.showWarning(activity, activity.getString(R.string.please_try_again_later))
            }.subscribe(EmptySubscriber())
        }

        parentBottomSheet.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                DisplayUtil.hideKeyboard(activity)
                // A successful update already submitted its event, so this avoids reporting twice.
                if (!changed) {
                    submitUsageEvent()
                }
                bottomSheetLayout.b(this)
            }
        })
    }

    /**
     * Lazy so that the same listener instance is both added and removed.
     */
    private val backPressListenerLazy = lazy {
        object : FlipboardActivity.BackPressListener {
            override fun handleBackPress(): Boolean {
                navBackButton.performClick()
                // Returning true consumes the back press after leaving search mode.
                return true
            }
        }
    }

    /**
     * Shows the back button in place of the search icon, and registers the back-press listener
     * only while search mode is shown.
     */
    private fun updateSearchVisibility(isSearchVisible: Boolean) {
        navBackButton.visibility = if (isSearchVisible) View.VISIBLE else View.GONE
        searchIcon.visibility = if (isSearchVisible) View.GONE else View.VISIBLE
        if (isSearchVisible)
            activity.addBackPressListener(backPressListenerLazy.value)
        else
            activity.removeBackPressListener(backPressListenerLazy.value)
    }

    private fun submitUsageEvent() {
        val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        // Success is 1 only after the server returned an updated board.
        event.set(UsageEvent.CommonEventData.success, if (changed) 1 else 0)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        event.set(UsageEvent.CommonEventData.method, methodEventData)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // Topic remoteids joined with commas, e.g. "a,b,c".
        event.set(UsageEvent.CommonEventData.target_id, targetTopics.joinToString(",") { it.remoteid })
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.submit()
    }
}
