/*
 * Builds a clickable item typed post, forwarding author and post members by delegation to the
 * given cores.
 */
package flipboard.model

open class PostItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    author: AuthorCore,
    postItemCore: PostItemCore<T>
) : ValidClickableItem<T>("post", core, sourceUrl),
    AuthorInterface by author,
    PostItemInterface<T> by postItemCore
