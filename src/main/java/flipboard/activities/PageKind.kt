package flipboard.activities

/** The "kind" of a page. */
sealed class PageKind(val id: Int, val label: String?)
