package flipboard.gui.section

/**
 * Page shown inside a carousel that is told when it becomes the active page.
 */
interface CarouselPage {
    /**
     * Called with true when this page becomes the active carousel page, and false when it stops
     * being active.
     */
    fun setCarouselPageActive(active: Boolean)
}
