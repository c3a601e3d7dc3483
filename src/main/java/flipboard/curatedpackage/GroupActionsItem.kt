/*
 * View type 3 entry holding the section link its see-more opens.
 */
package flipboard.curatedpackage

import flipboard.model.ValidSectionLink

class GroupActionsItem(val sectionLink: ValidSectionLink) : PackageItem(3, null)
