/*
 * A search list row pairing a Section with one of its posts, view type 9.
 */
package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

internal class PostResultItem(val section: Section, val postItem: PostItem<FeedItem>) : SearchListItem(9)
