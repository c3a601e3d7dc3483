package flipboard.toolbox

import flipboard.toolbox.events.EventRelay
import rx.Observable

/**
 * Tells listeners when the app comes to the foreground and when it goes to the background.
 */
object AppStateHelper {
    /**
     * Private, so only onAppForeground and onAppBackground can post; listeners only receive.
     */
    private val eventRelay = EventRelay<AppStateEvent>()

    val events: Observable<AppStateEvent> get() = eventRelay.events()

    fun onAppForeground() {
        eventRelay.post(AppStateEvent.Foreground)
    }

    fun onAppBackground() {
        eventRelay.post(AppStateEvent.Background)
    }

    /**
     * Sealed, so a when over these events covers both cases and needs no else branch.
     */
    sealed class AppStateEvent {
        object Foreground : AppStateEvent()
        object Background : AppStateEvent()
    }
}
