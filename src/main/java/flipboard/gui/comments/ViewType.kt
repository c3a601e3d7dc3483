/*
 * Row kinds a comment list can show, such as headers, comments and overflows.
 */
package flipboard.gui.comments

enum class ViewType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    QUOTE,
    THREAD_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    COMMENT,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES
}
