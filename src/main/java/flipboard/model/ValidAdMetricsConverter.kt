/*
 * Converts AdMetricValues into ValidAdMetrics, carrying over only its tap_to_expand value.
 */
package flipboard.model

fun AdMetricValues.toValidAdMetrics() = ValidAdMetrics(tap_to_expand)
