package flipboard.service

import net.hockeyapp.android.CrashManagerListener

/**
 * Crash report listener for exceptions saved by hand; subclasses add a description of what the
 * user was doing.
 */
open class CrashListener : CrashManagerListener()
