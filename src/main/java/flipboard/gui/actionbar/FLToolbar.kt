/*
 * Extends the support Toolbar with a themed look (regular, inverted or tablet footer), an optional
 * follow button, a title text, a loading spinner and a hand-drawn bottom divider. Construction
 * picks a theme, reads styled attributes, then setupToolbar wires the click dispatcher,
 * navigation, content views and colors in that order. Every menu click reaches the base Toolbar
 * only through MenuClickDispatcher, which walks menuListeners; addMenuListener prepends, so newer
 * listeners are asked first. setFeedItemMenu and setupWebActions rebuild the menu from item, login
 * and platform state, register a handler and re-tint icons. Icon tint is brand red for an active
 * like, else nav gray on tablet footers, else white when inverted and black otherwise.
 */
package flipboard.gui.actionbar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import flipboard.activities.SettingsActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.CommentaryStrings
import flipboard.gui.community.CommunityJoinButton
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.ActionMenus
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.resources.Resources2.ColorRes
import flipboard.resources.Resources2.Anims
import flipboard.resources.Resources2.Dimen
import flipboard.resources.Resources2.Drawables
import flipboard.resources.Resources2.Id
import flipboard.resources.Resources2.Layout2
import flipboard.resources.Resources2.Menus
import flipboard.resources.Resources2.StringRes
import flipboard.resources.Resources2.Styleable
import flipboard.resources.Resources2.Styles
import flipboard.service.FacebookMessengerProxy
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.Format
import flipboard.toolbox.LazyValue
import flipboard.toolbox.Util
import flipboard.toolbox.getColor
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.Log
import flipboard.util.PhotoSaveChecker
import flipboard.util.ImageSaver
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.TypefaceSpan
import flipboard.util.activityOf
import java.util.ArrayList

/**
 * Action bar UI component. Has several configuration options, but retains links to certain internal
 * parts of the view like the list of menu item click listeners, so it's not trivially reusable, at least
 * not without carefully evaluating the implications of each of those options.
 */
class FLToolbar : Toolbar {
    /**
     * Returns `true` if this toggle item is set to show the bottom divider, false otherwise.
     */
    var dividerEnabled: Boolean = false
        set(enabled) {
            field = enabled
            // Repaints at once so toggling takes effect without a layout pass; during
            // readAttributes this runs before dividerColor is read, and applyColors repaints later
            // with the final color.
            updateDividerColor()
        }
    /**
     * Chooses the light-on-dark palette; it is read when views, icons and colors are set up, so
     * changing it afterwards does not restyle views already created.
     */
    var inverted: Boolean = false
    private var homeEnabled: Boolean = false
    private var showFlipboardLogo: Boolean = false
    private var tabletFooter: Boolean = false
    /**
     * Filled from the titleText attribute and pushed into the title view only when the title flag
     * is set in contentViews.
     */
    private var titleText: String? = null
    /**
     * Bit flags: 0x1 adds the title view, 0x2 the follow button, 0x4 the loading spinner; e.g. 5
     * gives a title and a spinner but no follow button.
     */
    private var contentViews: Int = 0
    // Default value for @dividerColor
    private var dividerColor: Int = -1
    /**
     * Horizontal gap in pixels left at both ends of the divider; constructors seed it from
     * container_margin before readAttributes, so an XML value wins.
     */
    private var dividerInsets: Int = 0

    /**
     * Holds the observer created by the latest setFeedItemMenu call; each call replaces it.
     */
    private var commentaryObserver: FeedItem.CommentaryChangedObserver? = null
    private var customTitleView: View? = null

    /**
     * Set only through setHeader and forwarded as the usage_partner_id extra when the "read more"
     * view is tapped.
     */
    private var usagePartnerId: String? = null

    private var followButton: FollowButton? = null
    private var communityView: TextView? = null
    private var titleTextView: FLTextView? = null
    private var busyView: FLBusyView? = null

    /**
     * Read from resources on first use; it gives both the width and height of the spinner.
     */
    private var busyViewSize: Int by LazyValue { resources.getDimensionPixelSize(Dimen.fltoolbar_busyview_size) }
    /**
     * Internal so MenuClickDispatcher can walk it; index 0 holds the most recently added listener.
     */
    internal val menuListeners = ArrayList<Toolbar.OnMenuItemClickListener>()
    /**
     * The only listener the base Toolbar ever receives, because setOnMenuItemClickListener rejects
     * every other listener.
     */
    private val menuClickDispatcher = MenuClickDispatcher(this)
    private val dividerPaint = Paint()
    /**
     * Recomputed on each read, so it follows the current inverted value.
     */
    private val defaultDividerColor: Int
        get() = getColor(context, if (inverted) ColorRes.separator_inverted else ColorRes.separator)

    /**
     * This constructor skips themedContext and readAttributes, so every flag keeps its default and
     * setupToolbar adds no content views.
     */
    constructor(context: Context) : super(context) {
        dividerInsets = getContext().resources.getDimensionPixelSize(Dimen.container_margin)
        setupToolbar()
    }

    /**
     * themedContext wraps the context before super runs, so the base Toolbar already inflates with
     * the style chosen from the inverted and tabletFooter attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(themedContext(context, attrs, 0), attrs) {
        dividerInsets = getContext().resources.getDimensionPixelSize(Dimen.container_margin)
        readAttributes(attrs)
        setupToolbar()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(themedContext(context, attrs, defStyleAttr), attrs, defStyleAttr) {
        dividerInsets = getContext().resources.getDimensionPixelSize(Dimen.container_margin)
        readAttributes(attrs)
        setupToolbar()
    }

    private fun readAttributes(attrs: AttributeSet) {
        // The TypedArray is recycled in finally, so it is returned even when a read throws.
        val ta = context.obtainStyledAttributes(attrs, Styleable.FLToolbar, 0, 0)
        try {
            homeEnabled = ta.getBoolean(Styleable.FLToolbar_homeEnabled, homeEnabled)
            showFlipboardLogo = ta.getBoolean(Styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
            inverted = ta.getBoolean(Styleable.FLToolbar_inverted, inverted)
            tabletFooter = ta.getBoolean(Styleable.FLToolbar_tabletFooter, tabletFooter)
            // Overwrites titleText only when the attribute is present, leaving null otherwise.
            ta.getString(Styleable.FLToolbar_titleText)?.also { titleText = it }
            contentViews = ta.getInt(Styleable.FLToolbar_contentViews, contentViews)
            // Goes through the setter, which paints with whatever dividerColor holds at this
            // moment; applyColors repaints after the color is read.
            dividerEnabled = ta.getBoolean(Styleable.FLToolbar_dividerEnabled, dividerEnabled)
            dividerColor = ta.getColor(Styleable.FLToolbar_dividerColor, dividerColor)
            dividerInsets = ta.getDimensionPixelSize(Styleable.FLToolbar_dividerInsets, dividerInsets)
        } finally {
            ta.recycle()
        }
    }

    /**
     * Order matters: the dispatcher is installed first, navigation may add the logo view and strip
     * the menu, content views depend on the contentViews flags, and colors are applied once those
     * views exist. The listener added here is the oldest, so later listeners are asked before it.
     * Each branch returns true so dispatch stops there.
     */
    fun setupToolbar() {
        setOnMenuItemClickListener(menuClickDispatcher)
        setupNavigation()
        setupContentViews()
        applyColors()
        addMenuListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem) = when (item.itemId) {
                android.R.id.home -> { activityOf(this@FLToolbar).navigateBack(); true }
                Id.debug_report_bug ->{activityOf(this@FLToolbar).reportIssue(null, null); true}
                Id.debug_settings -> { activityOf(this@FLToolbar).startActivity(Intent(activityOf(this@FLToolbar), SettingsActivity::class.java)); true }
                else -> false
            }
        })
    }

    /**
     * Runs from setupToolbar and again from setHeader, so it re-applies navigation and the logo
     * view from the current flags.
     */
    private fun setupNavigation() {
        if (homeEnabled) {
            val arrow = getDrawableOrThrow(context, Drawables.ic_arrow_back)
            // White arrow on the inverted palette, black otherwise.
            val color = if (inverted) -0x1 else -0x1000000
            if (Build.VERSION.SDK_INT >= 21) {
                navigationIcon = ColorUtils.tint(arrow, color)
            } else {
                // mutate gives this drawable its own state, so the color filter does not spread to
                // other users of the same resource.
                arrow.mutate().colorFilter = ColorUtils.colorFilter(color)
                navigationIcon = arrow
            }
            setNavigationContentDescription(StringRes.back_button)
            setNavigationOnClickListener { activityOf(this@FLToolbar).navigateBack() }
        } else {
            navigationIcon = null
        }
        // With the logo enabled a "read more" view replaces any custom title, the like item is
        // dropped and the remaining items go to the overflow.
        if (showFlipboardLogo) {
            val upView = LayoutInflater.from(context).inflate(Layout2.toolbar_up_to_flipboard, this, false)
            val textView = upView.findViewById<FLTextView>(Id.toolbar_up_text)
            val label = resources.getString(StringRes.read_more_on_flipboard)
            // The keyword is found case-insensitively and bolded in the original label; e.g. for a
            // label "More on Flipboard" the index is 8 and the span covers 8 to 17. If it is
            // absent the plain label is shown.
            val keywordStartIndex = label.toLowerCase().indexOf("flipboard")
            if (keywordStartIndex >= 0) {
                val boldLabel = SpannableString(label)
                val boldSpan = TypefaceSpan(FlipboardManager.instance.bold)
                boldLabel.setSpan(boldSpan, keywordStartIndex, keywordStartIndex + "flipboard".length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                textView.text = boldLabel
            } else {
                textView.setText(label)
            }
            textView.maxLines = 2
            textView.setTextColor(if (inverted) -0x1 else -0x1000000)
            // A tap builds a single_item_back intent carrying usagePartnerId and hands it to
            // launchAndFinish.
            upView.setOnClickListener {
                val intent = activityOf(this@FLToolbar).buildIntent("single_item_back")
                intent.putExtra("usage_partner_id", usagePartnerId)
                activityOf(this@FLToolbar).launchAndFinish(intent)
            }
            addCustomTitleView(upView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // This acts on the menu present now; setFeedItemMenu clears the menu, so it repeats
            // this step at its end.
            hideLikeAndClearShowAsAction()
        } else {
            logo = null
        }
    }

    /**
     * Bit tests against contentViews; e.g. 3 enables the follow button and the title but no
     * spinner.
     */
    private fun setupContentViews() {
        val enableFollowButton = contentViews and 0x2 == 0x2
        val enableTitle = contentViews and 0x1 == 0x1
        val enableLoadingIndicator = contentViews and 0x4 == 0x4
        // The start content inset is reused as the spinner's top and bottom margin.
        val margin = contentInsetStart
        // The follow button is never created on first launch, which leaves bindFollowButton and
        // setFollowButtonVisibility without effect.
        if (enableFollowButton && !FlipboardManager.instance.isFirstLaunch) {
            followButton = FollowButton(activityOf(this)).also {
                it.setInverted(inverted)
                addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL).apply {
                    marginEnd = resources.getDimensionPixelSize(Dimen.spacing_12)
                })
            }
        }
        if (enableLoadingIndicator) {
            val busy = FLBusyView(activityOf(this))
            // The spinner starts hidden; callers fetch it through getLoadingIndicator to show it.
            busy.visibility = View.GONE
            busy.id = Id.loading_indicator_spinner
            val params = LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL).apply {
                setMargins(0, margin, 0, margin)
            }
            addView(busy, params)
            busyView = busy
        }
        if (enableTitle) {
            titleTextView = FLTextView(context).also {
                it.setTextColor(getColor(context, if (inverted) ColorRes.white else ColorRes.true_black))
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(Dimen.header_title_fltoolbar))
                it.maxLines = 2
                // The shared typeface is applied only outside the layout editor.
                if (!isInEditMode) {
                    it.typeface = FlipboardManager.instance.medium
                }
                // Text shrinks from the full header size down to the minimum in 1 px steps so a
                // two-line title fits.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, resources.getDimensionPixelSize(Dimen.header_title_fltoolbar_min), resources.getDimensionPixelSize(Dimen.header_title_fltoolbar), 1, TypedValue.COMPLEX_UNIT_PX)
                addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            // Routes through the overridden setTitle, so the text lands in titleTextView instead
            // of the base Toolbar title.
            setTitle(titleText)
        }
    }

    private fun applyColors() {
        followButton?.setInverted(inverted)
        titleTextView?.setTextColor(getColor(context, if (inverted) ColorRes.white else ColorRes.true_black))

        // If custom divider was not defined, resort to default separator color.
        if (dividerColor == -1) {
            dividerColor = defaultDividerColor
        }
        // A disabled divider only stores the color; the setter repaints once it is enabled.
        if (dividerEnabled) {
            updateDividerColor()
        }
    }

    private fun hasLoadingIndicator(): Boolean {
        return busyView != null
    }

    /**
     * No-op when the follow button was never created.
     */
    fun bindFollowButton(section: Section, navFrom: String) {
        followButton?.run {
            setSection(section)
            from = navFrom
            visibility = View.VISIBLE
        }
    }

    /**
     * Prefers the built-in title view, falls back to the custom title view, and returns null when
     * neither exists.
     */
    fun getTitleView(): View? {
        return if (titleTextView != null) {
            titleTextView
        } else {
            customTitleView
        }
    }

    /**
     * Remove the view including any layout params applied to it when it was added.
     */
    private fun removeCustomTitleView() {
        // removeView also drops the layout params the view was added with.
        customTitleView?.also { removeView(it) }
        customTitleView = null
    }

    /**
     * Inflates against this toolbar for its layout params without attaching, then replaces any
     * earlier custom title view.
     */
    fun setCustomTitleView(layoutId: Int) {
        val customView = LayoutInflater.from(context).inflate(layoutId, this, false)
        addCustomTitleView(customView, CENTER_LAYOUT_PARAMS)
    }

    private fun addCustomTitleView(customView: View, layoutParams: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = customView
        addView(customView, layoutParams)
    }

    /**
     * The join button is created once; later calls only make it visible again, and the section and
     * navFrom passed then are not used. It sits at the end side in RTL and the start side
     * otherwise.
     */
    fun showCommunityView(section: Section, navFrom: String) {
        if (communityView == null) {
            val gravity = if (FlipboardManager.instance.isRtl) Gravity.END else Gravity.START
            val joinButton = CommunityJoinButton(activityOf(this), section, navFrom).joinButton
            communityView = joinButton
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, gravity or Gravity.CENTER_VERTICAL)
            addView(communityView, layoutParams)
        }
        communityView?.visibility = View.VISIBLE
    }

    fun hideCommunityView() {
        if (communityView != null) {
            // No-op when the community view was never created.
            communityView!!.visibility = View.GONE
        }
    }

    /**
     * Throws unless the 0x4 flag created a spinner and setHomeButton has not since removed it.
     */
    fun getLoadingIndicator(): FLBusyView {
        if (!hasLoadingIndicator()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return busyView!!
    }

    /**
     * Only the built-in title view is consulted, so this returns null when a custom title view is
     * used instead.
     */
    override fun getTitle(): CharSequence? {
        return titleTextView?.text
    }

    fun isHomeEnabled(): Boolean {
        return homeEnabled
    }

    /**
     * Sets the values that were otherwise populated via a typed array once the view has been constructed
     */
    fun setHeader(homeEnabled: Boolean, showFlipboardLogo: Boolean, usagePartnerId: String?) {
        // Only navigation and the logo view are rebuilt here; content views and colors stay as
        // they were.
        this.homeEnabled = homeEnabled
        this.showFlipboardLogo = showFlipboardLogo
        this.usagePartnerId = usagePartnerId
        setupNavigation()
    }

    override fun inflateMenu(resId: Int) {
        // Tints right after inflation so freshly inflated icons match the palette.
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    fun addMenuItem(itemId: Int, title: CharSequence): MenuItem {
        // Adds an item without an icon, so nothing needs tinting.
        return menu.add(Menu.NONE, itemId, Menu.NONE, title)
    }

    /**
     * Acts only when visibility actually changes, and tints on becoming visible with the same rule
     * as tintMenuIcons; the compose item and a checked like keep their own colors.
     */
    fun setMenuItemVisible(itemId: Int, visible: Boolean) {
        val item = menu.findItem(itemId)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            if (visible && item.itemId != MENU_ITEM_FLIP_COMPOSE && !(item.itemId == MENU_ITEM_LIKE && item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    val tint = if (tabletFooter) getColor(context, ColorRes.nav_gray) else if (inverted) -0x1 else -0x1000000
                    item.icon = ColorUtils.tint(icon, tint)
                }
            }
        }
    }

    fun setMenuItemTitle(itemId: Int, title: String) {
        val item = menu.findItem(itemId)
        item?.title = title
    }

    /**
     * Removes the like item and moves every remaining item into the overflow menu.
     */
    private fun hideLikeAndClearShowAsAction() {
        val menu = menu
        menu.removeItem(MENU_ITEM_LIKE)
        val N = menu.size()
        for (i in 0 until N) {
            val menuItem = menu.getItem(i)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    fun resetSection(section: Section? = null) {}

    /**
     * Skips the compose item and a checked like, whose icon comes from likeIcon in brand red; e.g.
     * with tabletFooter set every other icon turns nav gray whatever inverted says.
     */
    fun tintMenuIcons() {
        val menu = menu
        val menuSize = menu.size()
        for (i in 0 until menuSize) {
            val item = menu.getItem(i)
            if (item.itemId != MENU_ITEM_FLIP_COMPOSE && !(item.itemId == MENU_ITEM_LIKE && item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    val tint = if (tabletFooter) getColor(context, ColorRes.nav_gray) else if (inverted) -0x1 else -0x1000000
                    item.icon = ColorUtils.tint(icon, tint)
                }
            }
        }
    }

    /**
     * Use this toolbar to display the controls for returning to the SectionLauncher.
     */
    fun setHomeButton(originSection: Section, from: String, titleOverride: String?) {
        val style = if (inverted) Layout2.actionbar_home_button_sstream_inverted else Layout2.actionbar_home_button_sstream
        val title = activityOf(this).layoutInflater.inflate(style, this, false) as Button

        title.maxLines = 1
        // Sizes from 11 to 14 in steps of 1, with unit 1 being TypedValue.COMPLEX_UNIT_DIP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 11, 14, 1, 1)
        title.text = titleOverride ?: originSection.displayTitle
        // Drops vertical padding so the single line fits the toolbar height.
        title.setPadding(title.paddingLeft, 0, title.paddingRight, 0)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.CENTER_VERTICAL)
        addView(title, 0, params)
        // Both the button and the navigation icon open the origin section, then finish this
        // activity with the app-switch animations.
        val headerListener = View.OnClickListener {
            SectionLauncher.forSection(originSection).openSection(context, from, intentReady = {
                it.putExtra("launched_by_flipboard_activity", false)
            })
            activityOf(this@FLToolbar).overridePendingTransition(Anims.switch_app_in, Anims.switch_app_out)
            activityOf(this@FLToolbar).finish()
        }
        title.setOnClickListener(headerListener)
        setNavigationOnClickListener(headerListener)

        // The spinner is removed, so getLoadingIndicator throws from here on.
        if (hasLoadingIndicator()) {
            busyView?.also { removeView(it) }
            busyView = null
        }
    }

    fun clearTitleAutoSize() {
        // Type 0 is TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE, which turns auto-sizing off and
        // leaves the text at its current size.
        titleTextView?.run {TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0)}
    }

    override fun setTitle(resId: Int) {
        // Resolves the string and goes through the CharSequence overload, so the base Toolbar
        // title is never used.
        val cs = resources.getString(resId)
        setTitle(cs)
    }

    override fun setTitle(title: CharSequence?) {
        // No-op when the title flag was off.
        titleTextView?.text = title
    }

    private fun updateDividerColor() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Drawn after the children so the divider sits on top; e.g. with height 56, no bottom padding,
     * no scroll and dividerHeight 1, the rect spans y 55 to 56 and x from dividerInsets to width
     * minus dividerInsets.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val y = (scrollY + height - paddingBottom - dividerHeight).toFloat()
            canvas.drawRect((scrollX + dividerInsets).toFloat(), y, (width + scrollX - dividerInsets).toFloat(), y + dividerHeight, dividerPaint)
        }
    }

    /**
     * Dynamically creates the menu items.
     *
     * @param section      current section the feedItem is in
     * @param feedItem     the item you are in
     * @param socialEnabled whether social-login actions such as liking are enabled on this platform
     * @param supportsComments whether or not this platform supports comments
     * @param rootItem     the outermost container item (from the perspective of the current section)
     * @param navFrom      trackingId designating where the user is now
     * @param reportable   whether options specific to reporting content are enabled
     */
    fun setFeedItemMenu(section: Section, feedItem: FeedItem, socialEnabled: Boolean,
                        supportsComments: Boolean, rootItem: FeedItem, navFrom: String,
                        reportable: Boolean) {
        // The "flipboard" service supplies the share, like and comment icons and labels for this
        // menu.
        val coverService = FlipboardManager.instance.findService("flipboard")
        // Create observer every time we set this menu:
        val commentaryObserver = CommentaryObserver(this, coverService)
        // Only the latest observer is kept in the field; the attacher below holds its own
        // reference.
        this.commentaryObserver = commentaryObserver

        val includeSocialItems = FlipboardManager.instance.user.isLoggedIn && socialEnabled
        val menu = menu
        // The menu is cleared and the full social_actions set inflated, then each item that does
        // not apply is removed.
        menu.clear()
        activityOf(this).menuInflater.inflate(Menus.social_actions, menu)

        // Social share needs a logged-in user, socialEnabled and a root item the cover service can
        // share.
        if (includeSocialItems && rootItem.canShare(coverService)) {
            menu.findItem(MENU_ITEM_SHARE_SOCIAL)
                    .setTitle(Util.capitalize(coverService.singularShareItemString()))
                    .setIcon(ShareHelper.getShareIcon(coverService))
        } else {
            menu.removeItem(MENU_ITEM_SHARE_SOCIAL)
        }

        if (!rootItem.canShareLink) {
            menu.removeItem(MENU_ITEM_SHARE_SYSTEM)
        } else if (FacebookMessengerProxy.sharePending) {
            val shareSystemItem = menu.findItem(MENU_ITEM_SHARE_SYSTEM)
            shareSystemItem?.setIcon(Drawables.actionbar_facebook_messenger)
        }

        // The item likes apply to; it may be null, which removes the like entry.
        val source = feedItem.itemForFlipboardLike

        if (includeSocialItems && source != null) {
            val commented = source.isLiked
            menu.findItem(MENU_ITEM_LIKE)
                    .setTitle(Util.capitalize(CommentaryStrings.likeActionLabel(activityOf(this), coverService)))
                    .setIcon(likeIcon(coverService, commented))
                    .isChecked = commented
            // Each call adds another attacher; the observer is on the item's list only while this
            // toolbar is attached to a window.
            addOnAttachStateChangeListener(CommentaryObserverAttacher(source, commentaryObserver))
        } else {
            menu.removeItem(MENU_ITEM_LIKE)
        }

        // Replies are checked on the primary item, not the root item.
        if (!feedItem.primaryItem.canReply || !supportsComments) {
            menu.removeItem(MENU_ITEM_COMMENT)
        } else {
            menu.findItem(MENU_ITEM_COMMENT)
                    .setIcon(ShareHelper.getActionBarCommentIcon(coverService))
        }

        if (rootItem.canShareLink) {
            val flipItem = menu.findItem(MENU_ITEM_FLIP)
            flipItem.title = Util.capitalize(resources.getString(StringRes.add_button))
        } else {
            menu.removeItem(MENU_ITEM_FLIP)
        }

        if (!PhotoSaveChecker.canSavePhoto(rootItem)) {
            menu.removeItem(MENU_ITEM_SAVE_IMAGE)
        }

        val primaryService = FlipboardManager.instance.user.firstLoggedInService
        // Needs a shareable link, a logged-in user and a first logged-in service with a display
        // name; the title is formatted with that name.
        if (rootItem.canShareLink && primaryService?.displayName() != null && FlipboardManager.instance.user.isLoggedIn) {
            val readLater = menu.findItem(MENU_ITEM_READ_LATER)
            readLater.title = Format.format(context.getString(StringRes.save_to_service_format), primaryService!!.displayName())
        } else {
            menu.removeItem(MENU_ITEM_READ_LATER)
        }

        // Prefers the first entry of urls, falling back to sourceURL; a null or blank result
        // removes "view on web".
        val source_url = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        if (source_url.isNullOrBlank()) {
            menu.removeItem(MENU_ITEM_VIEW_ON_WEB)
        }
        // Mark unread appears only for items that allow reading and unreading and are currently
        // read.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(MENU_ITEM_MARK_UNREAD)
        }
        if (!reportable) {
            menu.removeItem(MENU_ITEM_REPORT)
        }
        if (!FlipboardManager.instance.isTopicLocaleMatch || !reportable) {
            menu.removeItem(MENU_ITEM_SHOW_LESS)
        }
        // The handler below is prepended, so it runs before listeners from earlier calls and
        // before the setupToolbar listener; it captures this call's section, items and navFrom.
        resetSection(section)
        addMenuListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
                MENU_ITEM_SHARE_SOCIAL -> { SocialHelper.shareItemIfLoggedIn(activityOf(this@FLToolbar), section, rootItem, navFrom); true }
                MENU_ITEM_SHARE_SYSTEM -> {
                    if (FacebookMessengerProxy.sharePending) {
                        FacebookMessengerProxy.shareToMessenger(section, rootItem)
                    } else {
                        SocialHelper.showShareSheet(activityOf(this@FLToolbar), rootItem, section, navFrom)
                    }
                    true
                }
                // Always consumes the click, even when source is null; the icon is refreshed by
                // CommentaryObserver when the item reports a commentary change.
                MENU_ITEM_LIKE -> { if (source != null) SocialHelper.toggleFlipboardLike(activityOf(this@FLToolbar), section, rootItem, source, navFrom); true }
                MENU_ITEM_COMMENT -> { SocialHelper.openComments(feedItem, section, activityOf(this@FLToolbar) as Activity, "detail_button", false); true }

                MENU_ITEM_FLIP -> {
                    SocialHelper.showFlipUi(
                            activityOf(this@FLToolbar),
                            activityOf(this@FLToolbar).contentView,
                            section,
                            rootItem,
                            (if (socialEnabled) "detail" else "social_card"),
                            (rootItem.authorSectionLink ?: rootItem.topicSectionLink)?.title)
                    true
                }
                MENU_ITEM_SAVE_IMAGE -> {
                    ImageSaver.requestPermissionAndSave(activityOf(this@FLToolbar), rootItem, section)
                    true
                }
                MENU_ITEM_READ_LATER -> {
                    SocialHelper.readLater(activityOf(this@FLToolbar), rootItem, section)
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later,
                            section, rootItem, rootItem.service).submit()
                    true
                }
                MENU_ITEM_VIEW_ON_WEB -> {
                    SocialHelper.openSourceUrl(activityOf(this@FLToolbar), rootItem)
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                    true
                }
                MENU_ITEM_SHOW_LESS -> {
                    val reasonText = ActionMenus.buildReasonText(activityOf(this@FLToolbar), rootItem, section, navFrom)
                    ActionMenus.showLessOptions(activityOf(this@FLToolbar), rootItem, section, reasonText, navFrom)
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, rootItem, null).submit()
                    true
                }
                MENU_ITEM_REPORT -> {
                    ActionMenus.showReportMenu(activityOf(this@FLToolbar), rootItem, section, navFrom)
                    true
                }
                MENU_ITEM_MARK_UNREAD -> {
                    // The item is marked unread locally before the server call and stays so
                    // whether onSuccess or onError runs; both callbacks only log.
                    rootItem.isRead = false
                    FlipboardManager.instance.flap.markUnread(FlipboardManager.instance.user, section.remoteId, listOf<FeedItem>(rootItem), object : Flap.Callback<Map<String, Any>> {
                        override fun onSuccess(`object`: Map<String, Any>) {
                            Log.MAIN.info("successfully mark unread item %s ", rootItem.id)
                        }

                        override fun onError(message: String) {
                            Log.MAIN.warn("failed to mark unread %s ", rootItem.id)
                        }
                    })
                    true
                }
                else -> false
            }
        })
        // Tinting follows the checked state set above, so a liked item keeps its brand-red icon.
        tintMenuIcons()

        // The logo mode strips the like item and the action slots again, since clearing the menu
        // brought them back.
        if (showFlipboardLogo) {
            hideLikeAndClearShowAsAction()
        }
    }


    /**
     * Rebuilds the menu for a plain web page: flip opens the share activity with the view's
     * current URL, and system share wraps that URL in a fresh FeedItem with no section.
     */
    fun setupWebActions(webDetailView: WebDetailView, navFrom: String) {
        val menu = menu
        menu.clear()
        activityOf(this).menuInflater.inflate(Menus.url_actions, menu)
        resetSection()
        addMenuListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == MENU_ITEM_FLIP) {
                    SocialHelper.openShareActivity(activityOf(this@FLToolbar), webDetailView.currentUrl)
                    return true
                } else if (item.itemId == MENU_ITEM_SHARE_SYSTEM) {
                    val feedItem = FeedItem()
                    feedItem.sourceURL = webDetailView.currentUrl
                    SocialHelper.showShareSheet(activityOf(this@FLToolbar), feedItem, null, navFrom)
                    return true
                }
                return false
            }
        })
        tintMenuIcons()
    }

    /**
     * Determine how menu icons should be tinted depending on intent of icon and other toolbar/actionbar configurations.
     *
     * @param brandRed whether the icon's associated action is currently active and should be tinted brand red.
     */
    private fun iconTint(brandRed: Boolean): Int {
        return if (brandRed) {
            getColor(context, ColorRes.brand_red)
        } else if (tabletFooter) {
            getColor(context, ColorRes.nav_gray)
        } else if (inverted) -0x1 else -0x1000000
    }

    /**
     * Takes the current service and determine the appropriate icon and tint based on current state
     */
    fun likeIcon(service: ConfigService, liked: Boolean): Drawable {
        val tint = iconTint(liked)
        return ResourcesCompat.getDrawable(resources, ShareHelper.getLikeIcon(service, liked), null)!!.mutate().also {
            ColorUtils.tint(it, tint)
        }
    }

    /**
     * Prepends, so the newest listener is asked first; e.g. after setFeedItemMenu the setupToolbar
     * listener moves to index 1 and only sees clicks the feed-item handler returns false for.
     */
    fun addMenuListener(listener: Toolbar.OnMenuItemClickListener) {
        menuListeners.add(0, listener)
    }

    /**
     * Any other listener is silently dropped, so callers must use addMenuListener.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Disallow resetting our listener
        if (listener === menuClickDispatcher) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {
        // We manage our own text appearance
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        // We don't support subtitles.
    }

    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(resId: Int) {
        // No-op, @setSubtitleTextAppearance is a no-op, so there will be no subtitle UI.
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // No-op, @setSubtitleTextAppearance is a no-op, so there will be no subtitle UI.
    }

    override fun setSubtitleTextColor(color: Int) {
        // No-op, @setSubtitleTextAppearance is a no-op, so there will be no subtitle UI.
    }

    companion object {
        /**
         * Full height and centered, for custom title views added through setCustomTitleView.
         */
        private val CENTER_LAYOUT_PARAMS = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val MENU_ITEM_LIKE = Id.menu_like
        val MENU_ITEM_COMMENT = Id.menu_comment
        val MENU_ITEM_SHARE_SOCIAL = Id.menu_share_social
        val MENU_ITEM_SHARE_SYSTEM = Id.menu_share_system
        val MENU_ITEM_FLIP = Id.menu_flip
        @JvmField
        val MENU_ITEM_SAVE_IMAGE = Id.menu_save_image
        val MENU_ITEM_READ_LATER = Id.menu_read_later
        val MENU_ITEM_VIEW_ON_WEB = Id.menu_view_on_web
        val MENU_ITEM_SHOW_LESS = Id.menu_show_less_like_this
        val MENU_ITEM_REPORT = Id.menu_report
        val MENU_ITEM_MARK_UNREAD = Id.menu_mark_unread
        private val MENU_ITEM_FLIP_COMPOSE = Id.menu_flip_compose
        /**
         * Divider thickness in pixels, held in the companion so every instance shares it.
         */
        private var dividerHeight = 1

        /**
         * Reads the flags with defStyleAttr so theme defaults count; tabletFooter wins over
         * inverted, e.g. both true gives the TabletFooter style.
         */
        private fun themedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val ta = context.obtainStyledAttributes(attrs, Styleable.FLToolbar, defStyleAttr, 0)
            val inverted = ta.getBoolean(Styleable.FLToolbar_inverted, false)
            val tabletFooter = ta.getBoolean(Styleable.FLToolbar_tabletFooter, false)
            ta.recycle()
            return ContextThemeWrapper(context, when {
                tabletFooter -> Styles.FLToolbar_TabletFooter
                inverted -> Styles.FLToolbar_Inverted
                else -> Styles.FLToolbar_Regular
            })
        }
    }
}
