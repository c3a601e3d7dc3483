package flipboard.activities

/** A named page has a label where it is used. */
class NamedPageKind(name: String?) : PageKind(1, name)
