/*
 * Exposes one logger, created under the tag "paginator", as a JVM static field.
 */
package flipboard.gui.section

import flipboard.util.Log

object PaginatorLog {
    @JvmStatic
    val log = Log.getLog("paginator")
}
