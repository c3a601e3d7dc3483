/*
 * Builds a vertical list of places to flip content into: the user's magazines first, then their
 * community groups once these load. The constructor fills one mutable list with a header, the
 * user's magazines minus any with excludeRemoteId, and a create-magazine row, and shows it at
 * once. It then requests community groups on an IO thread and, on the main thread, appends a
 * groups header and the groups to the same list. The adapter reads that shared list, and each
 * item's type picks its view holder. Tapping a magazine row calls flipInTo, unless a community
 * first needs a public profile or a confirmed email.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.Magazine
import flipboard.service.AlertDialogs
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.ImageLoader
import flipboard.util.activity
import flipboard.util.bindTo
import rx.schedulers.Schedulers

/**
 * excludeRemoteId is filtered out of both lists and is also handed to the create-magazine row.
 * flipInTo receives the magazine the user taps.
 */
class FlipUIPresenter(private val activity: FlipboardActivity, excludeRemoteId: String?, private val flipInTo: (Magazine) -> Unit) {
    // type is also used as the adapter's view type
    private sealed class FlipUIItemView(val type: Int) {
        class FlipUIHeader(val title: String) : FlipUIItemView(0)
        /**
         * title carries excludeRemoteId, so it may be null, and it is passed on to the
         * create-magazine screen.
         */
        class FlipUICreateMagazine(val title: String?) : FlipUIItemView(1)
        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(2)
    }

    val contentView = RecyclerView(activity)
    private val adapter = FlipUIAdapter()
    /**
     * After init this is the same list object as newItems, so the later appends change it in
     * place.
     */
    private var items: List<FlipUIItemView> = listOf()

    private inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 0: header, 1: create magazine, anything else: magazine
            return when (viewType) {
                0 -> FlipUIHeaderViewHolder(parent)
                1 -> FlipUICreateMagazineViewHolder(parent)
                else -> FlipUIItemViewHolder(parent, flipInTo)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FlipUIHeaderViewHolder) {
                // The cast holds because getItemViewType gave this position's type, and
                // onCreateViewHolder chose the holder class from that type.
                holder.bind(items[position] as FlipUIItemView.FlipUIHeader)
            } else if (holder is FlipUICreateMagazineViewHolder) {
                holder.bind(items[position] as FlipUIItemView.FlipUICreateMagazine)
            } else if (holder is FlipUIItemViewHolder) {
                holder.bind(items[position] as FlipUIItemView.FlipUIItem)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun getItemCount() = items.size
    }

    init {
        contentView.layoutManager = LinearLayoutManager(contentView.activity, LinearLayoutManager.VERTICAL, false)
        contentView.adapter = adapter

        val newItems = ArrayList<FlipUIItemView>().apply {
            add(FlipUIItemView.FlipUIHeader(activity.resources.getString(R.string.magazines)))
            // A magazine is dropped only when its remoteid equals excludeRemoteId, so a null
            // excludeRemoteId removes only magazines whose remoteid is also null.
            val magazines = FlipboardManager.instance.user.allMagazines.filter { it.remoteid != excludeRemoteId }

            addAll(magazines.map {
                FlipUIItemView.FlipUIItem(it)
            })
            // The create row sits last for now, but the group rows added later go after it.
            add(FlipUIItemView.FlipUICreateMagazine(excludeRemoteId))
        }

        items = newItems
        adapter.notifyDataSetChanged()

        // The request runs on an IO thread. Its result is handled on the main thread, where the
        // list and adapter may be touched, and all of that work happens in doOnNext.
        FlipboardManager.instance.flapClient.client
                .getUserCommunityGroups(FlipboardManager.instance.user.uid)
                .subscribeOn(Schedulers.io())
                .bindTo(contentView)
                .observeOnMain()
                .doOnNext {
                    val memberships: List<Magazine>? = it.communities?.filter {
                        it.remoteid != excludeRemoteId
                    }

                    // A null or empty result leaves the list unchanged, so no groups header
                    // appears without groups under it.
                    if (memberships == null || memberships.isEmpty()) return@doOnNext

                    // For example, two magazines give [header, mag, mag, create], and one group
                    // then makes [header, mag, mag, create, GROUPS, group].
                    newItems.add(FlipUIItemView.FlipUIHeader(activity.resources.getString(R.string.profile_metric_groups_plural).toUpperCase()))
                    newItems.addAll(memberships.map {
                        FlipUIItemView.FlipUIItem(it)
                    })

                    // The adapter already reads this same list object, so notifyDataSetChanged is
                    // the step that makes it redraw with the new rows.
                    items = newItems
                    adapter.notifyDataSetChanged()
                }
                .subscribe(EmptySubscriber())
    }

    companion object {
    }

    private class FlipUIHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)) {
        private val headerTextView: TextView by bindView(R.id.flip_ui_header_text)

        fun bind(header: FlipUIItemView.FlipUIHeader) {
            headerTextView.text = header.title
        }
    }

    /**
     * Image, colours, texts and the click listener are set once when the holder is built. bind
     * only swaps the title used on click.
     */
    private class FlipUICreateMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        private var title: String? = null
        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val imageView: ImageView by bindView(R.id.flip_ui_item_image)

        init {
            val activity = itemView.activity
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_badge_add))
            imageView.setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.brand_red))
            imageView.setBackgroundResource(R.drawable.create_magazine_background)

            titleTextView.text = activity.getString(R.string.create_new_magazine)
            descriptionTextView.text = activity.getString(R.string.make_a_magazine_for_collecting_title)

            // The title is read when the row is clicked, so a recycled holder uses the value it
            // was most recently bound with.
            itemView.setOnClickListener {
                CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.Magazine, false, "flip_ui", 2732, title)
            }

        }

        fun bind(magazineCreateItem: FlipUIItemView.FlipUICreateMagazine) {
            title = magazineCreateItem.title
        }
    }

    private class FlipUIItemViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val backgroundImageView: ImageView by bindView(R.id.flip_ui_item_image)

        /**
         * bind runs on every reuse of the holder, so the click listener is replaced each time and
         * captures this row's magazine.
         */
        fun bind(flipUIItem: FlipUIItemView.FlipUIItem) {
            val activity = itemView.activity

            val magazine = flipUIItem.magazine

            titleTextView.text = magazine.title
            descriptionTextView.text = magazine.magazineVisibility.toString()
            backgroundImageView.apply {
                setBackgroundColor(activity.getColorCompat(R.color.brand_red_dark))
                ImageLoader.get(activity).load(magazine.image).into(this)
            }

            itemView.setOnClickListener {
                // Only community feeds go through these checks; every other magazine goes straight
                // to flipInTo.
                if (magazine.feedType == "community") {
                    val user = FlipboardManager.instance.user
                    val service = user.getAccountForService("flipboard")?.userService

                    // The private-profile check runs first, so a user with a private profile never
                    // reaches the email check.
                    if (user.privateProfile) {
                        AlertDialogs.showMakeProfilePublicAlert(activity, "flip")
                        return@setOnClickListener
                    }

                    // Without a flipboard account service the email check is skipped and the flip
                    // goes ahead.
                    if (service != null && !service.confirmedEmail) {
                        AlertDialogs.showEmailConfirmationAlert(activity, magazine.remoteid, magazine.title, service.email, "flip", "flip_ui")
                        return@setOnClickListener
                    }
                }
                flipInTo(magazine)
            }
        }
    }
}
