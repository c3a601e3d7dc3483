// Stand-in for the Facebook Messenger SDK: what Messenger passes when it opens the app from a
// thread (the metadata of the content that was shared there).
package com.facebook.messenger;

import java.util.Collections;
import java.util.List;

public class MessengerThreadParams {
    public final String threadToken;
    public final String metadata;
    public final List<String> participants;

    public MessengerThreadParams(String threadToken, String metadata, List<String> participants) {
        this.threadToken = threadToken;
        this.metadata = metadata;
        this.participants = participants == null ? Collections.<String>emptyList() : participants;
    }
}
