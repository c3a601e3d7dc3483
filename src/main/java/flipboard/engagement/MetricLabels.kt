/*
 * Uses a metric's own name, else a count-pluralized type label.
 */
package flipboard.engagement

import flipboard.model.Metric

val Metric.displayLabel: String
    get() = displayName ?: MetricValueFormatter.getMetricDisplayName(type, this.raw)
