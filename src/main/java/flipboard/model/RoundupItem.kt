/*
 * A post item built from the same parts, taking sourceUrl last.
 */
package flipboard.model

class RoundupItem<T>(
    core: ItemCore<T>,
    author: AuthorCore,
    postItemCore: PostItemCore<T>,
    sourceUrl: String
) : PostItem<T>(core, sourceUrl, author, postItemCore)
