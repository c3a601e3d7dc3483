package flipboard.toolbox.events

import rx.Observable
import rx.subjects.PublishSubject

class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {
    private val subject = PublishSubject.create<T>().toSerialized()!!

    /** Send an event to all event listeners.  */
    fun post(message: T) {
        subject.onNext(message)
    }

    /** Returns an Observable that will receive events on subscribe.  */
    fun events(): Observable<T> = subject.onBackpressureBuffer()

    /**
     * Filters by the message enum; with no arguments nothing passes.
     */
    fun eventsFor(vararg messages: M): Observable<T> = events().filter { it.message in messages }

    abstract class Message<M : Enum<*>>(val message: M)
}
