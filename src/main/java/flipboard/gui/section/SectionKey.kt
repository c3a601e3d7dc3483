package flipboard.gui.section

/**
 * Identifies a section together with a timestamp.
 */
class SectionKey(
        /**
         * Gets the section id.
         *
         * @return  the section id.
         */
        val sectionId: String,
        /**
         * Gets the timestamp.
         *
         * @return  the timestamp.
         */
        val timestamp: Long)
