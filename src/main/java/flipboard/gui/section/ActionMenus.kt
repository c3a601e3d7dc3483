/*
 * Builds the action sheets for a feed item: the overflow menu, the show-less menu, and the report
 * menus with their follow-up dialogs. showOverflowMenu adds actions that open showLessOptions and
 * showReportMenu. Those in turn open populateFeedbackMenu, showWrongTopicDialog,
 * showInfringementDialog or showFeedbackOptions. Toggle rows only record the user's choices in
 * sets and flags that are local to the call that built the sheet. The confirm listener later reads
 * them to make server calls, unfollow sections and log usage events, while cancelling only logs a
 * failed event. In the feedback menu the board lookup is asynchronous, so some rows are added
 * after the sheet is already showing.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigStore
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.ActionSheet
import flipboard.util.FeedTextFormatter
import flipboard.util.ShareHelper
import flipboard.util.NavigationHelper
import flipboard.util.PhotoSaveChecker
import flipboard.util.ImageSaver
import flipboard.util.SocialHelper
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1

/**
 * Holds no state of its own; every menu keeps its selections in locals captured by the listeners
 * of the sheet that call created.
 */
object ActionMenus {

    /**
     * Pairs a topic id with a display title for the report flow. It is a plain class, so sets
     * compare instances; duplicates by id are removed separately with distinctBy in
     * showReportMenu.
     */
    class TopicLink(val remoteId: String, val title: String)

    /**
     * Inflates one toggle row and returns it without adding it; callers attach it with
     * addCustomView. The row's selected state is the toggle and starts unselected. prompt1 and
     * prompt2 are string resource ids for the unselected and selected labels.
     */
    private fun createTopicMenuItem(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        title: CharSequence,
        prompt1: Int,
        prompt2: Int,
        onChecked: (checked: Boolean) -> Unit
    ): View {
        val actionView = actionSheet.inflateView(R.layout.item_action_topic_disinterest_submenu_list_item)
        val topicName = actionView.findViewById<TextView>(R.id.topic_name)
        topicName.text = title
        val topicSelect = actionView.findViewById<TextView>(R.id.topic_select)
        topicSelect.setText(prompt1)
        /**
         * The listener sits on the select label, so a tap there flips the row; the title view gets
         * no listener here.
         */
        topicSelect.setOnClickListener {
            actionView.isSelected = !actionView.isSelected
            val isSelected = actionView.isSelected
            // A selected row shows its title in brand red, an unselected one in black.
            val color = if (isSelected) R.color.brand_red else R.color.text_black
            topicName.setTextColor(activity.getColorCompat(color))
            // prompt2 is shown while the item is selected, prompt1 otherwise
            topicSelect.text = activity.resources.getString(if (isSelected) prompt2 else prompt1)
            // Called after the view is updated, so callers can mirror isSelected in their sets:
            // true adds the entry, false removes it again.
            onChecked(isSelected)
        }
        return actionView
    }

    /**
     * Add a toggle to unfollow a section the user follows.
     */
    private fun addFollowSectionToggle(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        followingSections: MutableSet<Section>,
        topic: FeedSectionLink
    ) {
        // A row is offered only for a section the user currently follows, matched by remote id; a
        // link to an unfollowed section adds nothing.
        val section = FlipboardManager.instance.user.sections.firstOrNull { it.remoteId == topic.remoteid }
        if (section != null) {
            // add menu item to unfollow or follow the section again
            val title = if (section.isTopic()) {
                // Only topic sections get the hashtag prefix; other sections show the link title
                // as is.
                FeedTextFormatter.prefixWithHashtag(topic.title)
            } else {
                topic.title
            }
            // The row starts labelled unfollow; selecting it queues the section for unfollowing on
            // confirm and relabels it follow, so a second tap undoes the choice.
            val item = createTopicMenuItem(
                activity,
                actionSheet,
                title,
                R.string.unfollow_button,
                R.string.social_button_follow
            ) { checked ->
                if (checked) followingSections.add(section) else followingSections.remove(section)
            }
            actionSheet.addCustomView(item)
        }
    }

    /**
     * Add a show-less toggle for each related topic that is not already among the given section links.
     */
    private fun showRelatedTopicToggles(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        item: FeedItem,
        relatedTopicDisinterests: MutableSet<FeedSectionLink>,
        filteredSectionLinks: List<FeedSectionLink>
    ) {
        // add menu item per remaining topic to reduce relationship
        val relatedTopics = item.relatedTopics.filter { relatedTopic ->
            filteredSectionLinks.none { it.remoteid == relatedTopic.remoteid }
        }
        // Topics already present in the section links are skipped, so one topic never gets two
        // rows. For example, if the reason links topic A and the related topics are A and B, only
        // B gets a show-less row.
        relatedTopics.forEach { topic ->
            val item = createTopicMenuItem(
                activity,
                actionSheet,
                FeedTextFormatter.prefixWithHashtag(topic.title),
                R.string.tune_show_less,
                R.string.undo_button
            ) { checked ->
                if (checked) relatedTopicDisinterests.add(topic) else relatedTopicDisinterests.remove(topic)
            }
            // These rows are appended after any board or follow rows, because callers invoke this
            // method after adding those.
            actionSheet.addCustomView(item)
        }
    }

    /**
     * Add an option to mute sources from the same domain.
     */
    private fun addMuteDomainOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        item: FeedItem,
        onChecked: (checked: Boolean) -> Unit
    ) {
        // add menu item to mute all sources from the same domain
        if (item.sourceDomain.isNullOrEmpty().not()) {
            // No row is added when the item has no source domain. The domain is inserted into the
            // format string, and the result passes through Format.format.
            val title = Format.format(activity.getString(R.string.less_like_this_mute_domain, item.sourceDomain))
            // The row keeps no mute state itself; the caller's lambda stores it, and the actual
            // mute happens only in the caller's confirm listener.
            val item = createTopicMenuItem(
                activity,
                actionSheet,
                title,
                R.string.hide_confirm_button,
                R.string.unmute
            ) { checked ->
                onChecked(checked)
            }
            actionSheet.addCustomView(item)
        }
    }

    /**
     * Add the board, topic and domain toggles of the show less menu and apply the selection on confirm.
     */
    private fun populateFeedbackMenu(
        actionSheet: ActionSheet,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        usageEventNavFrom: String
    ) {
        // keep track of actions to perform when dialog is accepted
        val removeFromBoard = mutableSetOf<FeedSectionLink>()
        // Sections toggled for unfollowing; they are unfollowed only on confirm.
        val followingSections = mutableSetOf<Section>()
        // Related topics marked show less; each one becomes a negative preference request on
        // confirm.
        val relatedTopicDisinterests = mutableSetOf<FeedSectionLink>()
        // A var captured by the mute row's lambda and read back in the confirm listener.
        var muteDomain = false
        // -1 means no board was found. It stays -1 unless the async lookup matches the linked
        // board, and the confirm listener then skips board edits.
        var boardVersion = -1
        // Filled together with boardVersion by the lookup; both must be set before topics can be
        // removed from the board.
        var boardId: String? = null

        // when the reason links both a board and a topic, offer to remove topics from the board
        val sectionLinks = feedItem.reason?.sectionLinks
        // False when the reason has no section links, so an item without a reason takes the
        // synchronous branch with an empty list.
        val topicSources = sectionLinks?.any { it.feedType == "topic" } ?: false
        // Only the first board link is used; any further board links are ignored.
        val boardSource = sectionLinks?.firstOrNull { it.feedType == "board" }
        // Every non-board link. The async branch uses it for remove or unfollow rows, and both
        // branches use it for follow toggles and to filter related topics.
        val filteredSectionLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        // The board lookup runs only when both kinds of link exist. A reason linking board X and
        // topic Y fetches the boards; a reason with only a board, or only topics, builds the rows
        // at once.
        if (boardSource != null && topicSources) {
            // look up board
            actionSheet.setBusy(true)

            // The fetch runs on the IO scheduler, and the result is delivered on the main thread
            // because the callbacks inflate and add views.
            FlipboardManager.instance.flapClient.fetchAllBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext(Action1<BoardsResponse> { response ->
                    actionSheet.setBusy(false)

                    // Entries lacking a boardId or a remote id are dropped; the boardId is needed
                    // for the update request on confirm.
                    val tocSections = response.results.filter { !(it.boardId.isNullOrEmpty() || it.remoteid.isEmpty()) }

                    // find the linked board among the user's boards
                    val board = tocSections.firstOrNull { it.remoteid == boardSource.remoteid }
                    // If the linked board is not among the user's boards, no rows are added for
                    // the section links. Only the related-topic and mute rows from doOnUnsubscribe
                    // appear.
                    if (board != null) {
                        // Saved for the confirm listener, which sends this version with the board
                        // update.
                        boardVersion = board.version
                        boardId = board.boardId
                        filteredSectionLinks.forEach { topic ->
                            val isPartOfBoard = board.subsections.any { it.remoteid == topic.remoteid }
                            // Topics already on the board get a remove row; other topics fall back
                            // to the unfollow toggle.
                            if (isPartOfBoard) {
                                // Selecting the row queues the topic's link for removal from the
                                // board; the label switches to undo.
                                val item = createTopicMenuItem(
                                    activity,
                                    actionSheet,
                                    FeedTextFormatter.prefixWithHashtag(topic.title),
                                    R.string.remove_button,
                                    R.string.undo_button
                                ) { checked ->
                                    if (checked) removeFromBoard.add(topic) else removeFromBoard.remove(topic)
                                }
                                actionSheet.addCustomView(item)
                            } else {
                                addFollowSectionToggle(activity, actionSheet, followingSections, topic)
                            }
                        }
                    }
                })
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(Action0 {
                    // Cleared here as well, because doOnNext does not run when the fetch fails.
                    actionSheet.setBusy(false)
                    showRelatedTopicToggles(activity, actionSheet, feedItem, relatedTopicDisinterests, filteredSectionLinks)
                    addMuteDomainOption(activity, actionSheet, feedItem) { checked -> muteDomain = checked }
                })
                .subscribe(EmptySubscriber())
        } else {
            // Builds the same row order as the async path, minus the board rows: unfollow toggles,
            // related topics, then domain mute.
            filteredSectionLinks.forEach { topic ->
                addFollowSectionToggle(activity, actionSheet, followingSections, topic)
            }
            showRelatedTopicToggles(activity, actionSheet, feedItem, relatedTopicDisinterests, filteredSectionLinks)
            addMuteDomainOption(activity, actionSheet, feedItem) { checked -> muteDomain = checked }
        }

        // Set immediately, even while the board lookup is still pending. A confirm before the
        // lookup finishes sees boardVersion -1 and skips the board update.
        actionSheet.setConfirmListener(View.OnClickListener {
            // Copied to a local val because Kotlin cannot smart-cast a captured var to non-null.
            val currentBoardId = boardId
            if (boardVersion != -1 && currentBoardId != null) {
                // remove the selected topics from the board
                val sectionsToRemove = removeFromBoard.map { it.remoteid }
                if (sectionsToRemove.isNotEmpty()) {
                    // Fire and forget; the result is ignored and the sheet is not kept open for
                    // it.
                    FlipboardManager.instance.flapClient.client
                        .updateBoardAddAndRemoveSections(currentBoardId, null, sectionsToRemove, boardVersion)
                        .subscribeOnIo()
                        .subscribe(EmptySubscriber())
                }
            }
            // Each section toggled off is removed and unfollowed, with the section's unfollow ad
            // metric when it has one.
            followingSections.forEach { followedSection ->
                // unfollow selected sections
                FlipboardManager.instance.user.removeSectionAndUnfollow(
                    followedSection,
                    true,
                    usageEventNavFrom,
                    followedSection.adMetrics?.unfollow,
                    null
                )
            }
            // One negative preference request per topic, tagged with the current section's remote
            // id and the current time in milliseconds.
            relatedTopicDisinterests.forEach { topic ->
                FlipboardManager.instance.flapClient.client
                    .negativePreferences("topic", topic.remoteid, section.remoteId, System.currentTimeMillis(), false)
                    .subscribeOnIo()
                    .subscribe(LoggingSubscriber())
            }
            // joinToString uses each FeedSectionLink's toString(); an empty set gives an empty
            // string, so logShowLessEvent omits the target id.
            val targetIds = relatedTopicDisinterests.joinToString(",")
            // Logged on every confirm; success is 1 only when at least one related topic was
            // chosen.
            logShowLessEvent(feedItem, section, relatedTopicDisinterests.isNotEmpty(), "not_interesting", targetIds, usageEventNavFrom)
            // Muting does three things: a separate mute_domain event, the local user mute, and a
            // "url" negative preference on the server.
            if (muteDomain) {
                logShowLessEvent(feedItem, section, true, "mute_domain", null, usageEventNavFrom)
                FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
                FlipboardManager.instance.flapClient.client
                    .negativePreferences("url", feedItem.sourceDomain, section.remoteId, System.currentTimeMillis(), false)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(LoggingSubscriber())
            }
            // DISINTEREST is posted on every confirm, even when nothing was toggled.
            FlipboardManager.instance.user.itemActionBus
                .post(User.ItemActionEvent(User.ItemActionMessage.DISINTEREST, feedItem))
            // Dismissed right away; the network calls above continue in the background.
            actionSheet.dismiss()
        })
    }

    /**
     * Returns null for sponsored sections or Flint ads, or when no reason with text is found. The
     * item's reason takes precedence over the section's meta reason.
     */
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        var reasonText: CharSequence? = null
        val showTocInsteadOfSectionByline = section.isSponsored() || item.flintAd != null
        if (!showTocInsteadOfSectionByline) {
            val fallbackReason = item.reason ?: section.meta.reason
            if (fallbackReason != null) {
                val text = fallbackReason.text
                if (text != null) {
                    // show reason with links to sections
                    val sectionLinks = fallbackReason.sectionLinks?.mapNotNull { it.toValidSectionLink() }

                    // Each remaining link is made tappable and opens its section with the given
                    // navFrom.
                    reasonText = FeedTextFormatter.linkifySectionLinks(text, sectionLinks, activity.getColorCompat(R.color.black), null, true) { link ->
                        SectionLauncher.forValidSectionLink(link).openSection(activity, navFrom)
                    }
                }
            }
        }
        return reasonText
    }

    /**
     * Show the "show less like this" menu.
     */
    fun showLessOptions(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        reasonText: CharSequence?,
        navFrom: String
    ) {
        // Records the tap before the sheet is built, so it is logged even if the user cancels.
        val usageEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        val actionSheet = ActionSheet.create(activity)

        // The header is optional; showOverflowMenu passes the text from buildReasonText, which can
        // be null.
        if (reasonText != null) {
            actionSheet.addHeader(reasonText)
        }

        // With personalization off, the sheet offers only the domain mute row. Its confirm mutes
        // locally and logs the event, without a server preference or DISINTEREST event.
        if (!FlipboardManager.instance.isPersonalizationEnabled()) {
            // only the domain can be muted
            var muteDomain = false
            addMuteDomainOption(activity, actionSheet, feedItem) { checked -> muteDomain = checked }
            actionSheet.setConfirmListener(View.OnClickListener {
                if (muteDomain) {
                    logShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
                }
                actionSheet.dismiss()
            })
        } else {
            // populateFeedbackMenu sets its own confirm listener, so only one listener is set
            // whichever branch runs.
            populateFeedbackMenu(actionSheet, activity, feedItem, section, navFrom)
        }

        // Both branches share this cancel handler, which logs show_less with success 0.
        actionSheet.setCancelListener(DialogInterface.OnCancelListener {
            logShowLessEvent(feedItem, section, false, "show_less", null, navFrom)
        })

        actionSheet.show()
    }

    /**
     * Public so other screens can log show-less events. The target id is set only when it is
     * non-empty, so null and "" both leave it out.
     */
    fun logShowLessEvent(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        val logUsageEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
            .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            logUsageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        logUsageEvent.submit()
    }

    /**
     * Unlike logShowLessEvent, this sets the target id even when it is null.
     */
    private fun logReportEvent(feedItem: FeedItem, section: Section, success: Boolean, targetId: String?, usageEventNavFrom: String?) {
        val logUsageEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
        logUsageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        logUsageEvent.set(UsageEvent.CommonEventData.nav_from, usageEventNavFrom)
        logUsageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        logUsageEvent.submit()
    }

    /**
     * One action per topic; dismissOnClick is false, so several topics can be toggled before
     * confirming. No cancel listener is set, so cancelling logs nothing.
     */
    private fun showWrongTopicDialog(activity: FlipboardActivity, feedItem: FeedItem, section: Section, usageEventNavFrom: String, sequence: List<TopicLink>) {
        val topicSet = mutableSetOf<TopicLink>()
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addHeaderResource(R.string.how_is_this_off_topic)
        sequence.forEach { topic ->
            val topicTitle = Format.format(activity.resources.getString(R.string.this_story_wrong_topic_format, topic.title))
            actionSheet.addAction(topicTitle, dismissOnClick = false) { actionItemViewHolder ->
                actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
                val isSelected = actionItemViewHolder.itemView.isSelected
                // Selected rows turn brand red and show the check icon; unselected rows return to
                // black with the icon hidden.
                val color = if (isSelected) R.color.brand_red else R.color.black
                actionItemViewHolder.titleView.setTextColor(activity.getColorCompat(color))
                actionItemViewHolder.selectedIconView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                if (isSelected) topicSet.add(topic) else topicSet.remove(topic)
            }
        }
        actionSheet.setConfirmListener(View.OnClickListener {
            // Titles, not ids, are logged. For example, selecting "Tech" and "Sports" logs
            // "Tech,Sports" with success 1.
            val topicTitles = topicSet.map { it.title }.joinToString(",")
            logShowLessEvent(feedItem, section, topicSet.isNotEmpty(), "off_topic", topicTitles, usageEventNavFrom)
            topicSet.forEach { topic ->
                val reportInFeedType = if (section.isGroup()) "reportGroupPost" else "offtopic"
                FlipboardManager.instance.flapClient.client
                    .flagItem(feedItem.socialId, topic.remoteId, feedItem.sourceURL, reportInFeedType)
                    .subscribeOnIo()
                    .subscribe(LoggingSubscriber())
            }
            // OFF_TOPIC is posted only when at least one topic was chosen; an empty confirm just
            // logs and closes.
            if (topicSet.isNotEmpty()) {
                FlipboardManager.instance.user.itemActionBus
                    .post(User.ItemActionEvent(User.ItemActionMessage.OFF_TOPIC, feedItem))
            }
            actionSheet.dismiss()
        })
        actionSheet.show()
    }

    /**
     * Show the menu of reasons for reporting an item.
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val usageEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        val actionSheet = ActionSheet.create(activity)

        // The same sponsored or Flint ad test as buildReasonText; those items get no header.
        val showTocInsteadOfSectionByline = section.isSponsored() || feedItem.flintAd != null
        if (!showTocInsteadOfSectionByline) {
            actionSheet.addHeaderResource(R.string.report_inappropriate_title)
        }

        val topicsWithItem = feedItem.relatedTopics.map { TopicLink(it.remoteid, it.title) }.toMutableList()

        // also consider the section's root topic
        val groupId = section.meta.rootTopic
        if (groupId != null) {
            // Falls back to an ellipsis when the section has no title.
            val fallbackTopicTitle = section.title ?: "\u2026"
            // Inserted at index 0, so the root topic heads the list. distinctBy keeps the first
            // occurrence, so a related topic with the same id is dropped in its favour.
            topicsWithItem.add(0, TopicLink(groupId, fallbackTopicTitle))
        }

        val sequence = topicsWithItem.distinctBy { it.remoteId }.toList()
        // The off-topic entry appears only when there is at least one topic to choose from.
        if (sequence.isNotEmpty()) {
            actionSheet.addActionFromResources(R.string.less_like_this_off_topic) {
                // ask which topics the item is off
                showWrongTopicDialog(activity, feedItem, section, navFrom, sequence)
            }
        }

        // Intrusive ads passes isFromOverflow false; the other flag reasons use the default true.
        actionSheet.addActionFromResources(R.string.report_content_type_intrusive_ads) {
            // report item as containing intrusive ads
            showFeedbackOptions(activity, feedItem, section, navFrom, "intrusiveads", "intrusive_ad", false)
        }
        actionSheet.addActionFromResources(R.string.report_content_type_infringement) {
            // ask which kind of infringement
            showInfringementDialog(activity, feedItem, section, navFrom)
        }
        actionSheet.addActionFromResources(R.string.report_content_type_offensive) {
            // report item for being offensive
            showFeedbackOptions(activity, feedItem, section, navFrom, feedbackType = "offensive", feedbackAlias = "offensive")
        }
        actionSheet.addActionFromResources(R.string.report_content_type_explicit) {
            // report item for being explicit
            showFeedbackOptions(activity, feedItem, section, navFrom, feedbackType = "nsfw", feedbackAlias = "nsfw")
        }
        actionSheet.addActionFromResources(R.string.report_content_type_objectionable) {
            // report for being objectionable
            showFeedbackOptions(activity, feedItem, section, navFrom, feedbackType = "objectionable", feedbackAlias = "objectionable")
        }
        // Cancelling the top report menu logs a failed report with no target id.
        actionSheet.setCancelListener(DialogInterface.OnCancelListener { logReportEvent(feedItem, section, false, null, navFrom) })
        actionSheet.show()
    }

    /**
     * Each choice logs a successful report with its alias, then opens the legal page URL from the
     * config. Cancelling logs a failure.
     */
    private fun showInfringementDialog(activity: FlipboardActivity, feedItem: FeedItem, section: Section, usageEventNavFrom: String) {
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addActionFromResources(R.string.report_content_type_infringement_copyright) {
            logReportEvent(feedItem, section, true, "infringe_copyright", usageEventNavFrom)
            NavigationHelper.openWebUrl(activity, activity.getString(R.string.legal_web_page_copyright), ConfigStore.getConfig().copyrightUrl, usageEventNavFrom)
        }
        actionSheet.addActionFromResources(R.string.report_content_type_infringement_ip) {
            logReportEvent(feedItem, section, true, "infringe_ip", usageEventNavFrom)
            NavigationHelper.openWebUrl(activity, activity.getString(R.string.legal_web_page_trademark), ConfigStore.getConfig().trademarkUrl, usageEventNavFrom)
        }
        actionSheet.setCancelListener(DialogInterface.OnCancelListener {
            logReportEvent(feedItem, section, false, null, usageEventNavFrom)
        })
        actionSheet.show()
    }

    /**
     * feedbackType is what confirmFlagItem receives, while feedbackAlias becomes the logged target
     * id.
     */
    private fun showFeedbackOptions(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        usageEventNavFrom: String,
        feedbackType: String,
        feedbackAlias: String,
        isFromOverflow: Boolean = true
    ) {
        // Logging is deferred into these listeners, so success or failure is recorded by whatever
        // confirmFlagItem decides.
        val onSuccess = View.OnClickListener { logReportEvent(feedItem, section, true, feedbackAlias, usageEventNavFrom) }
        val onFailure = View.OnClickListener { logReportEvent(feedItem, section, false, feedbackAlias, usageEventNavFrom) }
        SocialHelper.ReportActions.confirmFlagItem(activity, section, feedItem, feedbackType, isFromOverflow, onSuccess, onFailure)
    }

    /**
     * Show overflow menu.
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        view: View? = null,
        view2: View? = null,
        point: Int = 0,
        addExpandedMenuItems: Boolean = false
    ) {
        // Actions appear in the order they are added below.
        UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val actionSheet = ActionSheet.create(activity)

        // show reason
        val reasonText = buildReasonText(activity, item, section, "layout_overflow")
        // The same reason text is passed on to showLessOptions, so that sheet repeats it as its
        // header.
        if (reasonText != null) {
            actionSheet.addHeader(reasonText)
        }

        // like and add items are only shown when expanded items are requested
        if (addExpandedMenuItems) {
            // Shown only for expanded menus when the item has a like target; the label reflects
            // whether it is already liked.
            val likeItem = item.itemForFlipboardLike
            if (likeItem != null) {
                val titleRes = if (likeItem.isLiked) R.string.item_was_liked_state else R.string.like_button
                actionSheet.addActionFromResources(titleRes) {
                    SocialHelper.toggleFlipboardLike(activity, section, item, likeItem, "layout_overflow")
                }
            }
            // The add action needs a shareable URL and passes the optional views and point on to
            // the flip UI.
            if (item.canShareUrl()) {
                actionSheet.addActionFromResources(R.string.add_button) {
                    SocialHelper.showFlipUi(activity, view, section, item, "layout_overflow", null, view2, point)
                }
            }
        }

        // show share menu items
        if (item.canShareUrl()) {
            actionSheet.addActionFromResources(R.string.share_button) {
                // A pending Messenger share takes over the share action instead of opening the
                // share sheet.
                if (FacebookMessengerProxy.sharePending) {
                    FacebookMessengerProxy.shareToMessenger(section, item)
                } else {
                    SocialHelper.showShareSheet(activity, item, section, "layout_overflow")
                }
            }
        }

        actionSheet.addActionFromResources(R.string.view_on_web_popover) {
            SocialHelper.openSourceUrl(activity, item)
            UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, "layout_overflow").submit()
        }

        // The save image action appears only when PhotoSaveChecker accepts the item.
        if (PhotoSaveChecker.canSavePhoto(item)) {
            actionSheet.addActionFromResources(R.string.save_image_to_device) {
                ImageSaver.requestPermissionAndSave(activity, item, section)
            }
        }

        // show save item for later menu items
        val isReadLaterSignedIn = SocialHelper.flipboardManager.user.isAllowed()
        // Read later requires an allowed user and a first logged-in service that has a display
        // name.
        if (isReadLaterSignedIn) {
            val serviceConfig = FlipboardManager.instance.user.firstLoggedInService
            if (serviceConfig?.displayName() != null) {
                val title = Format.format(activity.getString(R.string.save_to_service_format), serviceConfig.displayName())
                actionSheet.addAction(title) {
                    SocialHelper.readLater(activity, item, section)
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, item, item.service).submit()
                }
            }
        }

        // offer show less unless the section or item excludes it
        val showTocInsteadOfSectionByline = section.isSponsored()
        val hasPartner = section.getPartnerId() != null
        val isFlintAd = item.flintAd != null
        val hasSourceDomain = item.sourceDomain.isNullOrEmpty().not()
        // Show less is hidden for sponsored, partner and Flint ad content. Otherwise it needs
        // personalization, or a source domain to mute, since without personalization
        // showLessOptions offers only the domain mute row.
        if (!showTocInsteadOfSectionByline && !hasPartner && !isFlintAd &&
            (FlipboardManager.instance.isPersonalizationEnabled() || hasSourceDomain)
        ) {
            actionSheet.addActionFromResources(R.string.show_less_like_this) {
                showLessOptions(activity, item, section, reasonText, "layout_overflow")
                UsageEvents.createItemEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_show_less,
                    section,
                    item,
                    null
                ).submit()
            }
        }

        // show option to report the item
        actionSheet.addActionFromResources(R.string.flag_inappropriate) {
            showReportMenu(activity, item, section, "layout_overflow")
        }

        // remove and promote options for section owners and item authors
        val isSectionOwner = section.isOwnedBy(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val itemId = ShareHelper.getMagazineTarget2(section, item)
        // Remove needs an owner or author and a magazine target. Promote to cover is added only
        // for the section owner.
        if ((isSectionOwner || isAuthor) && itemId != null) {
            val removeTitle = if (section.isGroup()) {
                R.string.action_sheet_remove_from_group
            } else {
                R.string.action_sheet_remove
            }
            actionSheet.addActionFromResources(removeTitle) {
                SocialHelper.removeItemFromMagazine(activity, item, section)
            }
            if (isSectionOwner) {
                actionSheet.addActionFromResources(R.string.action_sheet_promote_to_cover) {
                    SocialHelper.hideItem(activity, item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }

        actionSheet.show()
    }
}
