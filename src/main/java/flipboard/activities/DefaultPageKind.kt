package flipboard.activities

/** A "default" page has no particular kind and doesn't have any label. */
class DefaultPageKind : PageKind(0, null)
