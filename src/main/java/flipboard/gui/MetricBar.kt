/*
 * Shows a horizontal row of metric items, one per metric type, each with a name and a value. A map
 * from type to item view keeps duplicate types out and lets updates and removals find their view.
 * Selection is gated by the isSelectableMetric predicate, which addMetrics supplies. Until then
 * the default rejects everything, so clicks notify the listener but never select. Changing
 * selectedMetric pushes isSelected to every item, and each item recolours its text through its
 * setSelected override.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.engagement.displayLabel
import flipboard.engagement.MetricValueFormatter
import flipboard.model.Metric
import flipboard.resources.Resources2
import flipboard.toolbox.getColor

/**
 * A metric bar to display user's activity metrics in a profile page.
 */
class MetricBar : LinearLayout {

    /**
     * The item click handlers call this predicate at click time, so replacing it affects items
     * that were already added.
     */
    var isSelectableMetric: (String?) -> Boolean = { false }

    /**
     * Selected metric type.
     */
    var selectedMetric: String? = null
        set(value) {
            // A rejected value is ignored outright. The previous selection and the item states
            // stay unchanged.
            if (isSelectableMetric(value)) {
                field = value
                metricViews.forEach { entry ->
                    val metricType = entry.key
                    val metricView = entry.value
                    // Exactly the item whose type equals the new value is selected, and every
                    // other item is cleared.
                    metricView.isSelected = value == metricType
                }
            }
        }

    /**
     * Listener to invoke when a metric item is clicked.
     */
    var onMetricClickListener: ((metricType: String) -> Unit)? = null

    /**
     * Changing either colour only takes effect on an item's next setSelected call.
     */
    var selectedTextColor = getColor(context, Resources2.ColorRes.black)
    var unselectedTextColor = getColor(context, Resources2.ColorRes.gray_light)

    private val metricViews = mutableMapOf<String, MetricItemView>()

    constructor(context: Context) : super(context) {
        orientation = LinearLayout.HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = LinearLayout.HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = LinearLayout.HORIZONTAL
    }

    /**
     * Create a MetricItemView and add it to the MetricBar.
     */
    private fun addMetricItemView(metricType: String, label: String?, value: String?) {
        // A type that is already present is skipped, so re-adding does not refresh its label or
        // value. Use updateMetric for that.
        if (!metricViews.contains(metricType)) {
            val metricView = MetricItemView(context)
            metricView.apply {
                bindType(metricType)
                setNameAndValue(label, value)
            }
            addView(metricView)
            metricViews.put(metricType, metricView)
        }
    }

    fun addMetricItemView(metric: Metric) {
        // A metric without a type has no map key, so it is silently dropped.
        metric.type?.let { type ->
            addMetricItemView(type, metric.displayLabel, metric.value)
        }
    }

    fun removeMetricItemView(metricType: String) {
        if (metricViews.contains(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * Update the name and value of the item view matching the metric's type.
     */
    fun updateMetric(metric: Metric): Unit? {
        // The result is null when no item exists for the metric's type, which lets callers tell
        // whether anything was updated.
        return metricViews[metric.type]?.let { metricView ->
            metricView.setNameAndValue(metric.displayLabel, metric.value)
        }
    }

    /**
     * Update the name and value of the item view for a metric type from a count.
     */
    fun updateMetricValue(metricType: String, value: Int): Unit? {
        // The count becomes the value text verbatim. For example, 5 shows "5", with a display name
        // that MetricValueFormatter derives from the type and count.
        return metricViews[metricType]?.let { metricView ->
            metricView.setNameAndValue(MetricValueFormatter.getMetricDisplayName(metricType, value), value.toString())
        }
    }

    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        // The predicate is set before the items are added, so every item reads the new rule from
        // its first click.
        this.isSelectableMetric = isSelectableMetric
        metrics.forEach { metric ->
            addMetricItemView(metric)
        }
    }

    /**
     * Individual metric views corresponding to one metric item in the bar.
     */
    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(Resources2.Id.metric_name)
        private val valueTextView: TextView by bindView(Resources2.Id.metric_value)

        init {
            LayoutInflater.from(context).inflate(Resources2.Layout2.profile_metric_bar_item, this)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(Resources2.Drawables.rich_item_grey_selector)
        }

        fun bindType(metricType: String) {
            // Every click reaches onMetricClickListener, even when the predicate rejects the type.
            // The selection changes only when the predicate accepts it.
            setOnClickListener {
                if (isSelectableMetric(metricType)) {
                    selectedMetric = metricType
                    isSelected = true
                }
                onMetricClickListener?.invoke(metricType)
            }
            // The initial state matches any selection that was made before this item existed.
            isSelected = metricType == selectedMetric
        }

        fun setNameAndValue(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        /**
         * The text colours follow the selected state, so any path that sets isSelected, including
         * the bar's selectedMetric setter, also recolours the item.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val color = if (selected) {
                selectedTextColor
            } else {
                unselectedTextColor
            }
            nameTextView.setTextColor(color)
            valueTextView.setTextColor(color)
        }
    }
}
