// Stand-in for the Facebook Messenger SDK: reads what Messenger passed when it opened the app
// (the intent extras EXTRA_THREAD_TOKEN, EXTRA_METADATA, EXTRA_PARTICIPANTS) and sends shared
// content back to Messenger as the result of that activity.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MessengerUtils {
    public static final String ORCA_THREAD_CATEGORY_20150314 = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
    public static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_PARTICIPANTS = "com.facebook.orca.extra.PARTICIPANTS";
    public static final String EXTRA_MIME_TYPE = "com.facebook.orca.extra.MIME_TYPE";

    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        if (intent == null || intent.getCategories() == null
                || !intent.getCategories().contains(ORCA_THREAD_CATEGORY_20150314)) {
            return null;
        }
        String participants = intent.getStringExtra(EXTRA_PARTICIPANTS);
        List<String> participantIds = TextUtils.isEmpty(participants)
                ? Collections.<String>emptyList() : Arrays.asList(participants.split(","));
        return new MessengerThreadParams(intent.getStringExtra(EXTRA_THREAD_TOKEN),
                intent.getStringExtra(EXTRA_METADATA), participantIds);
    }

    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        Intent result = new Intent();
        // The result carries only the uri, type, metadata and read grant, while the SDK's also
        // carries the app id and protocol version.
        result.setDataAndType(params.uri, params.mimeType);
        result.putExtra(EXTRA_METADATA, params.metaData);
        result.putExtra(EXTRA_MIME_TYPE, params.mimeType);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
