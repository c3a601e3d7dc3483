/*
 * Builds a board-picking screen: a search field above a list of boards, where the default list
 * comes from recommended boards minus the user's favorites, and typing swaps in topic search
 * results. loadRecommendations fetches recommendations and favorites, buildBoardList filters and
 * orders them into boards, and showBoards pushes any list to the RecyclerView. The debounced
 * search stream also ends in showBoards, and an empty query hands back the stored boards instance.
 * isShowingCurrentBoards records whether that exact instance is on screen, and back press uses it
 * to clear the search. A caller drives updateTransition with a progress value that fades the mask,
 * bottom line and search icon in and out.
 */
package flipboard.gui.board

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.support.v7.widget.RecyclerView
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.board.BoardsRecyclerView.CustomBoardInfo
import flipboard.gui.board.BoardsRecyclerView.HeaderInfo
import flipboard.io.FavoritesRepository
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColor
import flipboard.toolbox.lerp
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchHelper2
import flipboard.util.LinkTextUtils
import flipboard.util.bindTo
import rx.Observable
import java.util.concurrent.TimeUnit

/**
 * onBoardClick may be null, in which case ordinary board taps only hide the keyboard.
 */
internal class BoardCreator(private val activity: FlipboardActivity, onBoardClick: ((TopicInfo) -> Unit)?) {

    /**
     * Inflated without a parent, so the owner must attach contentView itself.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView: View = contentView.findViewById(R.id.board_creator_mask)
    private val searchIcon: FLChameleonImageView = contentView.findViewById(R.id.board_creator_search_icon)
    private val searchInput: FLSearchEditText = contentView.findViewById(R.id.board_creator_input)
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)
    private val recommendationsHeaderTitle by contentView.bindString(R.string.vertical_group_for_you)
    private val defaultListHeaderTitle by contentView.bindString(R.string.vertical_group_popular)
    private val relatedHeaderTitle by contentView.bindString(R.string.related_title)
    private val findMoreTitle by contentView.bindString(R.string.find_more_verticals_placeholder)
    private val createCustomTitle by contentView.bindString(R.string.vertical_create_placeholder_title)
    private val searchIconColor by contentView.bindColor(R.color.brand_red)
    private val clearIconColor by contentView.bindColor(R.color.gray_medium)

    /**
     * Last recommendations response; null until the first load succeeds, and buildBoardList then
     * adds only the custom board item.
     */
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * Default list built by buildBoardList; showBoards compares against this exact instance, not
     * its contents.
     */
    private var boards: List<TopicInfo> = emptyList()
    private var isShowingCurrentBoards = true
    private var searchActive = false
    /**
     * Progress passed to the previous updateTransition call, used to decide whether to hide the
     * keyboard.
     */
    private var scrollProgress = 0f
    /**
     * Thresholds are fractions of the 0..1 transition progress.
     */
    private val maskFadeThreshold = .2f
    private val searchIconShowThreshold = .9f
    private val bottomLineThreshold = .75f
    /**
     * True when the topic locale does not match; this disables search, hides the search icon and
     * leaves out personalized recommendations.
     */
    private val intlLocale =
        !FlipboardManager.instance.isTopicLocaleMatch

    // scale of the search input text after the hint was shrunk to fit, and the resulting horizontal offset
    val searchTextScale: Float
    /**
     * Assigned once, at the end of the resources block in init.
     */
    val hintTextOffset: Float

    // stateHandler shows the loading failed view and retries loading through its callback.
    private var stateHandler: OfflineErrorViewHolder? = null

    init {
        // Property initializers above, including stateHandler, have already run, so the error path
        // can use them.
        loadRecommendations()

        boardsList.onBoardClick = { board ->
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (board is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleMatch) {
                searchInput.requestFocus()
                inputManager.showSoftInput(searchInput, 0)
            } else {
                inputManager.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardClick?.invoke(board)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastScrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the move out of idle hides the keyboard, so it happens once per scroll
                // gesture rather than on every state change.
                if (lastScrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtil.hideKeyboard(activity)
                }
                lastScrollState = newState
            }
        })

        searchInput.isEnabled = !intlLocale
        searchInput.setHintTextColor(getColor(activity, if (intlLocale) R.color.text_black else R.color.gray_light))
        val searchInputHintTextRes =
            if (intlLocale) {
                R.string.find_your_passion_title_intl
            } else {
                R.string.find_your_passion_title
            }
        searchInput.hint = activity.getString(searchInputHintTextRes).toUpperCase()
        // Typed text is forced to capitals to match the uppercased hint.
        searchInput.filters = arrayOf(InputFilter.AllCaps())

        // Queries are debounced by 250 ms, and switchMap drops a still-running search when newer
        // text arrives, so only the latest query can reach showBoards.
        RxTextView.textChanges(searchInput)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .switchMap {
                    val query = it.toString().trim()
                    if (query.isNotEmpty()) {
                        FlipboardManager.instance.flapClient.searchSectionsByType(query, "vertical")
                                .flatMap { response ->
                                    FavoritesRepository.fetchFavorites()
                                            .map { userFavoritesList ->
                                                val boards = mutableListOf<TopicInfo>()
                                                val favorites = userFavoritesList.mapNotNull { it.displayTitle }

                                                // Favorited titles and non-topic results are
                                                // dropped. A "related" header goes before the first
                                                // remaining title that does not contain the query,
                                                // ignoring case. From then on, each item is flagged
                                                // true, even if its title matches. Example: query
                                                // "ART" with results Art, Art History, Design gives
                                                // Art, Art History, header, Design.
                                                response.searchResultItems
                                                        ?.filterNot { it.title in favorites || it.feedType != SearchResultItem.FEED_TYPE_TOPIC }
                                                        ?.run {
                                                            var headerAdded = false
                                                            forEach {
                                                                val title = it.title
                                                                if (!headerAdded && title != null && !title.contains(query, true)) {
                                                                    headerAdded = true
                                                                    boards.add(BoardsRecyclerView.HeaderInfo(relatedHeaderTitle, true))
                                                                }
                                                                boards.add(
                                                                        BoardsRecyclerView.SearchResultTopicInfo(headerAdded)
                                                                                .apply {
                                                                                    feedType = "topic"
                                                                                    remoteid = it.remoteid as String
                                                                                    this.title = it.title
                                                                                    customizationType = it.customizationType
                                                                                }
                                                                )
                                                            }
                                                        }
                                                boards
                                            }
                                            .observeOnMain()
                                            .doOnNext {
                                                showBoards(it)
                                            }
                                }
                                .onErrorResumeNext(Observable.empty())
                    } else {
                        // This is the field, not the local list above; passing the same instance
                        // makes showBoards mark the default list as current.
                        showBoards(boards)
                        Observable.empty<BoardsRecyclerView.SearchResultTopicInfo>()
                    }
                }
                .subscribe(EmptySubscriber())

        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // The icon doubles as a clear button whenever the field holds text.
                if (s == null || s.isEmpty()) {
                    searchActive = false
                    searchIcon.setImageResource(R.drawable.search)
                    searchIcon.setDefaultColor(searchIconColor)
                } else {
                    searchActive = true
                    searchIcon.setImageResource(R.drawable.icon_clear)
                    searchIcon.setDefaultColor(clearIconColor)
                }
            }
        })

        activity.resources.let {
            val defaultHintTextPadding = it.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
            // The hint must fit in the screen width minus padding, and also minus the icon width
            // when the icon is shown.
            var searchInputMaxWidth = DisplayUtil.screenWidth() - defaultHintTextPadding
            if (intlLocale) {
                searchIcon.visibility = View.GONE
            } else {
                searchIcon.setOnClickListener {
                    // While text is present, a tap clears it, which also restores the default list
                    // through the search stream.
                    if (searchActive) {
                        searchInput.setText(null)
                    } else {
                        searchInput.requestFocus()
                        DisplayUtil.showKeyboard(activity, searchInput, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                searchInputMaxWidth -= it.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
            }

            val hintTextSizeBeforeShrink = searchInput.textSize
            val hintTextMinSize = it.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size)
            LinkTextUtils.shrinkTextToFit(
                    searchInput,
                    searchInput.hint.toString(),
                    searchInputMaxWidth,
                    hintTextMinSize,
                    DisplayUtil.displayMetrics.density)

            // Ratio of text size after fitting to before. Example: 20px shrunk to 15px gives scale
            // 0.75, and a 16px padding gives an offset of 4px.
            searchTextScale = searchInput.textSize / hintTextSizeBeforeShrink
            hintTextOffset = defaultHintTextPadding * (1 - searchTextScale)
        }

        // Starts in the collapsed state: mask fully opaque, input, bottom line and icon hidden.
        updateTransition(0f)

        // Any Loaded favorites update rebuilds the default list against the new favorites; other
        // update kinds are ignored.
        FavoritesRepository.sectionUpdates.events()
                .bindTo(contentView)
                .observeOnMain()
                .doOnNext {
                    when (it) {
                        is FavoritesRepository.FavoritesUpdate.Loaded -> buildBoardList(it.sectionList)
                        else -> Unit
                    }
                }
                .subscribe(EmptySubscriber())

        val backPressListener = object : FlipboardActivity.BackPressListener {
            override fun handleBackPress(): Boolean {
                // While search results are shown, back clears the query and is consumed; otherwise
                // it passes on.
                if (!isShowingCurrentBoards) {
                    searchInput.setText(null)
                    return true
                }
                return false
            }
        }

        // The back listener is held only while the view is attached. Each attach subscribes again
        // to both buses, and both reload recommendations.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addBackPressListener(backPressListener)

                FlipboardManager.instance.user.messageBus.eventsFor(User.Message.RECOMMENDATIONS_CHANGED)
                        .bindTo(contentView)
                        .observeOnMain()
                        .doOnNext { loadRecommendations() }
                        .subscribe()

                FlipboardManager.instance.messageBus.events()
                        .bindTo(contentView)
                        .observeOnMain()
                        .doOnNext { loadRecommendations() }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeBackPressListener(backPressListener)
            }
        })
    }

    fun showBoards(boardsList: List<TopicInfo>) {
        // Identity check: an equal but different list, such as search results, counts as not
        // current.
        isShowingCurrentBoards = boardsList === boards
        this.boardsList.setBoards(boardsList)
        this.boardsList.scrollToPosition(0)
    }

    fun trackEnterEvent() {
        FirstLaunchHelper2.createEvent(UsageEvent.EventAction.enter).submit()
    }

    /**
     * x is transition progress from 0 to 1. The mask fades from alpha 1 at 0 to 0 at 0.2 (x = 0.1
     * gives 0.5), then is hidden.
     */
    fun updateTransition(x: Float) {
        // Update alpha of mask
        if (x <= maskFadeThreshold) {
            maskView.alpha = (maskFadeThreshold - x) / maskFadeThreshold
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        if (x >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE

            // The keyboard is hidden only when the previous progress was also short of fully open.
            if (scrollProgress < 0.999f) {
                DisplayUtil.hideKeyboard(activity)
            }
        }
        scrollProgress = x

        if (x >= bottomLineThreshold) {
            // Example: x = 0.875 gives alpha 0.5, rising to 1 at x = 1.
            bottomLine.alpha = (x - bottomLineThreshold) / (1 - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // A GONE icon (international locale) is left untouched.
        if (searchIcon.visibility != View.GONE) {
            if (x >= searchIconShowThreshold) {
                // Example: x = 0.95 gives progress 0.5, so the icon sits half its width to the
                // right at half alpha.
                val progress = (x - searchIconShowThreshold) / (1 - searchIconShowThreshold)
                searchIcon.translationX = lerp(progress, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = progress
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Shows the spinner and hides any earlier error view, then fetches recommendations followed by
     * favorites. The favorites are kept in a local so the emitted value stays the recommendations
     * response.
     */
    private fun loadRecommendations() {
        loadingIndicator.visibility = View.VISIBLE
        stateHandler?.hide()

        var favoriteSections: List<Section> = emptyList()
        FlipboardManager.instance.user.recommendedBoards2.flatMap { response ->
            FavoritesRepository.fetchFavorites()
                    .doOnNext {
                        favoriteSections = it
                    }
                    .map { response }
        }
                .observeOnMain()
                .doOnNext {
                    recommendedBoards = it
                    buildBoardList(favoriteSections)
                }
                .doOnCompleted {
                    loadingIndicator.visibility = View.GONE
                    stateHandler?.hide()
                }
                .doOnError {
                    loadingIndicator.visibility = View.GONE
                    // A ViewStub can be inflated only once, so the error holder is created on the
                    // first failure and reused, and its callback retries the whole load.
                    if (stateHandler == null) {
                        stateHandler = OfflineErrorViewHolder(loadingFailedViewStub.inflate()) {
                            loadRecommendations()
                        }
                    }
                    stateHandler?.bind()
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Order: "for you" recommendations (skipped for the international locale), then editorial
     * boards, then one custom board item that is always added. Any board whose title matches a
     * favorite's display title is left out.
     */
    private fun buildBoardList(favoriteSection: List<Section>) {
        val recommendedBoards = recommendedBoards
        val boardsList = mutableListOf<TopicInfo>()
        val favoriteSectionNames = favoriteSection.mapNotNull { it.displayTitle }

        if (!intlLocale) {
            recommendedBoards?.recommendedResults?.filter { it.title !in favoriteSectionNames }?.run {
                if (isNotEmpty()) {
                    boardsList.add(HeaderInfo(recommendationsHeaderTitle))
                    boardsList.addAll(this)
                }
            }
        }
        recommendedBoards?.editorialResults?.filter { it.title !in favoriteSectionNames }
                ?.run {
                    if (isNotEmpty()) {
                        // The "popular" header appears only when recommendations came first.
                        // Example: editorial boards alone are listed without a header.
                        if (boardsList.isNotEmpty()) {
                            boardsList.add(HeaderInfo(defaultListHeaderTitle))
                        }
                        boardsList.addAll(this)
                    }
                }
        // The last item's label depends on whether the topic locale matches, and so does the click
        // handling in init.
        val findMoreTitle =
            if (FlipboardManager.instance.isTopicLocaleMatch) {
                this.findMoreTitle
            } else {
                createCustomTitle
            }
        boardsList.add(CustomBoardInfo(findMoreTitle))

        this.boards = boardsList
        // Clearing the query discards any search results, and the debounced empty query later
        // shows boards once more.
        searchInput.setText(null)

        showBoards(this.boards)
    }
}
