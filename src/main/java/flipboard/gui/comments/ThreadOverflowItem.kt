package flipboard.gui.comments

/**
 * The model that carries the information of how many threads are
 * hidden from view.
 */
class ThreadOverflowItem

/**
 * @param overflowCount The number of threads that were hidden.
 */
(val overflowCount: Int) : CommentListItem(ViewType.THREAD_OVERFLOW)
