/*
 * Builds a bottom-sheet switcher for one section: a header (title, avatar, description, options
 * button) above a list whose rows depend on what kind of section it is. The constructor does all
 * the loading. It picks exactly one branch per section kind, starts the fetches for that kind, and
 * on the main thread replaces the adapter's item list wholesale. show() only attaches the
 * ViewFlipper and displays the dialog. For boards, showView pushes extra panels (source picker,
 * search) onto the flipper, resetFlipper pops back to the list, and addSectionToBoard sends the
 * edit and passes the returned board state back so the list is rebuilt.
 */
package flipboard.gui.section

import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bagBoard.BagBoardSource
import flipboard.bagBoard.BagBoardPresenter
import flipboard.gui.ActionMenu
import flipboard.gui.BottomSheetDialog
import flipboard.gui.board.BoardActions2
import flipboard.gui.board.addBoardMenuItems
import flipboard.gui.board.addMagazineMenuItems
import flipboard.gui.search.SearchViewPresenter
import flipboard.gui.section.component.SectionActions
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.toSpanned
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.NavigationHelper
import java.util.ArrayList

/**
 * Every fetch starts in init, so results can arrive before or after show() is called. navFrom only
 * reaches addSectionToBoard's edit logging; the menu, launcher and navigation calls pass the
 * literal "fast_section_switcher" instead.
 */
class SectionSwitcher(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String = "fast_section_switcher"
) {
    // UI
    private val viewFlipper: ViewFlipper = ViewFlipper(activity)
    /**
     * Because a non-null root is passed, inflate attaches the layout to the flipper as child 0 and
     * returns the flipper itself. The two lookups below therefore search through the flipper.
     * resetFlipper depends on child 0 being this content panel.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, viewFlipper)
    private val headerView = contentView.findViewById(R.id.section_content_guide_header) as SectionContentGuideHeaderView
    private val contentList = contentView.findViewById(R.id.section_content_guide_content) as RecyclerView
    private val dialog = BottomSheetDialog(activity)

    /**
     * Every branch fills this adapter the same way: assign a complete new items list, then call
     * notifyDataSetChanged. Rows are never updated individually.
     */
    private val adapter = SectionListAdapter()

    init {
        contentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contentList.adapter = adapter

        headerView.setTitle(section.title)

        // The magazine is looked up only for magazine sections. For any other section it is null,
        // so isOwner stays false.
        val magazine = if (section.isMagazine) FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget) else null
        val isOwner = magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid
        // Dynamic feeds never get the options button. Otherwise it is shown for topic boards, for
        // magazines the user owns, and for any section not already in favorites.
        headerView.setOptionsButtonVisibility(!section.meta.dynamicFeed && (section.isTopicBoard || isOwner || !FavoritesRepository.containsSection(section)))
        // The menu is built fresh on each click. Board or magazine entries come first, then the
        // general section actions. Each entry's callback dismisses the whole sheet.
        headerView.onOptionsClick = { optionsButton ->
            val menu = ActionMenu(activity, optionsButton)

            if (section.isTopicBoard) {
                addBoardMenuItems(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { dialog.dismiss() }
            } else if (section.isMagazine) {
                addMagazineMenuItems(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { dialog.dismiss() }
            }

            SectionActions.addSectionActions(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false) { dialog.dismiss() }
            menu.show()
        }

        val user = FlipboardManager.instance.user
        val account = user.getAccountForService("flipboard")
        // A board without a root topic belongs to the current user, so the byline uses the user's
        // own account. If the account is missing, the image and name are null.
        if (section.isBoardWithoutRootTopic) {
            headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.userService?.profileImage, Format.format(activity.getString(R.string.toc_magazine_byline), account?.name))

            // This local function is recursive. Each add or remove passes it as
            // addSectionToBoard's onDone, so the list is rebuilt from the server's updated board.
            // Only the first result is used. With no results the list becomes empty and the
            // adapter is cleared.
            fun updateBoardAdapter(boardsResponse: BoardsResponse) {
                val toc = boardsResponse.results.firstOrNull()
                val list = ArrayList<SectionItem>()
                if (toc != null) {
                    val subsections = toc.subsections
                    // When a board is present, this "add sources" row is always the first row,
                    // above the header and the existing sources.
                    list.add(SectionAction(
                            actionName = activity.getString(R.string.add_sources_row_title),
                            label = activity.getString(R.string.add_sources_row_description),
                            index = R.drawable.ic_add_source,
                            doAction = {
                                val addSourcesPresenter = BagBoardPresenter(activity, { boards: List<BagBoardSource> ->
                                    resetFlipper()
                                    // resetFlipper runs first, so the picker panel is gone before
                                    // the edit starts. Only the first chosen source's remoteId is
                                    // sent, together with the version from the response this list
                                    // was built from.
                                    addSectionToBoard(activity, true, boards.first().remoteId, section, toc.version, navFrom) { updateBoardAdapter(it) }
                                }, { candidate ->
                                    // whether this section is already one of the board's sources
                                    subsections.find { it.remoteid == candidate.remoteId } != null
                                }, {
                                    // This is a fallback from the picker: a search panel is pushed
                                    // as one more flipper child. A result chosen there is added
                                    // exactly like a picked source.
                                    val searchViewPresenter = SearchViewPresenter(activity, null, true) {
                                        resetFlipper()
                                        addSectionToBoard(activity, true, it.remoteId, section, toc.version, navFrom) { updateBoardAdapter(it) }
                                    }
                                    showView(searchViewPresenter.contentView)
                                })
                                showView(addSourcesPresenter.view, true)
                            }
                    ))

                    // The sources header appears only when the board already has sources. An empty
                    // board shows just the add row.
                    if (subsections.isNotEmpty()) {
                        list.add(HeaderItem(title = activity.getString(R.string.source_magazines_title)))
                        list.addAll(subsections.map { subsection ->
                            val isProfile = subsection.feedType == "profile"
                            // Each source is resolved to a Section object through the user. This
                            // supplies its author name and image, and gives the tap handler a
                            // section to launch.
                            val topicSection = FlipboardManager.instance.user.getOrAddSection(subsection.remoteid, subsection.feedType, subsection.title, subsection.service, null, false)
                            val placeholder = if (isProfile)
                                R.drawable.avatar_default
                            else
                                R.drawable.light_gray_box
                            // The image falls back in order: the section image, then its TOC
                            // image, then the cover item's image. The trailing dismiss icon sends
                            // a removal (addFlag false) for this source.
                            ArticleItem(
                                    title = subsection.title,
                                    subtitle = topicSection.authorDisplayName,
                                    image = topicSection.image ?: topicSection.tocSection.image ?: topicSection.coverItem?.availableImage,
                                    itemId = placeholder,
                                    isPost = isProfile,
                                    openItem = { SectionLauncher.forSection(topicSection).openSection(activity, "fast_section_switcher") },
                                    iconRes = R.drawable.dismiss,
                                    tintRes = R.color.gray,
                                    actionItem = {
                                        addSectionToBoard(activity, false, subsection.remoteid, section, toc.version, navFrom) { updateBoardAdapter(it) }
                                    }
                            )
                        })
                    }
                }

                // This runs on the main thread, because both callers (the fetch below and
                // addSectionToBoard) observe on main before calling it.
                adapter.items = list
                adapter.notifyDataSetChanged()
            }

            // The description and the list both come from one board fetch. A missing first result
            // leaves the description null.
            FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        headerView.setDescription(boardsResponse.results.firstOrNull()?.description)
                        updateBoardAdapter(boardsResponse)
                    }
                    .subscribe(EmptySubscriber())

        } else if (section.isTopicBoard) {
            // For topic boards, the header summarises up to three of the board's topics instead of
            // showing an avatar.
            headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        val topics = boardsResponse.results.first().subsections.take(3)
                        // The branch is chosen by how many topics there are. For example,
                        // subsections [A, B, C, D] become [A, B, C] after take(3), so the
                        // three-topic format is used. Two topics use the two-topic format. Zero or
                        // one topic falls back to the single-topic format, filled with the
                        // section's own title rather than a topic title.
                        val html = when (topics.size) {
                            2 -> Format.format(activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format), topics[0].title, topics[1].title)
                            3 -> Format.format(activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format), topics[0].title, topics[1].title, topics[2].title)
                            else -> Format.format(activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format), section.title)
                        }
                        // The format string holds HTML. Converting it to Spanned and then to a
                        // String drops the markup and keeps only the text.
                        headerView.setDescription(html.toSpanned().toString())
                    }
                    .subscribe(EmptySubscriber())

            // The content guide list is built on the computation scheduler and only handed to the
            // adapter after switching to main.
            FlipboardManager.instance.flapClient.client.getContentGuide(section.remoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map { contentGuideResponse ->
                        val list = ArrayList<SectionItem>()

                        // Each group adds a header row followed by its sections. A group with no
                        // sections still adds its header.
                        contentGuideResponse.groups.forEach { group ->
                            list.add(HeaderItem(title = group.title))

                            list.addAll(group.sections.map { item ->
                                val isProfile = item.feedType == "profile"
                                val placeholder = if (isProfile)
                                    R.drawable.avatar_default
                                else
                                    R.drawable.light_gray_box
                                ArticleItem(
                                        title = item.title,
                                        subtitle = item.description,
                                        source = item.service,
                                        image = item.image,
                                        itemId = placeholder,
                                        isPost = isProfile,
                                        openItem = {
                                            val remoteid = item.remoteid
                                            if (remoteid != null) {
                                                // Tapping an entry whose remoteid is null does
                                                // nothing.
                                                SectionLauncher.forSectionId(remoteid, item.feedType, item.title, item.service, item.image?.smallURL).openSection(activity, "fast_section_switcher")
                                            }
                                        }
                                )
                            })
                        }

                        list
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())

        } else if (section.isMagazine) {
            // For an owned magazine, the byline uses the current user's account. For someone
            // else's magazine it uses the magazine's profile link image and the section's author
            // name.
            if (section.isOwnedBy(user)) {
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.userService?.profileImage, Format.format(activity.getString(R.string.toc_magazine_byline), account?.name))
            } else {
                val sectionLinks = section.meta.profileSectionLink
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, sectionLinks?.image, Format.format(activity.getString(R.string.toc_magazine_byline), section.authorDisplayName))
            }

            val description = section.tocSection.description
            // Follower counts are looked up only when the section has a feed item with an activity
            // id. Otherwise the TOC description is shown as it is.
            val itemActivityId = section.feedItem?.itemActivityId
            if (itemActivityId != null) {
                FlipboardManager.instance.getActivity(listOf(itemActivityId)) { result: CommentaryResult ->
                    val followers = result.profileMetrics?.find { it.type == "follower" }?.let {
                        SectionCoverUtils.getFollowerPlaceholder(activity, it)
                    }
                    // Merge rule: with no follower metric, use the description alone (which may be
                    // null). With a blank description, use the followers alone. Otherwise join
                    // them, for example followers + separator + description.
                    val combined = when {
                        followers == null -> description
                        description.isNullOrBlank() -> followers
                        else -> followers + activity.getString(R.string.attribution_inline_activity_separator) + description
                    }
                    // post queues the update on the header view's UI thread, whichever thread the
                    // activity callback runs on.
                    headerView.post {
                        headerView.setDescription(combined)
                    }
                }
            } else {
                headerView.setDescription(description)
            }

            // Contributor rows are built first. The sidebar groups are then appended to that same
            // list before it reaches the adapter.
            FlipboardManager.instance.flapClient.client.magazineContributors(section.remoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map { contributorsResponse ->
                        val list = ArrayList<SectionItem>()

                        val isOwner = section.isOwnedBy(FlipboardManager.instance.user)

                        // The contributors header is added only when there are contributors. For
                        // the owner, the header carries an edit button that opens contributor
                        // editing.
                        if (contributorsResponse.contributors.isNotEmpty()) {
                            val header = activity.getString(R.string.contributors_header)
                            if (isOwner) {
                                list.add(HeaderItem(header, activity.getString(R.string.edit_button)) {
                                    NavigationHelper.openEditContributors(activity, section.remoteId, "fast_section_switcher")
                                })
                            } else {
                                list.add(HeaderItem(title = header))
                            }
                        }

                        val magazineTarget = section.meta.magazineTarget
                        // The invite row is shown to the owner. It is also shown to a contributor
                        // of this magazine, but only when the magazine lets contributors invite
                        // others.
                        if (isOwner || (magazineTarget != null && FlipboardManager.instance.user.hasContributorMagazine(magazineTarget) && section.meta.magazineContributorsCanInviteOthers)) {
                            list.add(SectionAction(
                                    actionName = activity.getString(R.string.add_contributors_title),
                                    label = activity.getString(R.string.add_contributors_row_description),
                                    index = R.drawable.ic_add_source,
                                    doAction = { BoardActions2.shareSection(activity, section, null, "fast_section_switcher") }
                            ))
                        }

                        list.addAll(contributorsResponse.contributors.map { contributor ->
                            val subtitle = contributor.authorDescription ?: contributor.authorUsername
                            ArticleItem(
                                    title = contributor.authorDisplayName,
                                    subtitle = subtitle,
                                    image = Image(SectionCoverUtils.getCoverImageUrl(contributor.authorImage, contributor.service)),
                                    itemId = R.drawable.avatar_default,
                                    isPost = true,
                                    openItem = {
                                        val link = if (contributor.type == "owner") {
                                            section.meta.profileSectionLink
                                        } else {
                                            contributor.sectionLinks.firstOrNull()
                                        }
                                        if (link != null) {
                                            SectionLauncher.forSectionLink(link).openSection(activity, "fast_section_switcher")
                                        }
                                    }
                            )
                        })

                        list
                    }
                    .flatMap { itemList ->
                        section.sidebarGroupsObservable.observeOnComputation().map { sidebarGroups ->
                            addSidebarItems(itemList, sidebarGroups)
                            // The sidebar rows go after the contributor rows, so the order is:
                            // contributors header, invite row, contributors, then sidebar groups.
                            itemList
                        }
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())

        } else if (section.isTopic) {
            headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // A topic shows only its follower count as the description. A null metric maps to a
            // null description.
            section.getMetric("follower").map { it?.let { SectionCoverUtils.getFollowerPlaceholder(activity, it) } }
                    .observeOnMain()
                    .doOnNext { headerView.setDescription(it) }
                    .subscribe(EmptySubscriber())

        } else if (section.isProfile) {
            // A profile shows a large avatar from its profile link, and its list comes only from
            // the sidebar groups.
            val sectionLinks = section.meta.profileSectionLink
            headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, sectionLinks?.image)
            // follower and description
            section.getMetric("follower").map { metric ->
                val followers = metric?.let { SectionCoverUtils.getFollowerPlaceholder(activity, it) }
                val description = sectionLinks?.description
                // This uses the same merge rule as magazines, with the profile link's description
                // standing in for the TOC description.
                when {
                    followers == null -> description
                    description.isNullOrBlank() -> followers
                    else -> followers + activity.getString(R.string.attribution_inline_activity_separator) + description
                }
            }
                    .observeOnMain()
                    .doOnNext { headerView.setDescription(it) }
                    .subscribe(EmptySubscriber())

            // sidebar
            section.sidebarGroupsObservable.observeOnComputation().map { sidebarGroups ->
                val itemList = ArrayList<SectionItem>()
                // Items without a remoteid are dropped inside addSidebarItems, so groups made only
                // of such items add no rows.
                addSidebarItems(itemList, sidebarGroups)
                itemList
            }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())

        } else {
            // For any other section kind, a profile link supplies the avatar and byline. Without
            // one, the avatar is hidden.
            val sectionLinks = section.meta.profileSectionLink
            if (sectionLinks != null) {
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, sectionLinks.image, Format.format(activity.getString(R.string.toc_magazine_byline), sectionLinks.title))
            } else {
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }

            // The description is set straight from the TOC section, with no extra fetch.
            headerView.setDescription(section.tocSection.description)

            section.sidebarGroupsObservable.observeOnComputation().map { sidebarGroups ->
                val itemList = ArrayList<SectionItem>()
                addSidebarItems(itemList, sidebarGroups)
                itemList
            }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * This sets the flipper as the dialog content on every call and logs one usage event per call.
     * The list may still be empty if the fetches started in init have not finished.
     */
    fun show() {
        dialog.setContentView(viewFlipper)
        dialog.setHideable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
    }

    /**
     * Group items with a null remoteid are filtered out first. A group left empty adds nothing,
     * not even its header. In someone else's magazine, a group whose usageType is "magazines" gets
     * a "magazines by" formatted title.
     */
    private fun addSidebarItems(to: MutableList<SectionItem>, from: List<SidebarGroup>) {
        from.forEach { group ->
            val items = group.items.filter { it?.remoteid != null }
            if (items.isNotEmpty()) {
                val title = if (section.isMagazine && !section.isOwnedBy(FlipboardManager.instance.user) && group.usageType == "magazines") {
                    Format.format(activity.getString(R.string.magazines_by_format), group.title)
                } else {
                    group.title
                }
                to.add(HeaderItem(title = title))
                to.addAll(items.map { item ->
                    ArticleItem(
                            title = item.title,
                            subtitle = item.description,
                            image = item.image,
                            itemId = R.drawable.light_gray_box,
                            isPost = false,
                            openItem = {
                                val remoteid = item.remoteid
                                if (remoteid != null) {
                                    SectionLauncher.forSectionId(remoteid, item.feedType, item.title, item.service, item.image?.smallURL).openSection(activity, "fast_section_switcher")
                                }
                            }
                    )
                })
            }
        }
    }

    /**
     * The new view is appended as the last child, and the displayed index moves forward by one.
     * The slide animations make it enter from the end. With expand true, the bottom sheet is also
     * forced fully open so the new panel has room.
     */
    private fun showView(view: View, expand: Boolean = false) {
        viewFlipper.addView(view)
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (expand) {
            val behavior = dialog.getBottomSheetBehavior()
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * The animations are reversed to slide back. The flipper then shows child 0 and removes every
     * later child from the end, leaving only the content panel.
     */
    private fun resetFlipper() {
        viewFlipper.apply {
            setInAnimation(activity, R.anim.slide_in_from_start)
            setOutAnimation(activity, R.anim.slide_out_to_end)
            displayedChild = 0
            while (childCount > 1) {
                removeViewAt(childCount - 1)
            }
        }
    }

    companion object {
        /**
         * This lives in the companion object, so it only sees what it is passed. It shows a
         * progress dialog that cannot be cancelled. addFlag chooses between the add and remove
         * requests, both sent with the board id, the source's remoteId and the given version.
         */
        private fun addSectionToBoard(activity: FlipboardActivity, addFlag: Boolean, remoteId: String, section: Section, version: Int, navFrom: String, onDone: (BoardsResponse) -> Unit) {
            activity.progressDialogBuilder().setMessage(R.string.editing_magazine_progress_text).setCancelable(false).show()

            val boardsObservable = if (addFlag) {
                FlipboardManager.instance.flapClient.client.updateBoardAddSection(section.boardId, remoteId, version)
            } else {
                FlipboardManager.instance.flapClient.client.updateBoardRemoveSection(section.boardId, remoteId, version)
            }

            boardsObservable
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        onDone(boardsResponse)
                        // On success, the result is passed to onDone first, then the edit is
                        // logged with 1 and a success toast is shown. The error path below logs 0
                        // instead.
                        BoardActions2.logSectionEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                        activity.toast.showSuccess(activity.getString(R.string.done_button))
                    }
                    .doOnError {
                        BoardActions2.logSectionEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                        activity.toast.showFailure(activity.getString(R.string.edit_magazine_error_message))
                    }
                    .doOnTerminate { activity.dismissProgressDialog() }
                    .subscribe(EmptySubscriber())
        }
    }

}
