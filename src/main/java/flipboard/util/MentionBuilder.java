/*
 * Builds the @-mention prefix for a reply to a feed item, with the item's author first and then
 * each linked user's username in link order.
 */
package flipboard.util;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.HashSet;
import java.util.Set;

public class MentionBuilder {

    public static String buildMentionPrefix(FeedItem item) {
        // build up a list of @-mentions of the author and linked users, skipping the user's own twitter account
        Set<String> mentions = new HashSet<>();
        // Seeding the set with the user's own screen name makes add return false for it, so it is
        // never mentioned; the same set drops repeated names.
        Account twitter = FlipboardManager.getInstance().getUser().getAccountForService("twitter");
        if (twitter != null) {
            mentions.add(twitter.getScreenName());
        }
        StringBuilder mentionBuilder = new StringBuilder();
        if (item.getAuthorUsername() != null) {
            String mention = item.getAuthorUsername();
            if (mentions.add(mention)) {
                mentionBuilder.append(Format.format("@%s ", mention));
            }
        }
        if (item.getSectionLinks() != null) {
            for (FeedSectionLink link : item.getSectionLinks()) {
                if (link.username != null) {
                    String mention = link.username;
                    if (mentions.add(mention)) {
                        mentionBuilder.append(Format.format("@%s ", mention));
                    }
                }
            }
        }
        // Each mention is followed by a space. Example: author a, links b then a, own screen name
        // me gives "@a @b "; with no mentions the result is empty.
        return mentionBuilder.toString();
    }

}
