/*
 * Shared top-level logger for this package, tagged "section_view_fragment".
 */
package flipboard.gui.section

import flipboard.util.Log

val log = Log.getLog("section_view_fragment")
