/*
 * Pushes every FeedItem from a LineIterator into an Rx emitter and then completes; cancelling the
 * subscription closes the iterator.
 */
package flipboard.service

import flipboard.json.LineIterator
import flipboard.model.FeedItem
import rx.Emitter

internal class JsonItemEmitter(private val iterator: LineIterator<FeedItem>) : (Emitter<FeedItem>) -> Unit {
    override fun invoke(emitter: Emitter<FeedItem>) {
        emitter.setCancellation {
            iterator.close()
        }
        while (iterator.hasNext()) {
            emitter.onNext(iterator.next())
        }
        emitter.onCompleted()
    }
}
