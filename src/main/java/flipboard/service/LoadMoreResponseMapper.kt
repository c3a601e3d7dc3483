/*
 * Used in loadMore's flatMap to turn the HTTP response body into a stream of FeedItems through
 * FeedUpdater.parseResponse.
 */
package flipboard.service

import flipboard.model.FeedItem
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Func1

internal object LoadMoreResponseMapper : Func1<ResponseBody, Observable<FeedItem>> {
    override fun call(responseBody: ResponseBody): Observable<FeedItem> {
        return FeedUpdater.parseResponse(responseBody)
    }
}
