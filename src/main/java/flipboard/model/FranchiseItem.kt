package flipboard.model

/**
 * Always built with type "group"; items holds the grouped children.
 */
open class FranchiseItem<T>(
	core: ItemCore<T>,
	val title: String?,
	val items: List<ValidItem<T>>,
	val sectionLink: ValidSectionLink?,
	val numbered: Boolean,
	val description: String?,
	val style: String?

) : ValidItem<T>("group", core)
