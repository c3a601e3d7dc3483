/*
 * Draws a square tile for a magazine, a group item or a table-of-contents section. The tile has a
 * background image, a title and subtitle at the top, an options icon in the top end corner, and
 * type and private icons in the bottom end corner. onMeasure sizes the children in dependency
 * order, so later measurements can subtract the space taken by earlier ones. onLayout stacks the
 * children using the sizes returned by each layout call. Each of the three data-specific bind
 * methods sets image, text and icon visibility again, so visible state from an earlier bind does
 * not carry over.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.section.component.CommunityItem
import flipboard.gui.section.component.CommunityRow
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.util.ImageLoader
import kotlin.math.max

/**
 * Square tile that shows a magazine, a group or a smart section.
 */
class MagazineTileView @JvmOverloads constructor(context: Context) :
        MarginViewGroup(context) {

    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
    val titleTextView: TextView by bindView(R.id.magazine_tile_title)
    private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)
    private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
    private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
    private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
    private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is read, and both dimensions get an EXACTLY spec of that width, so the
        // tile is square: a 300px width gives 300x300 whatever the height spec says.
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        val measureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

        measureChildNoMargins(backgroundImageView, measureSpec, measureSpec)
        measureChildNoMargins(optionsIconView, measureSpec, measureSpec)
        // The options icon is measured before the title because its width with margins is passed
        // as used width, which keeps the title from running under it.
        measureChildWithMargins(titleTextView, measureSpec, optionsIconView.widthWithMargins, measureSpec, 0)

        measureChildNoMargins(iconsSpacerView, measureSpec, measureSpec)
        measureChildNoMargins(typeIconView, measureSpec, measureSpec)
        measureChildNoMargins(privateIconView, measureSpec, measureSpec)
        // The icons are measured before this line, so the subtitle gets the height left after the
        // title and the taller bottom icon; e.g. a title of 40 and icons of 24 and 20 use 64,
        // leaving 236 on a 300 tile.
        val verticalUsed = titleTextView.heightWithMargins + max(typeIconView.heightWithMargins, privateIconView.heightWithMargins)
        measureChildWithMargins(subtitleTextView, measureSpec, 0, measureSpec, verticalUsed)

        super.onMeasure(measureSpec, measureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Despite their names, paddingRight and paddingBottom hold the right and bottom edges of
        // the content area in local coordinates; e.g. a width of 300 with right padding 8 gives
        // 292.
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = r - l - paddingRight
        val paddingBottom = b - t - paddingBottom

        layoutCentered(backgroundImageView, paddingLeft, paddingTop, paddingRight, paddingBottom)
        // The value returned for the options icon is subtracted from the right edge, which gives
        // the end bound that the title must stay within.
        val topRight = paddingRight - optionsIconView.layoutHorizontalEnd(paddingRight, paddingTop, paddingBottom, Gravity.TOP)
        // The title's returned height plus the top padding becomes the subtitle's top, so the
        // subtitle sits directly below the title.
        titleTextView.layoutVerticalTop(paddingTop, paddingLeft, topRight, Gravity.START).plus(paddingTop).let {
            subtitleTextView.layoutVerticalTop(it, paddingLeft, paddingRight, Gravity.START)

            // The bottom icons are placed right to left: the spacer takes the corner, the type
            // icon ends where the spacer begins, and the private icon ends at the type icon's
            // start.
            val bottomRightOffsetX = paddingRight - iconsSpacerView.layoutHorizontalEnd(paddingRight, paddingTop, paddingBottom, Gravity.BOTTOM)
            val typeIconWidth = typeIconView.layoutHorizontalEnd(bottomRightOffsetX, paddingTop, paddingBottom, Gravity.BOTTOM)
            privateIconView.layoutHorizontalEnd(bottomRightOffsetX - typeIconWidth, paddingTop, paddingBottom, Gravity.BOTTOM)
        }
    }

    fun bindGridItem(magazineGridItem: CommunityRow, showPrivacy: Boolean, showOptions: Boolean, defaultDrawableResId: Int) {
        // Row kinds other than MagazineRow and TocRow fall to the empty branch and leave the
        // tile's current content untouched.
        when (magazineGridItem) {
            is CommunityRow.MagazineRow -> bindMagazine(magazineGridItem.magazine, showPrivacy, showOptions, defaultDrawableResId)
            is CommunityRow.TocRow -> bindSection(magazineGridItem.boardInfo, showOptions, defaultDrawableResId)
            else -> {}
        }
    }

    /**
     * Group tiles never show the privacy or type icons and always have an empty subtitle; only the
     * options icon follows its flag.
     */
    fun bindGroupItem(groupItem: CommunityItem, showOptions: Boolean, defaultDrawableResId: Int) {
        val magazineData = groupItem.magazine
        backgroundImageView.reset()

        ImageLoader.get(context)
                .placeholder(defaultDrawableResId)
                .load(magazineData.image)
                .into(backgroundImageView)

        privateIconView.visibility = GONE
        typeIconView.visibility = GONE

        subtitleTextView.text = ""
        titleTextView.text = magazineData.title
        optionsIconView.visibility = if (showOptions) View.VISIBLE else GONE
    }

    private fun bindMagazine(magazine: Magazine, showPrivacy: Boolean, showOptions: Boolean, defaultDrawableResId: Int) {
        backgroundImageView.reset()

        ImageLoader.get(context)
                .placeholder(defaultDrawableResId)
                .load(magazine.image)
                .into(backgroundImageView)

        // Both icons and the subtitle are cleared first because only the showPrivacy branch sets
        // them again.
        privateIconView.visibility = GONE
        typeIconView.visibility = GONE

        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (showPrivacy) {
            // The private icon shows exactly when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) GONE else View.VISIBLE

            // magazines owned by someone else are shown as groups with the owner's byline
            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                // A magazine with a null author also reaches this branch, unless the current
                // user's id is null too.
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                // When the author has no display name, the subtitle is set to null rather than
                // left empty.
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null) Format.format(resources.getString(R.string.toc_magazine_byline), magazine.author.authorDisplayName) else null
            }
        }

        optionsIconView.visibility = if (showOptions) View.VISIBLE else GONE
    }

    private fun bindSection(section: TocSection, showOptions: Boolean, defaultDrawableResId: Int) {
        backgroundImageView.reset()

        // The image comes from the current user's own section with the same remote id; if no such
        // section is found, image is null.
        val sectionModel = FlipboardManager.instance.user.findSection(section.remoteid)
        val tocItem = sectionModel?.tocItem
        val image = tocItem?.availableImage

        ImageLoader.get(context)
                .placeholder(defaultDrawableResId)
                .load(image)
                .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = section.title
        // Sections always show the private icon. The smart icon is set even when hidden, and it
        // shows only for sections with a root topic.
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else GONE
        typeIconView.setImageResource(R.drawable.ic_smart_small)
        optionsIconView.visibility = if (showOptions) View.VISIBLE else GONE
    }

}
