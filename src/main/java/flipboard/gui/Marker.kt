/*
 * Declares a marker interface with no members.
 */
package flipboard.gui

interface Marker
