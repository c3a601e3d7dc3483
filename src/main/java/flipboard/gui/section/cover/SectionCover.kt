/*
 * Renders a magazine or section cover as a full-bleed view: a background image, a bottom gradient,
 * a title block at the top, and a metric row with a privacy icon near the bottom. bindItem stores
 * the section and cover item, then fills the image, attribution, metrics, title and subtitle.
 * onAttachedToWindow uses the stored section to subscribe to section events and request
 * contributors, which then arrive through setContributors. The contributor count saved there
 * decides where the contributor click listener navigates. The invite button starts shareMagazine,
 * which builds a share message and captures the screen before sending invites.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.ProgressToast
import flipboard.gui.bindView
import flipboard.gui.board.BoardActions2
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.SectionCoverUtils
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.resources.Resources2
import flipboard.service.ConfigAccessor
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColor
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LifecycleBindings
import flipboard.util.ImageLoader
import flipboard.util.NavigationHelper
import flipboard.util.SocialHelper
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * Implements FeedItemView, so a feed can bind it through bindItem and read it back through getItem
 * and getView.
 */
class SectionCover : MarginViewGroup, FeedItemView {
    private val backgroundImageView: FLMediaView by bindView(Resources2.Id.section_cover_background_image)

    private val bottomGradient: View by bindView(Resources2.Id.section_cover_bottom_gradient)

    private val titleTextView: TextView by bindView(Resources2.Id.section_cover_title)

    private val subtitleTextView: TextView by bindView(Resources2.Id.section_cover_subtitle)

    private val contributorInfo: View by bindView(Resources2.Id.section_cover_contributors_info)

    private val authorTextView: TextView by bindView(Resources2.Id.section_cover_author)

    private val contributorAvatars: OverlappingFacePileView by bindView(Resources2.Id.section_cover_contributor_avatars)

    private val inviteButton: View by bindView(Resources2.Id.section_cover_invite_contributors)

    private val infoTextView: TextView by bindView(Resources2.Id.section_cover_info)

    private val metricBar: MetricBar by bindView(Resources2.Id.section_cover_metric_bar)

    private val privacyIcon: View by bindView(Resources2.Id.section_cover_privacy_icon)

    /**
     * Resolved in bindItem, either the item that was passed in or the section's own cover item,
     * and returned by getItem.
     */
    private var coverItem: FeedItem? = null
    /**
     * Set only by bindItem with a non-null section, and read later by onAttachedToWindow, the
     * click listeners and shareMagazine.
     */
    private var section: Section? = null

    /** The id of the section this cover shows, once bound. */
    internal val sectionId: String?
        get() = section?.remoteId
    /**
     * Written by setContributors and read by the contributor click listener to choose between the
     * magazine cover and a profile link.
     */
    private var contributorCount: Int = 0

    override fun getItem(): FeedItem? {
        return coverItem
    }

    override fun getView(): View {
        return this
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returns false without changing the layout, so the cover does not react to a top offset.
     */
    override fun setTopOffset(y: Int): Boolean {
        return false
    }

    /**
     * Wires the invite button and styles the metric bar, gradient and face pile once the child
     * views exist; none of this depends on bound data.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        inviteButton.setOnClickListener { shareMagazine() }
        metricBar.unselectedTextColor = getColor(context, Resources2.ColorRes.white)
        // The 8 and 80 are passed unchanged to SectionCoverUtils; their effect is defined there.
        bottomGradient.background = SectionCoverUtils.getGradientBackground(getColor(context, Resources2.ColorRes.gradient_base), 8, 80)

        contributorAvatars.avatarSize = resources.getDimensionPixelSize(Resources2.Dimen.section_item_cover_facepile_avatar_size)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full size offered by both specs, so the cover always fills its parent whatever
        // its children measure.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // Passes the privacy icon's width with margins as width already used, so the metric bar is
        // measured in the space beside the icon that shares its bottom row; the icon must
        // therefore be measured first.
        measureChildWithMargins(metricBar, widthMeasureSpec, getWidthWithMargins(privacyIcon), heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        backgroundImageView.layout(l, t, r, b)
        // The gradient's top is placed its own measured height above the bottom edge, so it
        // covers the bottom band.
        bottomGradient.layout(l, b - bottomGradient.measuredHeight, r, b)

        val paddLeft = paddingLeft
        val width = r - l
        val paddRight = width - paddingRight
        // Top-aligned rows are stacked in local coordinates: each layoutVerticalTop call returns
        // the amount added to top, so the title, subtitle and contributor info follow one another
        // downward.
        var top = 0

        top += layoutVerticalTop(titleTextView, top, paddLeft, paddRight, Gravity.START)
        top += layoutVerticalTop(subtitleTextView, top, paddLeft, paddRight,
                Gravity.START)
        top += layoutVerticalTop(contributorInfo, top, paddLeft, paddRight, Gravity.START)

        // The bottom edge in local coordinates is the view height minus bottom padding; the info
        // text sits on it, and the value returned by layoutVerticalBottom is subtracted to give
        // the baseline of the row above.
        val bottomY = b - t - paddingBottom
        top = bottomY - layoutVerticalBottom(infoTextView, bottomY, paddLeft, paddRight, Gravity.CENTER_HORIZONTAL)

        // The metric bar and privacy icon both sit on the same line above the info text, one
        // aligned to the start and one to the end. The width reserved in onMeasure keeps them from
        // overlapping.
        layoutVerticalBottom(metricBar, top, paddLeft, paddRight, Gravity.START)
        layoutVerticalBottom(privacyIcon, top, paddLeft, paddRight, Gravity.END)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        // Runs only if bindItem already set both section and cover item; a cover attached before
        // binding does not subscribe at all.
        if (section != null && coverItem != null) {
            // Keeps only Sectioned changes for the same remote id. Each is mapped to the cover's
            // contributor list, repeats are dropped by distinctUntilChanged, and the result is
            // delivered on the main thread until the view is destroyed.
            Section.sectionEventsBus.events().filter(SectionMatchFilter(section))
                    .compose(LifecycleBindings.bindUntilViewDestroy(this))
                    .map { sectionChange -> SectionCoverUtils.getCoverContributors(sectionChange.section, coverItem) }
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(Action1 { this@SectionCover.setContributors(it) })
                    .subscribe(EmptySubscriber())
            // Requested after the subscription exists, so any Sectioned change it triggers can
            // reach the filter above.
            section.loadContributors()
        }
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        // A null section leaves every field and child view as it was.
        if (section == null) {
            return
        }
        this.section = section
        this.coverItem = item ?: section.coverItem

        // Public magazines hide the lock icon; every other section shows it.
        privacyIcon.visibility = if (section.isPublicMagazine) View.GONE else View.VISIBLE

        val coverItem = this.coverItem
        if (coverItem != null) {
            setBackgroundImageView(coverItem)

            // Cached profile metrics are used when present and still fresh for the current time;
            // otherwise the activity is fetched by id. When the item has no activity id, the
            // metric bar is left untouched.
            if (coverItem.commentary.profileMetrics != null && !coverItem.shouldFetchActivity(System.currentTimeMillis())) {
                updateMetricBar(coverItem.commentary.profileMetrics)
            } else {
                coverItem.itemActivityId?.let {
                    FlipboardManager.instance.getActivity(listOf(it)) { result ->
                        val profileMetrics = result.profileMetrics
                        if (profileMetrics != null) {
                            // The fetch callback does not touch the view directly; the update goes
                            // through FlipboardManager.instance.post, and only when the result
                            // carries metrics.
                            FlipboardManager.instance.post(Runnable { updateMetricBar(profileMetrics) })
                        }
                    }
                }
            }
            updateTitle(coverItem.title)
            subtitleTextView.setTextOrHide(coverItem.description)
        }
        contributorInfo.setOnClickListener {
            // With more than one contributor, a tap opens the magazine section if the section's
            // contributor list is non-empty. With one or none, it follows the profile section link
            // if there is one, and otherwise does nothing.
            if (contributorCount > 1) {
                section.contributors?.let {
                    if (it.isNotEmpty()) {
                        // take to magazine cover if the contributor count is > 1. Direct to profile page if its 1 .
                        NavigationHelper.openSectionFragment(context, section.remoteId, "magazine_cover")
                    }
                }
            } else {
                section.meta2.profileSectionLink?.let {
                    val sectionLauncher = SectionLauncher.forSectionLink(it)
                    sectionLauncher.openSection(context, "magazine_cover")
                }
            }
        }
    }

    private fun updateMetricBar(metrics: List<Metric>) {
        // Caps the bar at four metrics: six metrics show the first four, two show both.
        val count = Math.min(4, metrics.size)
        metricBar.addMetrics(metrics.subList(0, count)) {false}
    }

    private fun setInfoText(item: FeedItem) {
        val text = SectionCoverUtils.getImageAttributionText(item)
        // Hides the info view when the attribution text is absent; the source link click is
        // attached only when the item has a source URL.
        infoTextView.setTextOrHide(text)
        val sourceURL = item.sourceURL
        if (sourceURL != null) {
            infoTextView.setOnClickListener(SourceUrlClickListener(sourceURL, this))
        }
    }

    private fun setContributors(contributors: List<SectionCoverKey>) {
        val numContributors = contributors.size
        // Several contributors try progressively shorter bylines, passing 3, then 2, then 1 to
        // buildBylineText. For example, with a 1080 px screen and a 48 px container margin, a
        // byline measuring 1000 px gives 1096, which is not under 1080, so the next value is
        // tried. If none fits, the text built with 1 remains.
        if (numContributors > 1) {
            // Don't allow the contributor text to go off the edge of the screen.
            val paddingRes = resources.getDimensionPixelSize(Resources2.Dimen.container_margin)
            val horizontalPadding = paddingRes * 2

            // Invisible but still take up space so that measurements return accurate results.
            authorTextView.visibility = View.INVISIBLE
            for (byLine in 3 downTo 1) {
                authorTextView.text = SectionCoverUtils.buildBylineText(contributors, byLine)
                authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + horizontalPadding < DisplayUtil.getScreenWidth()) {
                    break
                }
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            // With zero or one contributor there is no fitting step; the single-name byline is
            // shown or hidden by setTextOrHide.
            authorTextView.setTextOrHide(SectionCoverUtils.buildBylineText(contributors, 1))
        }

        // Show invite button only if the user is a magazine owner, or a contributor if the contributors_can_invite is true
        var showInviteButton = false
        // Non-magazine sections never show the invite button. For magazines, the owner sees it,
        // and so does a user who holds the magazine target when the magazine lets contributors
        // invite others.
        if (section != null && section!!.isMagazine) {
            val magazineTarget = section!!.meta2.magazineTarget
            val userHasImpliedTarget = magazineTarget != null && (FlipboardManager.instance.user.findMagazine(magazineTarget) != null) &&
                    section!!.meta2.magazineContributorsCanInviteOthers
            showInviteButton = section!!.isOwnedBy(FlipboardManager.instance.user) || userHasImpliedTarget
        }
        inviteButton.visibility = if (showInviteButton) View.VISIBLE else View.GONE

        contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        val contributorFaces = ArrayList<OverlappingFacePileView.FaceItem>(contributorCount)
        // At most five faces are added, even when more contributors exist; an avatar URL may be
        // null when the contributor has no image.
        for (contributor in contributors) {
            val avatarUrl = contributor.image?.smallestUrl
            contributorFaces.add(OverlappingFacePileView.FaceItem(contributor.sectionId, avatarUrl))
            if (contributorFaces.size >= 5) {
                break
            }
        }
        contributorAvatars.facePileList = contributorFaces
    }

    /**
     * Updates [titleTextView] with the specified [title].
     */
    private fun updateTitle(title: String?) {
        // A null, empty or whitespace-only title hides the title view and returns before any
        // measuring.
        if (title == null || title.isBlank()) {
            titleTextView.visibility = View.GONE
            return
        }

        // Set the text size as large as possible, but always on one line.
        val leftRightPadding = DisplayUtil.dpToPx(32f, context) * 2
        // The dimension is converted to dp so it matches the COMPLEX_UNIT_DIP sizes set below; the
        // floor is 85% of it, truncated, so a 40 dp maximum gives a 34 dp minimum.
        val maxTextSize = DisplayUtil.pxToDp(resources.getDimensionPixelSize(Resources2.Dimen.section_item_cover_title), context)
        val minTextSize = (maxTextSize.toFloat() * 0.85f).toInt()
        val maxAllowedTextWidth = DisplayUtil.getScreenWidth()

        // Invisible but still take up space so that measurements return accurate results.
        titleTextView.visibility = View.INVISIBLE
        titleTextView.text = title
        // Steps down one dp at a time from the maximum toward the minimum, measuring
        // unconstrained, and stops at the first size whose width plus 64 dp of side padding is
        // less than the screen width.
        if (maxTextSize >= minTextSize) {
            var i = maxTextSize
            while (true) {
                val textSize = i
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
                titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (titleTextView.measuredWidth + leftRightPadding < maxAllowedTextWidth) {
                    break
                }

                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxTextSize.toFloat())

                if (textSize == minTextSize) {
                    break
                }
                i = textSize - 1
            }
        }
        titleTextView.visibility = View.VISIBLE
    }

    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val availableImage = mainItem?.availableImage
        // Image sources are tried in order: the main item's available image, the item's cover
        // image, then the first image item SectionCoverUtils finds in the section's items when
        // passed 10. mainItem is non-null in the first branch because availableImage was read from
        // it. Only the fallback to the configured default magazine image skips setInfoText.
        val request = if (availableImage != null) {
            val request = ImageLoader.with(context).load(availableImage)
            setInfoText(mainItem!!)
            request
        } else if (item.coverImage != null) {
            val request = ImageLoader.with(context).load(item.coverImage)
            setInfoText(item)
            request
        } else {
            val imageItem = SectionCoverUtils.findFirstImageItem(section?.items, 10)
            if (imageItem != null) {
                val request = ImageLoader.with(context).load(imageItem.availableImage)
                setInfoText(imageItem)
                request
            } else {
                ImageLoader.with(context).loadUrl(ConfigAccessor.getConfig().defaultMagazineImageURLString)
            }
        }
        request.into(backgroundImageView)
    }

    private fun shareMagazine() {
        val section = this.section
        // Assumes the view is hosted in a FlipboardActivity; the cast fails for any other context.
        val activity = context as FlipboardActivity
        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
        val title = section?.displayTitle
        // A missing section, flipboard account or display title shows a generic share error and
        // sends nothing.
        if (section == null || account == null || title == null) {
            ProgressToast.showWarning(activity, activity.getString(Resources2.StringRes.share_error_generic))
            return
        }

        // The board lookup feeds TopicPairLoader, whose shareSection call supplies the sender and
        // message pair used to send the invitation.
        BoardActions2.findBoardByRemoteId(section.remoteId)
                .flatMap(TopicPairLoader(activity, section))
                .doOnNext(Action1 { pair ->
                    val sender = pair.first
                    val message = pair.second

                    // The invite button is hidden while the share image is captured and shown
                    // again right after, so it is not visible during the capture.
                    inviteButton.visibility = View.INVISIBLE
                    val imageUri = SocialHelper.captureShareImage(activity)
                    inviteButton.visibility = View.VISIBLE

                    val userRemoteId = account.name
                    SocialHelper.inviteContributors(activity, userRemoteId, title, sender, message, imageUri)

                    BoardActions2.logInviteContributor(section.remoteId, section.partnerId2, "magazine_cover")
                })
                .compose(LifecycleBindings.bindUntilViewDestroy(this))
                .subscribe(EmptySubscriber())
    }

    /**
     * Adapts shareSection to flatMap; the root topic id becomes null when either the TocSection or
     * its root topic is missing.
     */
    private class TopicPairLoader(private val activity: FlipboardActivity, private val section: Section) : Func1<TocSection, Observable<Pair<String, String>>> {

        override fun call(tocSection: TocSection?): Observable<Pair<String, String>> {
            return loadTopicPair(tocSection)
        }

        fun loadTopicPair(tocSection: TocSection?): Observable<Pair<String, String>> {
            return FlipboardManager.instance.flapClient.shareSection(activity,
                    section.remoteId, section.displayTitle, section.imageUrl, true,
                    tocSection?.rootTopic?.remoteid)
        }
    }

    /**
     * Predicate for the section events stream: only Sectioned changes whose section has the same
     * remote id pass, so changes to other sections or of other kinds are ignored.
     */
    private class SectionMatchFilter(private val section: Section) : Func1<Section.SectionChange, Boolean> {

        override fun call(sectionChange: Section.SectionChange): Boolean {
            return matchesSection(sectionChange)
        }

        fun matchesSection(sectionChange: Section.SectionChange): Boolean {
            return sectionChange is Section.SectionChange.Sectioned && sectionChange.section.isSameRemoteId(section)
        }
    }

    /**
     * Covers always report that they cannot be collapsed.
     */
    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * The cover defines its own click handlers in bindItem and onFinishInflate; listeners passed
     * in here are ignored.
     */
    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {}
}
