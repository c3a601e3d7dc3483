/*
 * Wraps a clickable item with ad and click data, typed native-ad, reusing the wrapped item's core
 * and source URL.
 */
package flipboard.model

class NativeAdItem<T, R>(
    val item: ValidClickableItem<T>,
    val flintAd: R,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : ValidClickableItem<T>("native-ad", item.core, item.sourceUrl)
