/*
 * Converts a FeedSectionLink into a ValidSectionLink, returning null when it has no remote id. A
 * missing type becomes TYPE_UNKNOWN and the image is validated; every other field is copied as it
 * stands.
 */
package flipboard.model

fun FeedSectionLink.toValidSectionLink() : ValidSectionLink? {
    return remoteid?.let {
        val type = this.type ?: ValidSectionLink.TYPE_UNKNOWN
        val feedType = this.feedType
        val title = this.title
        val description = this.description
        val image = this.image?.toValidImage()
        val service = this.service
        val private = this._private
        val referringText = this.referringText
        val referringTextLoc = this.referringTextLoc
        ValidSectionLink(
                it, type, feedType, title, description, image, service, private, referringText, referringTextLoc
        )
    }
}
