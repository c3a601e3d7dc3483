package flipboard.gui.board

import flipboard.util.Log

/**
 * Shared logger for the home carousel pager code.
 */
val homeCarouselLog = Log.getLog("home carousel pager")
