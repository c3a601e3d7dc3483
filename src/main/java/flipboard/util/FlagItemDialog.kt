/*
 * Runs when a flag dialog is answered. Confirming applies local effects first, then starts the
 * report request on the IO scheduler without waiting for it, then calls positiveListener.
 * Declining or cancelling only calls negativeListener.
 */
package flipboard.util

import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.events.LoggingSubscriber
import rx.Observable
import rx.schedulers.Schedulers

/**
 * When the user confirms the flag dialog, this optionally hides the item, posts a flagged-item
 * event and reports the item (or magazine) to the server.
 */
internal class FlagItemDialog(
        private val hideItem: Boolean,
        private val item: FeedItem,
        private val section: Section,
        private val flagReason: String,
        private val positiveListener: View.OnClickListener?,
        private val negativeListener: View.OnClickListener?
) : DialogListenerAdapter() {

    override fun onPositiveClick(dialog: DialogFragment) {
        if (hideItem) {
            FlipboardManager.instance.user.hideItemUrl(item)
        }

        // This is posted before the server call, so listeners on itemActionBus learn of the flag
        // even if the report later fails.
        FlipboardManager.instance.user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.FLAGGED_ITEM, item))

        // The section the item names for reports takes priority; the current section's remote id
        // is used only when that is null.
        var sectionId = item.sectionIdToReportWhenFlagged
        if (sectionId == null) {
            sectionId = section.remoteId
        }
        val socialId = item.socialId
        val baseResponseObservable: Observable<FlipboardBaseResponse>

        // A section cover is reported as a magazine by section id alone. Other items are reported
        // by social id, section id and source URL.
        if (item.isSectionCover) {
            baseResponseObservable = FlipboardManager.instance.flapClient.client.flagMagazine(sectionId, flagReason)
        } else {
            // In a community section the given flagReason is replaced by the fixed reason
            // reportGroupPost.
            baseResponseObservable = FlipboardManager
                    .instance
                    .flapClient
                    .client
                    .flagItem(socialId, sectionId, item.sourceURL, if (section.isCommunity) "reportGroupPost" else flagReason)
        }

        // subscribe starts the request, and the response only drives log lines, so neither
        // listener depends on the outcome.
        baseResponseObservable
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    if (it.success) {
                        SocialHelper.log.info("successfully flagged item %s ", socialId!!)
                    } else {
                        Log.MAIN.warn("failed to flag %s ", socialId!!)
                    }
                }
                .doOnError { Log.MAIN.warn("failed to flag %s ", socialId!!) }
                .subscribe(LoggingSubscriber())
        // This is called with a null view as soon as the request has started, not when it
        // completes.
        positiveListener?.onClick(null)
    }

    override fun onNegativeClick(dialog: DialogFragment) {
        negativeListener?.onClick(null)
    }

    /**
     * Cancelling the dialog is handled the same as a negative answer.
     */
    override fun onCancel(dialog: DialogFragment) {
        negativeListener?.onClick(null)
    }
}
