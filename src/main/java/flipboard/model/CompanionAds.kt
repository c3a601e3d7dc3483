package flipboard.model

import flipboard.json.JsonBean

class CompanionAds(val companion_ad: Ad?) : JsonBean() {

    // Positive stored values are shifted down by one; zero and the negative INDEX_ markers are returned as is.
    var index: Int = 0
        /**
         * A stored 3 reads as 2; 0, -1, -2 and -3 read unchanged.
         */
        get () = if (field > 0) field - 1 else field
        private set

    /**
     * Only the before and after promoted item markers count; INDEX_LAST_CAROUSEL_ITEM stays inside
     * the carousel.
     */
    val isOutsideCarousel: Boolean
        get() = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM

    companion object {
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }
}
