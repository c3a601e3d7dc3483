/*
 * A JSON-mapped table-of-contents section keyed by remoteid. It holds display, author-relationship
 * and subsection fields. JSON keys with no matching field are kept in _more through the
 * UnknownElementsHolder methods. A title change is announced on sectionTitleBus.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean
import flipboard.json.UnknownElementsHolder

class TocSection(remoteid: String) : JsonBean(), UnknownElementsHolder {

    var sectionTitle: String? = null

    var imageUrl: String?
        get() = image?.image
        set(imageUrl) {
            // Setting the URL replaces the whole Image with one that holds only the URL. The
            // getter reads back image?.image, so it is null while there is no image.
            this.image = Image(null, imageUrl, null, null, null)
        }

    var tag: String? = null
    var description: String? = null
    var prominenceOverrideType: String? = null
    var image: Image? = null
    var userid: String? = null
    var remoteid: String = remoteid
    var service: String? = null
    val version = -1
    var boardId: String? = null
    var isBlockingAuthor: Boolean = false
    var isFollowingAuthor: Boolean = false
    var feedType: String? = null
    var subsections: List<TopicInfo> = emptyList()
    val rootTopic: TopicInfo? = null
    val magazines: List<FeedSectionLink> = emptyList()
    var isLibrarySection: Boolean = false

    /**
     * The JSON key is "private", which is a Kotlin keyword, so the property needs a different name
     * and an explicit serialized name.
     */
    @SerializedName("private") var _private: Boolean = false
    var _more: Map<String, Any>? = null

    var title: String? = null
        set(value) {
            // Posts only when the value really changes, so assigning the same title again does not
            // notify listeners.
            if (field != value) {
                field = value
                sectionTitleBus.post(this)
            }
        }

    override fun getUnknownElements(): Map<String, Any>? {
        return _more
    }

    override fun setUnknownElements(unknownElements: Map<String, Any>?) {
        _more = unknownElements
    }
}
