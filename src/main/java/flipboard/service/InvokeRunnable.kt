/*
 * Adapts a Kotlin function to Runnable, discarding whatever the function returns.
 */
package flipboard.service

internal class InvokeRunnable(private val action: () -> Any?) : Runnable {
    override fun run() {
        action()
    }
}
