/*
 * Converts service-layer objects into model objects: a Section or a FeedItem into a
 * FeedSectionLink, an Account into a Commentary, a stored blob into a Magazine, and a list of
 * FeedItems into Magazines. Each converter creates a fresh target with its no-argument constructor
 * and fills it inside apply. @JvmStatic lets Java callers invoke these as static methods.
 */
package flipboard.model.utils

import flipboard.json.getObject
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.Account
import flipboard.service.DatabaseHandler
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section

object ConversionHelper {

    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, type: String?): FeedSectionLink {
        return FeedSectionLink().apply {
            remoteid = section.remoteId
            title = section.displayTitle
            // Only the second Image argument is set, to the section's imageUrl; all other
            // arguments stay null.
            image = Image(null, section.imageUrl, null, null, null)
            _private = section.isPrivate
            isFollowingAuthor = section.isFollowingAuthor
            userID = section.userId
            // The this. prefix is needed because the parameter named type shadows the property
            // inside apply.
            this.type = type
            service = section.serviceName
        }
    }

    @JvmStatic
    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink {
        return FeedSectionLink().apply {
            remoteid = feedItem.remoteid
            title = feedItem.title
            // image stays null when the item has no availableImage or that image's image is null.
            image = feedItem.availableImage?.image?.let { Image(null, it, null, null, null) }
            _private = feedItem._private
            // remoteid here is the link's own property, already copied from the feed item.
            // isFollowingAuthor is set only when the current user has a matching section;
            // otherwise it keeps its default.
            val section = FlipboardManager.instance.user.findSection(remoteid)
            if (section != null) {
                isFollowingAuthor = section.isFollowingAuthor
            }
            userID = feedItem.userid
            description = feedItem.description
            type = feedItem.feedType
            service = feedItem.service
        }
    }

    @JvmStatic
    private fun feedItemToAuthor(item: FeedItem): Author = Author().apply {
        authorUsername = item.authorUsername
        authorDisplayName = item.authorDisplayName
        authorImage = item.authorImage
        userid = item.userid
    }

    @JvmStatic
    fun accountToCommentary(commentaryType: String, text: String?, account: Account) = Commentary().apply {
        service = account.service
        authorUsername = account.screenName
        authorDisplayName = account.name
        userid = account.getUserId()
        type = commentaryType
        this.text = text
        // The profile image URL goes in the first Image argument, whereas the section converters
        // fill the second.
        authorImage = Image(account.getProfileImageUrl(), null, null, null, null)
        // Integer division gives whole seconds, so 12,999 ms becomes 12.
        dateCreated = System.currentTimeMillis() / 1000
        sectionLinks = null
        commentCount = 0
    }

    /**
     * Returns null when there is no "descriptor" blob; otherwise getObject decodes the blob as a
     * Magazine.
     */
    @JvmStatic
    fun databaseHandlerToMagazine(handler: DatabaseHandler): Magazine? =
            handler.getBlob("descriptor")?.getObject(Magazine::class.java)

    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> =
        feedItemList.map { Magazine().apply {
            title = it.title
            // Only the exact, case-sensitive string "public" maps to publicMagazine; null or any
            // other value becomes privateMagazine.
            magazineVisibility = when {
                "public" == it.magazineVisibility -> MagazineVisibility.publicMagazine
                else -> MagazineVisibility.privateMagazine
            }
            remoteid = it.remoteid
            author = feedItemToAuthor(it)
            feedType = it.feedType
            image = it.image
        }}
}
