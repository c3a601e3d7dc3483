/*
 * Wraps one optional tap-to-expand metric value, which is null when omitted.
 */
package flipboard.model

class ValidAdMetrics(val tapToExpand: String? = null)
