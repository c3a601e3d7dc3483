/*
 * Wraps one Magazine as the item a grid tile binds to.
 */
package flipboard.gui.section.component

import flipboard.model.Magazine

class CommunityItem(val magazine: Magazine)
