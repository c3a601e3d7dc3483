/*
 * Content-free package entry with view type 1 and a null second argument.
 */
package flipboard.curatedpackage

class ActionsItem : PackageItem(1, null)
