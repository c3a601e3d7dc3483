/*
 * Runs the first-launch topic picker: it loads editorially recommended topics into a list, lets
 * the user select them, and once onboarding is done restarts the app at the launch screen.
 * onCreate connects a RecyclerView to an adapter that reads the shared mutable rows list, wires
 * the buttons and starts loadTopics. loadTopics swaps the loading row for topic rows, or shows a
 * retry button on failure. Topic rows toggle entries in selectedTopics, which enables the continue
 * button and later supplies the sections created in completeOnboarding. finishAndLaunch runs
 * completeOnboarding before starting a fresh task.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.ProgressToast
import flipboard.gui.TopicTagView
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtils
import flipboard.io.FavoritesRepository
import flipboard.model.TopicInfo
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.terms.TermsOfUse
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.AccountHelper
import flipboard.util.CrashReporter
import flipboard.util.FirstLaunchHelper2
import flipboard.util.OnboardingPrefs

open class TopicPickerActivity : FlipboardActivity() {

    private val loginButton: View by bindView(R.id.topic_picker_login_button)
    private val continueButton: IconButton by bindView(R.id.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton: View by bindView(R.id.topic_picker_retry_button)
    private val colorGray: Int by bindColor(R.color.gray_medium)
    private val colorRed: Int by bindColor(R.color.brand_red)

    /**
     * Subclasses can override this to change the header row text.
     */
    protected open val headerTitle: String
        get() = resources.getString(R.string.find_your_passion_title)


    /**
     * LoadingRow does not override equals, so remove matches by reference. Keeping this one
     * instance lets loadTopics remove exactly it and the retry handler add it back.
     */
    private val loadingRow = TopicPickerRow.LoadingRow()
    /**
     * The header starts at index 0 and stays first. The adapter reads this list directly, so each
     * mutation below is followed by notifyDataSetChanged.
     */
    private val rows: MutableList<TopicPickerRow> = mutableListOf(TopicPickerRow.HeaderRow(), loadingRow)
    /**
     * This is a mutableSetOf, so it keeps insertion order. completeOnboarding therefore processes
     * topics in the order they were tapped.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()

    /**
     * Subclasses can override this value, which is passed to usage events, the login screen, the
     * terms text and the launch intent.
     */
    protected open val navFrom: String = "firstlaunch"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interactionEnabled = false
        setContentView(R.layout.topic_picker)

        val adapter = TopicAdapter()
        findViewById<RecyclerView>(R.id.topic_picker_list).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, RecyclerView.VERTICAL, false)
            setAdapter(adapter)
        }
        // This runs before any selection exists, so the button starts disabled and gray.
        updateContinueButton()
        continueButton.setOnClickListener {
            // The exit event is submitted before navigating, so it records the selection count at
            // the moment of the tap.
            trackExit(false)
            onContinueClicked()
        }
        loginButton.setOnClickListener {
            trackExit(true)
            // Only RESULT_OK continues. finishAndLaunch(true) then skips all section setup in
            // completeOnboarding.
            AccountLoginActivity.launchForResult(this, true,
                    true, navFrom,
                    24242, false) { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) {
                    finishAndLaunch(true)
                }
            }
        }

        SectionCoverUtils.setTermsAndPrivacyText(legalInfoTextView, navFrom)

        loadTopics(adapter, false)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch).apply {
            set(CommonEventData.type, EventDataType.category_selector)
            set(CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /**
     * On tablets, continuing also goes through the login screen, and the result extra decides
     * whether section setup runs. For example, RESULT_OK with logged_into_existing_account=true
     * calls finishAndLaunch(true), while a missing extra or null intent gives false. Phones skip
     * login entirely.
     */
    protected open fun onContinueClicked() {
        if (DisplayUtil.isTablet(this)) {
            AccountLoginActivity.launchForResult(this, false, true, navFrom,
                    24242, false) { resultCode, intent ->

                if (resultCode == Activity.RESULT_OK) {
                    val loggedIn = intent != null && intent.getBooleanExtra("logged_into_existing_account", false)
                    finishAndLaunch(loggedIn)
                }
            }
        } else {
            finishAndLaunch(false)
        }
    }

    private fun loadTopics(adapter: TopicAdapter, isRetry: Boolean) {
        retryButton.visibility = View.GONE
        FlipboardManager.instance.user.recommendedBoards2
                .observeOnMain()
                .doOnNext { recommendedSections ->
                    val topics: List<TopicInfo>? = recommendedSections.editorialResults
                    // Throwing inside doOnNext turns a null or empty result into an error. It then
                    // reaches the doOnError branch below, which shows the retry button, just like
                    // a network failure.
                    if (topics.isNullOrEmpty()) {
                        throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                    }

                    // The loading row is removed before appending, so the topic rows follow the
                    // header directly.
                    rows.remove(loadingRow)
                    rows.addAll(topics.map { topicInfo -> TopicPickerRow.TopicRow(topicInfo) })
                    adapter.notifyDataSetChanged()
                }
                .doOnError { error ->
                    rows.remove(loadingRow)
                    adapter.notifyDataSetChanged()
                    ProgressToast.showWarning(this, getString(R.string.please_try_again_later))
                    // isRetry only changes the reported message, so crash reports can tell a first
                    // failure from a failed retry.
                    val errorMessage = if (isRetry) {
                        "No topics to display in multi-topic picker after retry"
                    } else {
                        "No topics to display in multi-topic picker"
                    }
                    CrashReporter.reportException(IllegalStateException(errorMessage, error))
                    retryButton.visibility = View.VISIBLE
                    // Each failure replaces the previous listener. A retry re-adds the loading row
                    // and calls loadTopics again with isRetry=true.
                    retryButton.setOnClickListener {
                        rows.add(loadingRow)
                        adapter.notifyDataSetChanged()
                        loadTopics(adapter, true)
                    }
                }
                .subscribe(EmptySubscriber())
    }

    private fun updateContinueButton() {
        // The threshold is 3, and the label is always formatted with 3. With 2 selected, the
        // button stays disabled and gray. With 3 or more, it turns red and is enabled.
        if (selectedTopics.size < 3) {
            continueButton.setText(getString(R.string.first_launch_follow_n_more_topics, 3))
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(colorGray)
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(colorRed)
        }
    }

    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return rows.size
        }

        override fun getItemViewType(position: Int): Int {
            return rows[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types match TopicPickerRow: 0 header, 1 topic, 2 loading. Any other value falls
            // back to a topic holder.
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> TopicViewHolder(parent)
                2 -> LoadingViewHolder(parent)
                else -> TopicViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only topic holders need binding. The header sets its text in init, and the loading
            // row is static. The cast on the next line relies on type 1 always coming from a
            // TopicRow.
            if (holder is TopicViewHolder) {
                val topicRow = rows[position] as TopicPickerRow.TopicRow
                holder.bind(topicRow.topicInfo)
            }
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_header_row, parent, false)
    ) {
        init {
            (itemView as TextView).text = headerTitle
        }
    }

    private inner class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_topic_row, parent, false)
    ) {
        private val tagView: TopicTagView = itemView.findViewById(R.id.topic_picker_topic_row_topic_tag)
        /**
         * This stays null until bind. Until then the click listener does nothing.
         */
        private var topic: TopicInfo? = null

        init {
            // The same listener is set on the tag and on the whole row, so tapping either one
            // toggles the selection. The current state is read from tagView.isSelected, and the
            // set is updated to match it.
            val clickListener = View.OnClickListener {
                topic?.let {
                    if (tagView.isSelected) {
                        tagView.isSelected = false
                        selectedTopics.remove(it)
                    } else {
                        tagView.isSelected = true
                        selectedTopics.add(it)
                    }
                    updateContinueButton()
                }
            }
            tagView.setOnClickListener(clickListener)
            itemView.setOnClickListener(clickListener)
        }

        fun bind(topicInfo: TopicInfo) {
            this.topic = topicInfo
            tagView.setTopicText(topicInfo.title)
            // Holders are recycled, so the selected state is restored from the set rather than
            // kept in the view.
            tagView.isSelected = selectedTopics.contains(topicInfo)
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false)
    )

    // Row types: 0 = header, 1 = topic, 2 = loading
    private sealed class TopicPickerRow(val type: Int) {

        class HeaderRow : TopicPickerRow(0)

        class TopicRow(val topicInfo: TopicInfo) : TopicPickerRow(1)

        class LoadingRow : TopicPickerRow(2)
    }

    /**
     * This only runs setup when the user did not log into an existing account. Every selected
     * topic becomes a Section added to the user, but only the first five are queued as favorites.
     * For example, with 7 topics, indices 0–4 go to sectionsToFollow, and only index 6 passes true
     * as addSection's third argument.
     */
    protected fun completeOnboarding(alreadyLoggedIn: Boolean) {
        if (!alreadyLoggedIn) {
            FirstLaunchHelper2.showFirstLaunchSections()
            val sectionsToFollow = mutableListOf<Section>()
            val indexOfLastTopic = selectedTopics.size - 1
            val sections = selectedTopics.map { topicInfo ->
                Section(topicInfo)
            }
            val user = FlipboardManager.instance.user
            sections.forEachIndexed { index, section ->
                if (index < 5) {
                    sectionsToFollow.add(section)
                }
                user.addSection(section, true, index == indexOfLastTopic, navFrom, null)
            }
            TermsOfUse.hasAcceptedTermsOfUse = true
            // Logged-out users get activation tracking and favorites. Logged-in users instead have
            // their onboarding state set to 0.
            if (!user.isLoggedIn) {
                AccountHelper.trackActivation(navFrom)
                if (sectionsToFollow.isNotEmpty()) {
                    FavoritesRepository.addFavorites(sectionsToFollow, navFrom).subscribe(EmptySubscriber())
                }
            } else {
                OnboardingPrefs.setOnboardingState(0)
            }
            val coverStories = user.coverStoriesSection
            // The cover stories section is refreshed, with the new sections passed as
            // sectionsShown.
            FeedUpdater.refreshSection(coverStories, true, sectionsShown = sections)
        }
        // This runs in both branches, so first launch is cleared even when setup was skipped.
        FlipboardManager.instance.clearFirstLaunch()
    }


    protected open fun finishAndLaunch(alreadyLoggedIn: Boolean) {
        completeOnboarding(alreadyLoggedIn)
        val intent = LaunchActivity.createLaunchIntent(this, navFrom)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to the picker.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * method is existing_user only for the login path and unknown otherwise. success is always 1.
     */
    private fun trackExit(loggedIn: Boolean) {
        val usageEvent = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch).apply {
            set(CommonEventData.type, EventDataType.category_selector)
            set(CommonEventData.method,
                    if (loggedIn) {
                        MethodEventData.existing_user
                    } else {
                        MethodEventData.unknown
                    }
            )
            set(CommonEventData.number_items, selectedTopics.size)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.success, 1)
        }
        usageEvent.submit()
    }

    override fun getActivityName(): String {
        return "topic_picker"
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // This always starts the base class, not a subclass that overrides headerTitle or
            // navFrom.
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}
