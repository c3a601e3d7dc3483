/*
 * Shows the commentary for a feed item in a RecyclerView, with an optional preview and a loading
 * indicator. bind must run first because it fills the lateinit section, item and handler fields.
 * It then registers this view as a commentary observer, picks a config service and calls refresh.
 * refresh creates the adapter once and loadComments fetches commentary on the IO thread, then
 * hands it to the adapter on the main thread. When the item's commentary changes,
 * onCommentaryChanged refreshes the header and may perform one pending scroll. Detaching
 * unregisters the observer.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.comments.CommentsAdapter
import flipboard.gui.comments.ReplyComposer
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bind
import rx.Observable

/**
 * Comments for social cards
 */
class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {

    /**
     * This is the type held by the shared commentCache in the companion.
     */
    class SocialCardData(val socialCardItem: FeedItem, val comment: CharSequence, val parentItem: FeedItem?)

    val commentaryRecyclerView: RecyclerView by bindView(R.id.comments_list)

    val loadingIndicator: FLBusyView by bindView(R.id.comments_progress)

    val preview: SocialItemPreview by bindView(R.id.comments_preview)

    /**
     * Chosen once in init and attached to the list only in onFinishInflate.
     */
    private val layoutManager: LinearLayoutManager

    private lateinit var section: Section

    private lateinit var item: FeedItem

    private lateinit var commentaryHandler: ReplyComposer

    private var configService: ConfigService? = null

    private var adapter: CommentsAdapter? = null

    /**
     * Set by refresh and used by onCommentaryChanged, which clears it after one scroll.
     */
    private var scrollPending: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // tablet layouts use the fixed layout manager subclass
        layoutManager = if (isInEditMode || !FlipboardManager.instance.isTablet) {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Done here, not in init, because the list child only exists once inflation has finished.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun bind(section: Section, item: FeedItem, source: String?, commentaryHandler: ReplyComposer, showPreview: Boolean) {
        this.section = section
        // From here on the primary item is stored and observed, but the preview below still binds
        // and checks the item that was passed in.
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler

        this.item.addObserver(this)

        // non-social items use the flipboard config
        if (this.item.hasSocialContext() || this.item.isGoogleReaderItem) {
            // Items with social context or from Google Reader use their own service's config. Its
            // newestCommentsFirst flag decides the sort order in onCommentaryChanged.
            configService = FlipboardManager.instance.findService(this.item.service)
        } else {
            configService = FlipboardManager.instance.findService("flipboard")
        }

        if (showPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.bind(item)
        } else {
            preview.visibility = View.GONE
        }

        refresh(false, source)
    }

    fun setPreviewClickListener(listener: View.OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun refresh(scrollPending: Boolean, source: String?) {
        // Attaching an empty adapter right away gives the list an adapter before the fetch
        // returns.
        if (commentaryRecyclerView.adapter == null) {
            val context = context
            adapter = CommentsAdapter(this, context, section, item, emptyList(), commentaryHandler, source)
            commentaryRecyclerView.adapter = adapter
        }
        this.scrollPending = scrollPending

        loadComments(source)
    }

    fun loadComments(source: String?) {
        val commentaryObservable = FlipboardManager.instance.flapClient.fetchCommentary(item)
            .subscribeOnIo()
            .map {
                // The first entry is always kept and later ones only if both item and commentary
                // are non-null, so [a, b(item null), c] becomes [a, c]. A null result throws here
                // and ends in onError.
                it!!.filterIndexed { index, item ->
                    (index == 0) || ((item.item != null) && (item.commentary != null))
                }
            }

        commentaryObservable.observeOnMain()
            .doOnSubscribe { loadingIndicator.visibility = View.VISIBLE }
            .subscribe(object : EmptySubscriber<List<CommentaryResult.Item>>() {
                override fun onNext(commentaryItems: List<CommentaryResult.Item>) {
                    loadingIndicator.visibility = View.GONE
                    // The adapter is only null here if loadComments ran without refresh creating
                    // it first.
                    if (adapter == null) {
                        val context = context
                        adapter = CommentsAdapter(this@CommentsView, context, section, item, commentaryItems, commentaryHandler, source)
                    } else {
                        adapter?.updateItems(item, commentaryItems, source)
                    }
                    commentaryRecyclerView.adapter = adapter
                }

                override fun onError(t: Throwable) {
                    // A failed fetch leaves whatever list is already shown.
                    loadingIndicator.visibility = View.GONE
                }
            })
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Nothing is updated until refresh has created the adapter.
        val adapter = adapter ?: return

        val items = ArrayList<FeedItem>()
        items.add(item)
        item.crossPosts?.let { items.addAll(it) }
        // Only comments created after this caption timestamp pass the filter below.
        val timestamp = adapter.getCaptionTimestamp()

        Observable.from(items)
            .subscribeOnIo()
            .flatMap { Observable.from(it.commentary.commentary) }
            .filter { commentary -> commentary.isComment && commentary.dateCreated > timestamp }
            .toSortedList { comment1, comment2 ->
                val direction = if (configService != null && configService!!.newestCommentsFirst) -1 else 1
                java.lang.Long.signum(comment1.dateCreated - comment2.dateCreated) * direction
            }
            .observeOnMain()
            .doOnNext {
                if (scrollPending) {
                    // The position of the handler's feed item comes first. Otherwise the user
                    // comment position is used, clamped to 0 and plus one, so -1 gives position 1.
                    val position = commentaryHandler.feedItem?.let(adapter::findPositionOfFeedItem)
                        // otherwise scroll just past the user comment position
                        ?: (adapter.findUserCommentPosition().coerceAtLeast(0) + 1)
                    commentaryRecyclerView.scrollToPosition(position)
                    scrollPending = false
                }
            }
            .doOnCompleted { loadingIndicator.visibility = View.GONE }
            .bind(this)
            .subscribe(EmptySubscriber())

        // Runs at once, without waiting for the sorted list above.
        adapter.refreshHeader()
    }

    override fun onDetachedFromWindow() {
        // Pairs with addObserver in bind. Because item is lateinit, a view detached before bind
        // throws here.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Static, so a single value is shared by every CommentsView.
         */
        @JvmStatic var commentCache: SocialCardData? = null
    }
}
