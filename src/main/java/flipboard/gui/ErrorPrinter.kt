/*
 * Rx error action that only prints the throwable's stack trace.
 */
package flipboard.gui

import rx.functions.Action1

object ErrorPrinter : Action1<Throwable> {
    override fun call(t: Throwable) {
        t.printStackTrace()
    }
}
