/*
 * An Rx map step that turns an ad query result into its ad list.
 */
package flipboard.service

import flipboard.model.Ad
import flipboard.model.FlintObject
import rx.functions.Func1

object AdsExtractor : Func1<FlintObject, List<Ad>> {
    override fun call(flintObject: FlintObject): List<Ad> = flintObject.ads
}
