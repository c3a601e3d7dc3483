/*
 * Builds a selectable list of the user's sections for a bag board view and reports selections back
 * through sourcesUpdated. On construction it snapshots the user's sections, drops cover stories
 * and any section shouldHide rejects, maps each to a BagBoardSource and binds them to a
 * RecyclerView. Tapping the search field hands the presenter to showSearch. addSection prepends an
 * already selected source, and tapping a row toggles its selection; both report the full list of
 * selected sources. The adapter and view holders all read the same sources list.
 */
package flipboard.bagBoard

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.model.Image
import flipboard.resources.R
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.ActivityBinder
import flipboard.util.ImageLoader

class BagBoardPresenter(private val activity: FlipboardActivity,
                        val sourcesUpdated: (List<BagBoardSource>) -> Unit,
                        private val shouldHide: (Section) -> Boolean = HideNothingFilter,
                        val showSearch: (BagBoardPresenter) -> Unit) {

    /**
     * Reassigned rather than mutated by addSection; the adapter reads it by position, so it must
     * be followed by a data change notification.
     */
    private var sources: List<BagBoardSource>
    private val adapter = SourceAdapter(activity)
    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)

    init {
        sources = FlipboardManager.instance.user.sections.filter { !it.isCoverStories && !shouldHide(it) }.map { toBagBoardSource(it) }
        val recycler = view.findViewById(R.id.bag_board_sources_recyclerview) as RecyclerView
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(ActivityBinder.getActivity(recycler))
        view.findViewById<View>(R.id.bag_board_search_field).setOnClickListener { showSearch(this) }
    }

    /**
     * Image falls back from the TOC item's image to the topic image to a wrapped imageUrl;
     * magazines become disabled sources, and a missing title becomes "Unknown".
     */
    private fun toBagBoardSource(section: Section, selected: Boolean = false) =
            BagBoardSource(
                    section.remoteId, section.displayTitle ?: "Unknown", section.authorName,
                    section.tocItem?.availableImage ?: section.topicImage ?: section.imageUrl?.let { Image(it) },
                    !section.isMagazine, selected)

    fun addSection(section: Section) {
        // Prepends without checking remoteId, so adding a section already listed yields a second
        // row for it.
        sources = listOf(section).map { toBagBoardSource(it, selected = true) } + sources

        // Redraws everything because inserting at the front shifts every position.
        adapter.notifyDataSetChanged()
        sourcesUpdated(sources.filter { it.isSelected })
    }

    inner class SourceViewHolder(private val activity: FlipboardActivity, parent: ViewGroup) :
            RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_source, parent, false)) {

        val imageView = itemView.findViewById(R.id.bag_board_source_image) as FLMediaView
        val titleView = itemView.findViewById(R.id.bag_board_source_title) as FLTextView
        private val subtitleView = itemView.findViewById(R.id.bag_board_source_subtitle) as FLTextView
        private val checkMarkView = itemView.findViewById<View>(R.id.bag_board_source_check)
        var sourceItem: BagBoardSource? = null
            private set

        init {
            // Flips isSelected on the shared source object and updates only this row's check mark;
            // since the list holds the same object, the change survives rebinding and is seen by
            // the filter below.
            itemView.setOnClickListener {
                val local = sourceItem
                local?.let {
                    val isSelected = !local.isSelected
                    local.isSelected = isSelected
                    checkMarkView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                    sourcesUpdated(sources.filter { it.isSelected })
                }
            }
        }

        fun bind(source: BagBoardSource?) {
            sourceItem = source
            if (source != null) {
                with(ImageLoader.newRequestBuilder(activity).load(source.image)) {
                    // With no image, the configured default magazine image loads with a gray
                    // placeholder.
                    val request = if (source.image != null) {
                        load(source.image)
                    } else {
                        load(ConfigStore.getConfig().defaultMagazineImageURLString).placeholder(R.color.gray40)
                    }
                    // Disabled sources, which are magazines, render in grayscale.
                    if (!source.isEnabled) request.grayscale()
                    request.into(imageView)
                }

                titleView.text = source.title
                setTextOrHide(subtitleView, source.subtitle)
                checkMarkView.visibility = if (source.isSelected) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    inner class SourceAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder =
                SourceViewHolder(activity, parent)

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            holder.bind(sources[position])
        }

        override fun getItemCount(): Int = sources.size
    }
}
