package flipboard.gui.board

import flipboard.util.Log

object HomeCarouselLogs {

/**
 * Shared logger for the home carousel pager code.
 */
val homeCarouselLog = Log.getLog("home carousel pager")

/**
 * Writes the message to the home carousel log; the message is built only while that log is on.
 */
fun log(message: () -> String) {
    if (homeCarouselLog.enabled) {
        homeCarouselLog.debug("%s", message())
    }
}
}
