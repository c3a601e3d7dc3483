/*
 * RecyclerView adapter showing a header row followed by one row per similar story. Position 0 uses
 * view type 0 and HeaderViewHolder. Every later position uses StoryViewHolder and maps to
 * items[position - 1]. Tapping a story opens it from the section and logs an enter event.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.resources.R
import flipboard.service.Section
import flipboard.usage.UsageEvents
import flipboard.util.ActivityBinder

internal class SimilarStoriesAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) HeaderViewHolder(parent) else StoryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is StoryViewHolder) {
            return
        }

        // Shifted by one for the header; e.g. adapter position 1 shows items[0].
        val item = items[position - 1]
        holder.storyTitle.text = item.strippedTitle

        // An author section title containing the fixed host string is discarded. In that case, or
        // when the title is null, the host name from SectionCoverUtils is used.
        val defaultPublisherName = item.authorSectionLink?.title?.takeUnless { it.contains("cdn.feedapp.example") }
        holder.storyPublisher.text = defaultPublisherName ?: SectionCoverUtils.getHostDisplayName(item)

        holder.similarStoryView.setOnClickListener {
            val validItem = item.toValidItem()
            if (validItem != null) {
                val binder = ActivityBinder.findActivity(holder.similarStoryView)
                SectionItemOpener.openItemFromFeed(validItem, section, 0, binder,
                        false, holder.similarStoryView, "layout")
            }

            // Logged even when toValidItem returns null and nothing opens; the position passed
            // counts the header row.
            UsageEvents.instance.logEnter(section, item, position)

        }
    }

    /**
     * One extra row for the header, so an empty list still shows it.
     */
    override fun getItemCount() = items.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)) {
        val storyTitle: TextView by bindView(R.id.similar_story_title)
        val storyPublisher: TextView by bindView(R.id.similar_story_publisher)
        val similarStoryView: View by bindView(R.id.similar_story_view)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false))
}
