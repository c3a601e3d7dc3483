package flipboard.model

/**
 * A row of the suggested searches list: a recent or trending search, or the header above them.
 */
class SuggestedSearchItem(val itemText: String, val isHeaderTitle: Boolean, val type: String) {
    /**
     * The values for type. Both are compared by string content.
     */
    companion object {
        const val TYPE_RECENT = "recent"
        const val TYPE_TRENDING = "trending"
    }
}
