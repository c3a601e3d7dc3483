// Stand-in for the Facebook Messenger SDK: builds the content the app sends to Messenger.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParamsBuilder {
    private final Uri uri;
    private final String mimeType;
    private String metaData;

    ShareToMessengerParamsBuilder(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMetaData() {
        return metaData;
    }

    public ShareToMessengerParamsBuilder setMetaData(String metaData) {
        this.metaData = metaData;
        return this;
    }

    /**
     * Nothing is checked here, while the SDK's build rejects a null or unsupported uri or MIME
     * type.
     */
    public ShareToMessengerParams build() {
        return new ShareToMessengerParams(this);
    }
}
