/*
 * Divider entry with view type 4 and no per-item data.
 */
package flipboard.curatedpackage

class DividerItem : PackageItem(4, null)
