package flipboard.toolbox.events

import rx.Observable
import rx.subjects.PublishSubject

class EventRelay<T> {
    /**
     * Serialized so post may be called from several threads without breaking the subject's
     * ordering contract.
     */
    private val subject = PublishSubject.create<T>().toSerialized()!!

    /** Send an event to all event listeners.  */
    fun post(event: T) {
        subject.onNext(event)
    }

    /** Returns an Observable that will receive events on subscribe.  */
    fun events(): Observable<T> = subject.onBackpressureBuffer()
}
