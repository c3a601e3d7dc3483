package flipboard.model

import flipboard.json.JsonBean

data class UserService(
        val email: String? = null,
        // Public facing name to use for this service (often full name)
        var name: String? = null,
        val profileURL: String? = null,
        // Service's user id needed for authentication (often in email format).
        val remoteid: String?,
        // Screen name used on the external service
        var screenname: String? = null,
        // service - (string) authentication provider:
        //           com.twitter, com.facebook, com.flipboard, com.google, com.weibo, com.renren
        val service: String? = null,
        // Flipboard's user id.
        val userid: String? = null,
        val subscriptionLevel: String?,
        val subscriptionLevelDisplayName: String?,
        var confirmedEmail: Boolean = false,
        // number of MS from epoch
        val createdTime: Long = 0,
        /**
         * array of cookies to set for an original source
         */
        val cookies: List<Cookie>?,
        var profileImage: Image? = null,
        val profileSection: FeedSection?,
        var allowedToSubscribe: Boolean = true,
        var description: String? = null,
        val links: List<WebLink>?) : JsonBean() {
    /**
     * Reading gives null when there is no profile image.
     */
    var profileImageUrl: String?
        get() = profileImage?.image
        set(url) {
            // Setting replaces the whole profileImage with a new one that holds only this URL. Any
            // other fields of the earlier image are dropped.
            profileImage = Image(url, null, null, null, null)
        }
}
