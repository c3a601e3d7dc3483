/*
 * One bag board row; only isSelected is mutable, toggled in place.
 */
package flipboard.bagBoard

import flipboard.model.Image

class BagBoardSource(val remoteId: String, val title: String, val subtitle: String?, val image: Image?, val isEnabled: Boolean, var isSelected: Boolean = false)
