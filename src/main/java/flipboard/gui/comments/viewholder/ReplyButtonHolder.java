/*
 * Builds the reply button row of a comment thread. The constructor loads the current user's avatar
 * once, using the "flipboard" account's name and icon when it exists. bind then picks the label
 * text by row position and author, sets the Twitter badge, and installs a click handler. On click,
 * the handler starts a thread reply in the ReplyComposer, focuses its mention editor and opens the
 * soft keyboard.
 */
package flipboard.gui.comments.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.comments.ReplyComposer;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2.Dimen;
import flipboard.resources.Resources2.Id;
import flipboard.resources.Resources2.StringRes;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

public class ReplyButtonHolder extends RecyclerView.ViewHolder {

    private FLTextView replyLabel;
    private AttributionBadgeView attributionBadge;

    public ReplyButtonHolder(Context context, View view) {
        super(view);

        FLMediaView avatarView = (FLMediaView) view.findViewById(Id.global_commentary_reply_to_thread_button_avatar);
        attributionBadge = (AttributionBadgeView) view.findViewById(Id.global_commentary_reply_to_thread_button_badge);
        replyLabel = (FLTextView) view.findViewById(Id.global_commentary_reply_to_thread_button_label);

        // Without a "flipboard" account, loadAvatar still gets the view and size but null name and
        // icon, so the avatar view is set up either way.
        int avatarSize = view.getResources().getDimensionPixelSize(Dimen.content_drawer_notification_avatar);
        Account flipboardAccount = FlipboardManager.getInstance().getUser().getAccountForService("flipboard");
        if (flipboardAccount != null) {
            SectionCoverUtils.loadAvatar(context, flipboardAccount.getName(), flipboardAccount.getIcon(), avatarView,
                    avatarSize, 0);
        } else {
            SectionCoverUtils.loadAvatar(context, null, null, avatarView,
                    avatarSize, 0);
        }
    }

    public void bind(final FeedItem item, final ReplyComposer composer, int position, boolean filterOutOwn) {
        // Row 0 is labelled from the item's social service. Any later row is labelled from the
        // item's author.
        if (position == 0) {
            String service = item.socialServiceName();
            if (service != null && service.equals("twitter")) {
                // The service name is capitalised for display, so "twitter" becomes "Twitter"
                // before it is formatted into the reply-on-service template.
                replyLabel.setText(Format.format(itemView.getContext().getString(StringRes.reply_on_service_title),
                        service.substring(0, 1).toUpperCase() + service.substring(1).toLowerCase()));
            } else {
                replyLabel.setText(StringRes.write_a_caption_placeholder);
            }
        } else {
            // When filterOutOwn is set, or the author name is empty, the row uses the plain reply
            // label instead of naming the author.
            if (!filterOutOwn && item != null && !TextUtils.isEmpty(item.getAuthorDisplayName())) {
                String template = itemView.getContext().getString(StringRes.reply_to_user_button_title);
                replyLabel.setText(Format.format(template, item.getAuthorDisplayName()));
            } else {
                replyLabel.setText(StringRes.reply_button);
            }
        }

        // The listener is replaced on every bind, so a recycled holder always replies to the item
        // and composer it was last bound with.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composer.replyToThread(item);

                // make the comment editor grab focus
                final FLMentionEditText editText = composer.getMentionEditText();
                // The editor is focused first because showSoftInput only opens the keyboard for
                // the view that has focus. SHOW_IMPLICIT marks the request as not made explicitly
                // by the user.
                editText.requestFocus();

                // show the soft keyboard
                InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The badge is hidden in the else branch, so a recycled row that last showed a tweet does
        // not keep the badge.
        if ("twitter".equals(item.getService())) {
            attributionBadge.setVisibility(View.VISIBLE);
            attributionBadge.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            attributionBadge.setVisibility(View.GONE);
        }
    }
}
