/*
 * Two reply targets: the whole thread or a single comment.
 */
package flipboard.gui.comments

enum class ReplyState {
    REPLY_TO_THREAD,

    REPLY_TO_COMMENT
}
