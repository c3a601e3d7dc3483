/*
 * An Rx side-effect step that fails the stream when a query result has null or no ads.
 */
package flipboard.service

import flipboard.model.FlintObject
import rx.functions.Action1

object AdsValidator : Action1<FlintObject> {
    override fun call(flintObject: FlintObject) {
        if (flintObject.ads == null || flintObject.ads.isEmpty()) {
            throw RuntimeException("No ads in result object")
        }
    }
}
