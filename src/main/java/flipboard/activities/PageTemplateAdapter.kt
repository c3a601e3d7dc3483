/*
 * Lists every section page template, one row per template, showing its name, its description, a
 * note when it does not fit this screen, and one or two previews. The row count comes from the
 * full template list. A lazily computed subset, filtered by the content view's size in dp, decides
 * which rows get the note and which availability flag the previews receive. Clicking a row pushes
 * a TemplatePreviewFragment over the activity content.
 */
package flipboard.activities

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout

import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/** A BaseAdapter to list all section templates.  */
class PageTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates: List<SectionPageTemplate> = SectionTemplates.templates
    /**
     * Computed on first access, which happens in getView, so the content view size is read at that
     * point rather than when the adapter is built. Pixels are divided by density and truncated: a
     * 1080 by 1920 px view at density 3.0 gives 360 by 640.
     */
    private val availableTemplates: List<SectionPageTemplate> by lazy {
        val density = activity.resources.displayMetrics.density
        SectionTemplates.filterTemplates((activity.contentView.width / density).toInt(),
                (activity.contentView.height / density).toInt())
    }
    private val itemSpacing: Int = activity.resources.getDimensionPixelSize(R.dimen.item_space)

    override fun getCount(): Int = templates.size

    override fun getItem(i: Int): Any = getTemplate(i)

    fun getTemplate(i: Int): SectionPageTemplate = templates[i]

    override fun getItemId(i: Int): Long = i.toLong()

    /**
     * Builds a fresh row on every call; the recycled view argument is not used.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val template = getTemplate(i)

        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(
                container.resources.getDimensionPixelSize(R.dimen.item_space_extra),
                container.resources.getDimensionPixelSize(R.dimen.item_space_extra),
                container.resources.getDimensionPixelSize(R.dimen.item_space_extra),
                container.resources.getDimensionPixelSize(R.dimen.item_space_extra))

        val nameValue = FLStaticTextView(activity)
        nameValue.text = "Name: " + template.name
        container.addView(nameValue)

        val descriptionValue = FLStaticTextView(activity)
        descriptionValue.text = "Description: " + template.description
        container.addView(descriptionValue)

        if (!availableTemplates.contains(template)) {
            val paginationInfoValue = FLStaticTextView(activity)
            paginationInfoValue.text = "Unavailable for pagination on this device"
            container.addView(paginationInfoValue)
        }

        val previewContainer = LinearLayout(activity)
        previewContainer.orientation = LinearLayout.HORIZONTAL
        previewContainer.gravity = Gravity.CENTER_VERTICAL

        // Weights share the row width. On a phone the single preview takes all of it. On a tablet
        // the two previews split it 10 to 15, about 40% and 60% of what is left after the left
        // margin.
        var itemParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10.0f)
        previewContainer.addView(PageTemplateView(activity, template, true, availableTemplates.contains(template)), itemParams)

        if (FlipboardManager.instance.isTablet) {
            itemParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15.0f)
            itemParams.leftMargin = itemSpacing
            previewContainer.addView(PageTemplateView(activity, template, false, availableTemplates.contains(template)), itemParams)
        }

        container.addView(previewContainer)
        return container
    }

    /**
     * Back removes the preview again because the transaction is added to the back stack.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val template = getTemplate(i);
        activity.supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, TemplatePreviewFragment(template))
                .addToBackStack(null)
                .commit();
    }
}
