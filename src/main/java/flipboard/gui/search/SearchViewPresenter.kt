/*
 * Runs a search screen whose inflated layout holds an input field and a ViewFlipper with four
 * pages: suggestions, typeahead, loading and tabbed results. The flipper switches between them as
 * the user types or submits. Debounced text changes fetch autosuggest results, while Enter or a
 * picked suggestion goes through performSearch. That fetches categorized results, fills the first
 * tab with every group and each matching tab with its own group. Other tabs load lazily when
 * selected: social through a third-party search, stories by refreshing a Section and collecting
 * its events, the rest through see-more requests. resetSearchState clears the pending flags,
 * sectionId and subscription on each new search so these lazy loads run again for the new query,
 * and every request reports its timing and a Firebase trace to SearchAnalytics.
 */
package flipboard.gui.search

import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.core.view.forEach
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.search.SearchAnalytics.SearchState
import flipboard.gui.section.SectionLauncher
import flipboard.json.Json
import flipboard.json.TypeReference
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.service.Section
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.getStringPref
import flipboard.toolbox.observeOnMain
import flipboard.util.ActivityBinder
import rx.Observable
import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import java.util.concurrent.TimeUnit

class SearchViewPresenter(
        private val activity: FlipboardActivity,
        initialQuery: String?,
        showSearchIcon: Boolean,
        private val sectionSelectedCallback: ((Section) -> Unit)?) {

    /**
     * Root view inflated in init; the caller is expected to attach it to the screen.
     */
    val contentView: View
    private val searchInput: FLSearchEditText
    private val spinner: ProgressBar
    private val backButton: ImageButton
    private val resultViewFlipper: ViewFlipper
    /**
     * Both suggestion lists route a picked entry into performSearch with the entry's own search
     * type.
     */
    private val suggestedSearchPresenter: SuggestedSearchView
    private val typeaheadSearchPresenter: AutoSuggestView
    private val loadingView: View

    /**
     * Holds one item list per tab in sections, indexed by tab position; tabForCategory returns -1
     * when a category has no tab of its own.
     */
    private val resultTabAdapter: SearchPagerAdapter
    private val resultTabView: View
    private val searchResultViewPager: ViewPager

    /**
     * Trimmed text the input stream or performSearch last acted on; the debounced stream compares
     * against it to skip repeated autosuggest requests.
     */
    private var lastQuery = ""
    /**
     * Trimmed input text captured at the start of the last full search, reported next to the live
     * text in analytics.
     */
    private var currentQuery = ""
    // Third-party results per subcategory title, used to show the rest of a group later.
    private val categoryResults = mutableMapOf<String, List<SearchListItem>>()
    /**
     * Largest item count any category produced in reportSearchResults, kept with Math.max;
     * seeMoreForTab compares a tab's last index with it.
     */
    private var maxItemsPerCategory = 0
    /**
     * Remote id of the first story result, set only when there is no section callback; loadSection
     * reads it to pick the section for the stories tab.
     */
    private var sectionId: String? = null
    /**
     * True until a third-party search succeeds for the current query; searchThirdParty does
     * nothing while it is false, and a failure sets it back to true.
     */
    private var thirdPartyPending = false
    /**
     * True until the stories section has loaded; loadSection only runs while it is true.
     */
    private var sectionLoadPending = false
    /**
     * Subscription to the story section's events; replaced by each loadSection and cancelled by
     * resetSearchState.
     */
    private var subscription: Subscription? = null
    private var pendingQuery = ""

    /**
     * Section whose events fill the stories tab; reachEndOfList asks it for more items.
     */
    private var section: Section? = null
    /**
     * Start time of the latest section refresh or load-more, used to compute the load time
     * reported in loadSection.
     */
    private var sectionLoadStartTime: Long = 0L
    /**
     * Start time of the latest full search; handleOnItemClicked reports the time from it to a
     * result tap.
     */
    private var searchStartTime: Long
    /**
     * Trace started by reachEndOfList; loadSection reports with it instead of its own trace when
     * an event is a load-more.
     */
    private var timeToLoadTrace: Trace? = null
    // Set when the input text is changed in code, so the next text change is ignored.
    private var suppressTextChange: Boolean = false

    init {
        val layoutInflater = LayoutInflater.from(activity)
        // Inflated without a parent, so the layout's root params are ignored until the caller adds
        // contentView to a container.
        contentView = layoutInflater.inflate(R.layout.search_view_new, null)
        searchInput = contentView.findViewById(R.id.search_view_input) as FLSearchEditText
        spinner = contentView.findViewById(R.id.search_view_spinner) as ProgressBar
        backButton = contentView.findViewById(R.id.search_view_back_button) as ImageButton

        resultViewFlipper = contentView.findViewById(R.id.search_view_result_view_flipper) as ViewFlipper

        suggestedSearchPresenter = SuggestedSearchView(activity) { query, searchType ->
            performSearch(query, searchType)
        }

        typeaheadSearchPresenter = AutoSuggestView(activity) { query, searchType ->
            performSearch(query, searchType)
        }

        // The loading view starts hidden; performSearch makes it visible and its unsubscribe hook
        // hides it again.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.search_result_loading_view, null)
        (loadingView.findViewById(R.id.search_result_loading_spinner) as FLBusyView).indeterminateDrawable
                .setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.brand_red))
        loadingView.visibility = View.GONE


        // Hands the adapter this presenter's handlers as method references, so taps, see-more rows
        // and end-of-list events inside the tab lists all come back here.
        resultTabAdapter = SearchPagerAdapter(
                activity,
                this::seeMoreSearch,
                this::seeMoreNavigate,
                this::seeMoreSocial,
                this::handleOnItemClicked,
                this::handleOnSocialMoreItemClicked,
                this::reachEndOfList)

        resultTabView = layoutInflater.inflate(R.layout.search_result_tab_view, null)
        searchResultViewPager = resultTabView.findViewById(R.id.search_result_tab_view_pager) as ViewPager

        searchResultViewPager.adapter = resultTabAdapter

        searchStartTime = System.currentTimeMillis()
        thirdPartyPending = true
        sectionLoadPending = true

        val tabLayout = resultTabView.findViewById(R.id.search_result_tab_title_tabs) as TabLayout
        tabLayout.setupWithViewPager(searchResultViewPager)

        // Needs the adapter already attached, since it loops over its count and puts a
        // SocialFooterItem placeholder in every tab.
        resetSearchState()

        // Selecting a tab starts that tab's lazy load; each loader checks its own flags or last
        // item, so reselecting a tab does not refetch what is already shown.
        searchResultViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                resultTabAdapter.categoryAt(position)?.let {
                    when (it) {
                        "social" -> {
                            // The social tab runs the third-party search, which returns early once
                            // thirdPartyPending is false.
                            searchThirdParty(position)
                        }
                        "profile" -> {
                            // Profile, magazine and topic tabs only fetch more when their list
                            // ends with a SearchSectionItem; see seeMoreForTab.
                            seeMoreForTab(position)
                        }
                        "magazine" -> {
                            seeMoreForTab(position)
                        }
                        "story" -> {
                            // The stories tab loads the section picked in reportSearchResults;
                            // loadSection does nothing when sectionId is null.
                            loadSection(position)
                        }
                        "topic" -> {
                            seeMoreForTab(position)
                        }
                    }
                }

                // The page title is lowercased into the event name; a tab titled Magazines, for
                // example, is reported as tap_magazines.
                val tab = resultTabAdapter.getPageTitle(position).toString()
                SearchAnalytics.trackInteract(queryText(), currentQuery, "tap_${tab.toLowerCase()}")
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            override fun onPageScrollStateChanged(p0: Int) {
            }
        })


        spinner.indeterminateDrawable.setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.brand_red))

        backButton.setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.nav_gray))
        // With showSearchIcon the button shows a search icon and gets no click listener; otherwise
        // it closes the activity.
        if (showSearchIcon) {
            backButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24px))
        } else {
            backButton.setOnClickListener { activity.finish() }
        }

        // Focuses the input and opens the keyboard so typing can start at once.
        searchInput.requestFocus()
        DisplayUtil.showKeyboard(activity, searchInput, 0)

        // The order of these addView calls must match the indexes in ViewFlipperContentPage, 0 to
        // 3, or showPage would show the wrong page.
        resultViewFlipper.addView(suggestedSearchPresenter.recyclerView)
        resultViewFlipper.addView(typeaheadSearchPresenter.recyclerView)
        resultViewFlipper.addView(loadingView)
        resultViewFlipper.addView(resultTabView)

        showPage(ViewFlipperContentPage.SUGGESTIONS)

        // Text changes are debounced by 250 ms and handled on the main thread; each change maps to
        // an autosuggest request or an empty observable, and EmptySubscriber keeps the chain
        // running.
        observeOnMain(RxTextView.textChanges(searchInput).debounce(250L, TimeUnit.MILLISECONDS)).flatMap(Func1<CharSequence, Observable<*>> { text ->
            val query = text.toString().trim()

            // A setText from performSearch sets this flag, so exactly one following change is
            // dropped and the flag is cleared.
            if (suppressTextChange) {
                suppressTextChange = false
                return@Func1 Observable.just(null)
            }
            // performSearch also sets lastQuery, so once a full search has run, a debounced change
            // with the same text is skipped as well.
            val hasTextChanged = lastQuery != query

            return@Func1 if (hasTextChanged) {
                lastQuery = query
                if (query.isNotEmpty()) {
                    // Stays true if the request ends without a response, through error or
                    // unsubscribe; the unsubscribe hook then posts empty results so the typeahead
                    // page still shows.
                    var showTypeahead = true
                    spinner.visibility = View.VISIBLE
                    observeOnMain(FlipboardManager.instance.flapClient.searchSectionsByType(query, "autosuggest"))
                            .doOnNext(Action1<SectionSearchResponse> {
                                val results = it.searchResultItems
                                SearchAnalytics.stateStore.post(SearchState.ResultsState(results, query))
                                showPage(ViewFlipperContentPage.TYPEAHEAD)
                                showTypeahead = false
                            }).doOnUnsubscribe(Action0 {
                                if (showTypeahead) {
                                    SearchAnalytics.stateStore.post(SearchState.ResultsState(emptyList(), query))
                                    showPage(ViewFlipperContentPage.TYPEAHEAD)
                                }
                                // The spinner is hidden however the request ends.
                                spinner.visibility = View.GONE
                            })
                } else {
                    // Clearing the text goes back to the suggestions page without a request.
                    showPage(ViewFlipperContentPage.SUGGESTIONS)
                    Observable.just(null)
                }
            } else {
                Observable.just(null)
            }
        })
                .subscribe(EmptySubscriber())


        // Enter on key down runs the main search; the listener returns false, so the key event is
        // not consumed and other handling still sees it.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val query = searchInput.text.toString().trim()
                performSearch(query, "main_search")
            }
            false
        }

        // Logged once per presenter, when the search bar is created.
        SearchAnalytics.trackSearchBarEntered()

        // Search right away when an initial query is given
        if (initialQuery != null && initialQuery.isNotEmpty()) {
            currentQuery = initialQuery
            performSearch(initialQuery.trim(), "main_search")
        }
    }

    /**
     * Each index is the child position in resultViewFlipper, fixed by the order of addView in
     * init.
     */
    private enum class ViewFlipperContentPage(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3)
    }

    /**
     * Live input text, untrimmed; callers trim it where needed.
     */
    private fun queryText() = searchInput.text.toString()

    /**
     * Hides the keyboard, then for a non-empty query shows the loading page, fetches categorized
     * results and saves the query as a recent search. An empty query only updates lastQuery.
     */
    private fun performSearch(query: String, searchKey: String) {
        DisplayUtil.hideKeyboard(activity)

        // Set before the empty check, so the debounced stream treats this text as handled even
        // when no search runs.
        lastQuery = query
        if (query.isEmpty()) {
            return
        }

        // Kept in a local so the callbacks below measure load time from this request, even if
        // searchStartTime is changed by a later search.
        val searchRequestedAt = System.currentTimeMillis()
        searchStartTime = searchRequestedAt
        val trace = startSearchTrace();
        // Read before setText below, so it holds the input as it was when the search started.
        currentQuery = searchInput.text.toString().trim()

        // This method may have been called from typing in the search input.
        // The input is only updated when it doesn't already show the query.
        if (query.toLowerCase() != searchInput.text.toString().trim().toLowerCase()) {
            // Turn off textchange listener to avoid hitting API again
            suppressTextChange = true
            searchInput.setText(query)
        }
        // The loading view was left hidden by the previous search's unsubscribe hook, so it is
        // made visible again here.
        showPage(ViewFlipperContentPage.LOADING)
        loadingView.visibility = View.VISIBLE

        // On success the results are reported and the results page shown; on error a toast appears
        // and a failed receive is logged; either way the unsubscribe hook hides the loading view.
        observeOnMain(FlipboardManager.instance.flapClient.sectionSearch(query))
                .doOnNext(Action1<List<SearchResultCategory>?> { response ->
                    val loadTime = System.currentTimeMillis() - searchRequestedAt
                    reportSearchResults(query, currentQuery, loadTime, searchKey, response, trace)
                    showPage(ViewFlipperContentPage.SEARCH_RESULTS)
                })
                .doOnError(Action1<Throwable> {
                    showErrorMessage()

                    val loadTime = System.currentTimeMillis() - searchRequestedAt
                    SearchAnalytics.trackReceive(query, currentQuery, 0, "initial_search", 0, searchKey, loadTime, 0, trace)
                })
                .doOnUnsubscribe(Action0 {
                    loadingView.visibility = View.GONE
                    // After a success the flipper is already on SEARCH_RESULTS, so this fallback
                    // to suggestions only applies when no results page was shown, for example
                    // after an error.
                    if (resultViewFlipper.displayedChild == ViewFlipperContentPage.LOADING.index) {
                        showPage(ViewFlipperContentPage.SUGGESTIONS)
                    }
                })
                .subscribe(EmptySubscriber())

        // Saved as soon as the request is started, before its outcome is known.
        saveRecentSearch(query)
    }

    /**
     * Orders items by categoryWeight, highest first, because o2 is compared before o1; weights 3
     * and 7 sort as 7, 3.
     */
    class CategoryWeightComparator : Comparator<SearchResultItem> {
        override fun compare(o1: SearchResultItem, o2: SearchResultItem): Int = compareValues(o2.categoryWeight, o1.categoryWeight)
    }

    /**
     * Same descending order, using categoryListWeight; searchThirdParty uses it to order the
     * category groups.
     */
    class CategoryListWeightComparator : Comparator<SearchResultItem> {
        override fun compare(o1: SearchResultItem, o2: SearchResultItem): Int = compareValues(o2.categoryListWeight, o1.categoryListWeight)
    }

    /**
     * Moves to the tab the query prefix points at, clears old tab content, then builds the first
     * tab from every non-empty category and gives each category that has a tab its own list.
     */
    private fun reportSearchResults(query: String, currentQuery: String, loadTime: Long, searchKey: String, response: List<SearchResultCategory>?, trace: Trace) {
        when {
            // A query starting with @ opens the profile tab and one starting with # opens the
            // topic tab; anything else opens the first tab.
            query.startsWith("@") -> {
                val pagePosition = resultTabAdapter.tabForCategory("profile")
                searchResultViewPager.setCurrentItem(pagePosition, true)
            }
            query.startsWith("#") -> {
                val pagePosition = resultTabAdapter.tabForCategory("topic")
                searchResultViewPager.setCurrentItem(pagePosition, true)
            }
            else -> {
                searchResultViewPager.setCurrentItem(0, true)
            }
        }

        // Each child is cast to RecyclerView and scrolled to the top so the new results start from
        // their first row.
        searchResultViewPager.forEach {
            (it as RecyclerView).scrollToPosition(0)
        }
        // Clears the previous query's tab contents, section subscription and pending flags so the
        // lazy tab loads run again.
        resetSearchState()

        var displayedResultCount = 0
        val searchResults = mutableListOf<SearchListItem>()

        // The top result is shown first in the category that matches its feed type
        var topResult: SearchResultItem? = null
        // 1 when the response has a top_result category, reported to analytics as an Int.
        var hasTopResult = 0
        if (response != null && response.isNotEmpty()) {
            response.forEach { category ->
                if (category.category == "top_result") {
                    // The top result is the first item of the top_result category; it is held
                    // until a later category whose name matches its feed type.
                    topResult = category.searchResultItems.firstOrNull()
                    hasTopResult = 1
                }

                val listItems = toListItems(category)

                // domainLabels maps a feed type to a category name; on a match the top result goes
                // to the front of that group and is cleared, so it is inserted only once.
                if (topResult != null && SearchAnalytics.domainLabels[topResult!!.feedType] == category.category) {
                    listItems.add(0, toListItem(topResult!!))
                    topResult = null
                }

                if (listItems.isNotEmpty()) {
                    maxItemsPerCategory = Math.max(maxItemsPerCategory, listItems.size)
                    // -1 means the category has no tab, so its group appears only in the first
                    // tab.
                    val categoryIndex = resultTabAdapter.tabForCategory(category.category)
                    val shouldAddToTabContent = categoryIndex != -1

                    searchResults.add(SocialHeaderItem(category.categoryTitle, false))
                    searchResults.addAll(listItems)
                    displayedResultCount += listItems.size
                    // The first tab's closing row depends on whether the category has its own tab:
                    // a SectionHeaderItem carrying the category type, or else a SearchSectionItem
                    // carrying the moreResult key.
                    if (category.moreResult != null) {
                        // We need to know the category index on-tap, so we need the type (category.category) here
                        // rather than (category.categoryTitle).
                        val moreSearchItem =
                                if (shouldAddToTabContent) SectionHeaderItem(category.category, category.categoryTitle)
                                else SearchSectionItem(category.category, category.categoryTitle, category.moreResult, false)
                        searchResults.add(moreSearchItem)
                        displayedResultCount++
                    }

                    // Tab lists get the same items as the first tab, plus their own see-more row.
                    if (shouldAddToTabContent) {
                        // Without a section selection callback, the stories tab is loaded from the section
                        // of the first story instead.
                        if (sectionSelectedCallback == null && category.category == SearchResultItem.FEED_TYPE_STORY) {
                            // The stories tab is filled later by loadSection from this id, so its
                            // list stays at the placeholder for now.
                            sectionId = category.searchResultItems[0].remoteid.toString()
                        } else {
                            if (category.moreResult != null) {
                                // searchResults already copied the items above, so this row
                                // appears only in the tab; seeMoreForTab looks for it as the last
                                // item.
                                listItems.add(SearchSectionItem(category.category, category.categoryTitle, category.moreResult, false))
                            }
                            setTabItems(categoryIndex, listItems)
                        }
                    }
                }
            }

            // In case the top result didn't find any match in our categories
            topResult?.let { topResult ->
                val categoryDomain: String? = SearchAnalytics.domainLabels[topResult.feedType]
                categoryDomain?.let {
                    val categoryIndex: Int = resultTabAdapter.tabForCategory(it)
                    if (categoryIndex != -1) {
                        setTabItems(categoryIndex, listOf(toListItem(topResult)))
                    }
                }
            }
            // Set last, so the first tab holds the full combined list; with an empty or null
            // response it keeps the placeholder from resetSearchState.
            setTabItems(0, searchResults)
        }

        // Tells the pager its pages changed so tab views are rebuilt.
        resultTabAdapter.notifyDataSetChanged()
        SearchAnalytics.trackReceive(query, currentQuery, displayedResultCount, "initial_search", hasTopResult, searchKey, loadTime, 1, trace)
    }

    /**
     * Keeps up to five lowercase queries in preferences as a JSON list, newest first. Adding f to
     * [a,b,c,d,e] drops e and gives [f,a,b,c,d]; repeating c gives [c,a,b,d,e] with no drop.
     */
    private fun saveRecentSearch(query: String) {
        val lowerCaseQuestion = query.toLowerCase()
        val recentSearchString = getStringPref(Preferences.globalSharedPrefs, "recent_search_suggestions")
        val recentSearchType = object : TypeReference<MutableList<String>>() {}
        val recentSearches: MutableList<String> =
                if (recentSearchString.isNullOrBlank()) {
                    mutableListOf()
                } else {
                    Json.fromJson(recentSearchString, recentSearchType)
                }

        if (!recentSearches.isEmpty()) {
            if (recentSearches.contains(lowerCaseQuestion)) {
                // remove it and move it to the top
                recentSearches.remove(lowerCaseQuestion)
            } else if (recentSearches.size == 5) {
                recentSearches.removeAt(recentSearches.size - 1)
            }
        }

        recentSearches.add(0, lowerCaseQuestion)

        Preferences.globalSharedPrefs.edit().putString("recent_search_suggestions", Json.toJson(recentSearches)).apply()

        // Tells the search state store that a search is now loading.
        SearchAnalytics.stateStore.post(SearchState.LoadingState())
    }

    /**
     * Requests more results for a tab only when its last item is a SearchSectionItem and its last
     * index is at most maxItemsPerCategory. Five results plus the see-more row give lastIndex 5,
     * which passes when the maximum is 5.
     */
    private fun seeMoreForTab(position: Int) {
        val lastItem = resultTabAdapter.sections[position].lastOrNull()

        val lastIndexInTab = resultTabAdapter.sections[position].lastIndex
        val hasMore = lastIndexInTab <= maxItemsPerCategory

        if (lastItem is SearchSectionItem && hasMore) {
            seeMoreSearch(lastItem.category, lastItem.moreResult, lastIndexInTab)
        }
    }

    /**
     * Fetches the next page of a category with the moreResult key and inserts it into that
     * category's tab, or the first tab when the category has none. tabPageIndex is passed on to
     * insertMoreItems.
     */
    private fun seeMoreSearch(category: String, searchKey: String, tabPageIndex: Int) {
        var tabPageIndexLocal = resultTabAdapter.tabForCategory(category)
        if (tabPageIndexLocal == -1) {
            tabPageIndexLocal = 0
        }

        val searchRequestedAt = System.currentTimeMillis()
        val trace = startSearchTrace()

        // Uses the live input text, trimmed and lowercased, not the query of the last full search.
        observeOnMain(
                FlipboardManager.instance.flapClient.searchSectionsSeeMore(queryText().trim().toLowerCase(), searchKey))
                .doOnNext(Action1<List<SearchResultCategory>?> { results ->
                    // A missing list fails at response[0] below, as an empty one does.
                    val response = results.orEmpty()

                    if (response.isNotEmpty()) {
                        val result = response[0]
                        val newItems = toListItems(result)

                        // A further moreResult key adds a new see-more row, so the tab can ask for
                        // the next page.
                        if (result.moreResult != null) {
                            newItems.add(SearchSectionItem(result.category, result.categoryTitle, result.moreResult, false))
                        }

                        updateTabResults(newItems, tabPageIndexLocal, tabPageIndex)
                    }

                    val loadTime = System.currentTimeMillis() - searchRequestedAt
                    SearchAnalytics.trackReceive(queryText(), currentQuery, response[0].searchResultItems.size, "more_results", 0, "main_search", loadTime, 1, trace)
                })
                .doOnError(Action1<Throwable> {
                    showErrorMessage()

                    val loadTime = System.currentTimeMillis() - searchRequestedAt
                    SearchAnalytics.trackReceive(queryText(), currentQuery, 0, "more_results", 0, "main_search", loadTime, 0, trace)
                })
                .subscribe(EmptySubscriber())
    }

    /**
     * Drops results whose title is null or empty and returns a mutable list so callers can prepend
     * or append rows.
     */
    private fun toListItems(result: SearchResultCategory): MutableList<SearchListItem> {
        val items = mutableListOf<SearchListItem>()

        items.addAll(result.searchResultItems.filter { !it?.title.isNullOrEmpty() }
                .map { toListItem(it) })
        return items
    }

    /**
     * Topic results become TopicTagResultItem, magazines MagazineResultItem, and every other feed
     * type TopicResultItem.
     */
    private fun toListItem(it: SearchResultItem): SearchListItem {
        return when (it.feedType) {
            SearchResultItem.FEED_TYPE_TOPIC -> TopicTagResultItem(it)
            SearchResultItem.FEED_TYPE_MAGAZINE -> MagazineResultItem(it)
            else -> TopicResultItem(it)
        }
    }

    /**
     * Expands a social subgroup using the results stored by searchThirdParty. The entry is removed
     * first, so each group expands once; a group of 8 adds its last 5 items.
     */
    private fun seeMoreSocial(subcategoryTitle: String, shownCount: Int) {
        categoryResults[subcategoryTitle]?.let {
            categoryResults.remove(subcategoryTitle)

            // The social tab already shows 3 items of the group; only the rest are added
            val itemsPending = it.size - 3
            if (itemsPending > 0) {
                updateTabResults(it.takeLast(itemsPending), resultTabAdapter.tabForCategory("social"), shownCount)
            }
        }
    }

    /**
     * Runs only while sectionLoadPending is true and sectionId is set. It shows a SpacerItem,
     * subscribes to the section's events and refreshes it. FetchStarted clears the collected
     * posts, UpdateEvent collects valid PostItems, and FetchEnded or FetchError writes them into
     * the tab.
     */
    private fun loadSection(tabPosition: Int) {
        val itemsString = sectionId
        if (sectionLoadPending && itemsString != null) {
            val section: Section = FlipboardManager.instance.user.findSection(itemsString)
            this.section = section
            setTabItems(tabPosition, listOf(SpacerItem()))
            val postItems = mutableListOf<PostItem<FeedItem>>()

            val trace = startSearchTrace()
            // Cancels the previous subscription, so only one subscriber collects posts at a time.
            subscription?.unsubscribe()
            subscription = observeOnMain(ActivityBinder.bind<Section.SectionEvent>(section.changeSubject.events(), searchResultViewPager)
                    .filter(SectionEventFilter)).subscribe(Action1<Section.SectionEvent> { event ->
                        if (event is Section.SectionEvent.FetchStarted) {
                            postItems.clear()
                        } else if (event is Section.SectionEvent.UpdateEvent) {
                            val validItem = event.item.toValidItem()
                            if (validItem is PostItem) {
                                postItems.add(validItem)
                            }
                        } else if (event is Section.SectionEvent.FetchEnded || event is Section.SectionEvent.FetchError) {
                            val storyItems = when {
                                // If the tab still shows only the spacer and no posts arrived, the
                                // empty-state footer is shown instead.
                                resultTabAdapter.sections[tabPosition].getOrNull(0) is SpacerItem && postItems.isEmpty() -> {
                                    listOf(SocialFooterItem())
                                }
                                else -> {
                                    postItems.map { PostResultItem(section, it) }
                                }
                            }

                            // The insert position passed on is the current tab list's last index.
                            updateTabResults(storyItems, tabPosition, resultTabAdapter.sections[tabPosition].size - 1)

                            val isFailure = event is Section.SectionEvent.FetchError
                            // Stays pending only after a failed fetch that produced no posts, so
                            // selecting the tab again retries; any posts or a successful fetch
                            // stop further loads.
                            sectionLoadPending = isFailure && postItems.isEmpty()
                            val success = if (isFailure) 0 else 1

                            // Load-more events are labelled and traced separately from the first
                            // article load.
                            val request = if (event.isLoadMore) "more_article_request" else "article_search"
                            val loadTime = System.currentTimeMillis() - sectionLoadStartTime
                            val searchTrace = if (event.isLoadMore) timeToLoadTrace else trace
                            SearchAnalytics.trackReceive(queryText(), currentQuery, postItems.size, request, 0, "main_search", loadTime, success, searchTrace)
                        }
                    })

            // The refresh starts only after the subscription exists, so its first events are not
            // missed.
            FeedUpdater.refreshSection(section, false)
            sectionLoadStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Without a section callback, a keyword-search result switches to the stories tab. Otherwise
     * the result is either handed to the callback as a Section from getOrAddSection or opened
     * directly, and the navigation is logged.
     */
    private fun handleOnItemClicked(index: Int, result: SearchResultItem) {
        if (sectionSelectedCallback == null &&
                result.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            searchResultViewPager.setCurrentItem(resultTabAdapter.tabForCategory("story"), true)
        }
        else {
            if (sectionSelectedCallback != null) {
                val section = FlipboardManager.instance.user.getOrAddSection(result.remoteid.toString(), result.feedType, result.title, result.service, result.imageURL, false)
                sectionSelectedCallback.invoke(section)
            }
            else {
                SectionLauncher.forSearchResult(result).openSection(activity, "main_search")
            }

            val position = searchResultViewPager.currentItem
            val tab = resultTabAdapter.getPageTitle(position).toString().toLowerCase()
            val loadTime = System.currentTimeMillis() - searchStartTime

            // The first tab list starts with a header row, so index 1 on tab 0 is the first
            // result; that tap is flagged as 1.
            SearchAnalytics.trackNavigate(queryText(), currentQuery, index, result, if (position == 0 && index == 1) 1 else 0, "${tab}_tab", loadTime)
        }
    }

    private fun handleOnSocialMoreItemClicked(tab: String) {
        SearchAnalytics.trackInteract(queryText(), currentQuery, "more_$tab")
    }

    /**
     * Called when a tab list reaches its end; it acts only if a story section is loaded, the
     * stories tab is showing and the feed has more items.
     */
    private fun reachEndOfList() {
        section?.let {
            val position = resultTabAdapter.tabForCategory("story")
            val section = it
            val onCurrentPage = searchResultViewPager.currentItem == position
            // Loads more stories only while the stories tab is visible and the section has not
            // reached the end of its feed.
            if (onCurrentPage && !section.isEndOfFeedReached) {
                resultTabAdapter.adapterAt(position)?.let {
                    // A loading item is shown until FetchEnded or FetchError replaces it through
                    // loadSection's subscriber.
                    resultTabAdapter.sections[position] = it.items(listOf(LoadingItem()))
                }
                FeedUpdater.loadMore(section)
                // Restarting the timer and trace here lets loadSection report the load-more
                // separately, since its events carry isLoadMore.
                sectionLoadStartTime = System.currentTimeMillis()
                timeToLoadTrace = startSearchTrace()
            }
        }
    }

    /**
     * Attached with doOnUnsubscribe in searchThirdParty, so it posts ErrorState whenever that
     * stream ends, on success as well as on failure.
     */
    private object SearchFinishedAction : Action0 {
        override fun call() {
            SearchAnalytics.stateStore.post(SearchState.ErrorState())
        }
    }

    /**
     * Passes only the four event types that loadSection handles; every other section event is
     * dropped before the subscriber.
     */
    private object SectionEventFilter : Func1<Section.SectionEvent, Boolean> {
        override fun call(event: Section.SectionEvent): Boolean = event is Section.SectionEvent.FetchStarted
                || event is Section.SectionEvent.UpdateEvent
                || event is Section.SectionEvent.FetchEnded
                || event is Section.SectionEvent.FetchError
    }

    /**
     * Shown for any failed search request, with no detail about the error.
     */
    private fun showErrorMessage() {
        activity.toast.showError(activity.resources.getString(R.string.something_wrong_error_message))
    }


    /**
     * Sets the displayed child only when it differs from the current one.
     */
    private fun showPage(page: ViewFlipperContentPage) {
        if (resultViewFlipper.displayedChild != page.index) {
            resultViewFlipper.displayedChild = page.index
        }
    }

    /**
     * Cancels the story subscription and clears sectionId and section. It sets both pending flags
     * back to true and puts a single SocialFooterItem in every tab, so each tab shows its empty
     * state until filled.
     */
    private fun resetSearchState() {
        subscription?.unsubscribe()
        subscription = null
        sectionId = null
        section = null
        thirdPartyPending = true
        sectionLoadPending = true

        for (i in 0 until resultTabAdapter.count) {
            val tabItems = listOf(SocialFooterItem())
            resultTabAdapter.sections[i] = tabItems
            resultTabAdapter.adapterAt(i)?.setItems(tabItems)
        }
    }

    /**
     * Does nothing when adapterAt returns null for the tab; in that case sections is not updated
     * either.
     */
    private fun updateTabResults(results: List<SearchListItem>, tabPageIndex: Int, maxItemsPerCategory: Int) {
        val adapter = resultTabAdapter.adapterAt(tabPageIndex)
        adapter?.let {
            resultTabAdapter.sections[tabPageIndex] = (adapter.insertMoreItems(results, maxItemsPerCategory))
        }
    }

    /**
     * The list is stored in sections even when adapterAt returns null for the tab, unlike
     * updateTabResults.
     */
    private fun setTabItems(tabPosition: Int, items: List<SearchListItem>) {
        resultTabAdapter.sections[tabPosition] = (items)
        resultTabAdapter.adapterAt(tabPosition)?.setItems(items)
    }

    /**
     * Switches to the category's tab; categories with no tab are ignored.
     */
    private fun seeMoreNavigate(category: String) {
        val index = resultTabAdapter.tabForCategory(category)
        if (index != -1) {
            searchResultViewPager.currentItem = index
        }
    }

    /**
     * Runs the full third-party search once per query, while thirdPartyPending is true. It drops
     * results from the flipboard service and results without a title, then groups them by category
     * list and subcategory title. Each subgroup shows three items plus a see-more row.
     */
    private fun searchThirdParty(tabIndex: Int) {

        val query = searchInput.text?.trim()?.toString() ?: return

        if (thirdPartyPending) {
            // A spacer shows while the request is running.
            setTabItems(tabIndex, listOf(SpacerItem()))
            val searchRequestedAt = System.currentTimeMillis()

            val trace = startSearchTrace();
            observeOnMain(
                    FlipboardManager.instance.flapClient.sectionFullSearch(query))
                    .doOnNext(Action1<List<SearchResultItem>> { response ->
                        categoryResults.clear()

                        val itemsToReport = mutableListOf<SearchListItem>()
                        // Drop Flipboard's own results and results without a title.
                        val serviceFilteredResults = response.filterNot {
                            it.service == "flipboard" || it.title.isNullOrEmpty()
                        }

                        // mutableMapOf keeps insertion order, so groups come out in the weight
                        // order of the sorted results.
                        val categories = mutableMapOf<String, MutableList<SearchResultItem>>()

                        //Order categories themselves first.
                        serviceFilteredResults.sortedWith(CategoryListWeightComparator())
                                .forEach { result ->
                                    categories.getOrPut(result.categoryList) {
                                        mutableListOf<SearchResultItem>()
                                    }.add(result)
                                }

                        var reportedResults = 0
                        categories.forEach { (category, r) ->
                            itemsToReport.add(SocialHeaderItem(category, true))


                            // order the results by subcategory weight, then group them by subcategory title
                            val categoryOrdered = r.sortedWith(CategoryWeightComparator())

                            // title -> results, in the order of the sorted results
                            val categoryMap = mutableMapOf<String, MutableList<SearchResultItem>>()
                            // Groups a category's results by title, in the
                            // CategoryWeightComparator order.
                            categoryOrdered.forEach {
                                categoryMap.getOrPut(it.categoryTitle) {
                                    mutableListOf<SearchResultItem>()
                                }.add(it)
                            }

                            val topicMap = mutableMapOf<String, List<SearchListItem>>()
                            categoryMap.forEach { (title, group) ->
                                topicMap[title] = group.map { TopicResultItem(it) }
                            }
                            // Stored whole so seeMoreSocial can later add the items beyond the
                            // first three.
                            categoryResults.putAll(topicMap)

                            topicMap.forEach { (t, u) ->
                                itemsToReport.add(SocialHeaderItem(t, false))
                                // Seven results show 3 items plus a row for the 4 others, and
                                // count as 4 in reportedResults.
                                val selectedResults = u.take(3)
                                itemsToReport.addAll(selectedResults)
                                reportedResults += selectedResults.size

                                val remainingResults = u.size
                                if (remainingResults > 3) {
                                    val resources = activity.resources
                                    val pattern = resources.getString(R.string.show_n_more_results_format)
                                    val more = Format.format(pattern, (remainingResults - 3))
                                    val resultService = (u.first() as TopicResultItem).searchResultItem.service
                                    // The subgroup title is passed as the moreResult value, which
                                    // seeMoreSocial later receives as its lookup key.
                                    itemsToReport.add(SearchSectionItem("social", more, t, true, resultService))
                                    reportedResults++
                                }
                            }
                        }
                        // Empty when every result was filtered out, in which case the footer
                        // placeholder is shown.
                        if (itemsToReport.isEmpty()) {
                            setTabItems(tabIndex, listOf(SocialFooterItem()))
                        } else {
                            setTabItems(tabIndex, itemsToReport)
                        }

                        thirdPartyPending = false
                        val loadTime = System.currentTimeMillis() - searchRequestedAt
                        SearchAnalytics.trackReceive(queryText(), currentQuery, reportedResults, "third_party_search", 0, "main_search", loadTime, 1, trace)
                    })
                    .doOnError(Action1<Throwable> {
                        showErrorMessage()
                        // Left pending so selecting the social tab again retries the request.
                        thirdPartyPending = true
                        setTabItems(tabIndex, listOf(SocialFooterItem()))
                        val loadTime = System.currentTimeMillis() - searchRequestedAt
                        SearchAnalytics.trackReceive(queryText(), currentQuery, 0, "third_party_search", 0, "main_search", loadTime, 0, trace)
                    })
                    .doOnUnsubscribe(SearchFinishedAction)
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * Starts a Firebase Performance trace named Time to search; callers hand it to
     * SearchAnalytics.trackReceive with the load result.
     */
    private fun startSearchTrace(): Trace {
        val trace = FirebasePerformance.startTrace("Time to search")
        return trace
    }
}
