/*
 * Holds three ad flags, visible, clickable and tracked, all true by default.
 */
package flipboard.ads

class AdVisibilityFlags(val visible: Boolean = true, val clickable: Boolean = true, val tracked: Boolean = true)
