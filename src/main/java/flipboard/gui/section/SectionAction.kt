package flipboard.gui.section

/**
 * The label may be null; doAction runs when the action is chosen.
 */
internal class SectionAction(
        val actionName: String,
        /**
         * Gets the label to use for the action.
         *
         * @return  the label to use for the action.
         */
        val label: String?,
        /**
         * Gets the index of the action.
         *
         * @return  the index of the action.
         */
        val index: Int,
        /**
         * Gets the action to take for this item.
         *
         * @return  the action to take for this item.
         */
        val doAction: () -> Unit) : SectionItem(1)
