// Stand-in for Google Play Services Smart Lock: an ID token that came with a credential.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public final class IdToken implements Parcelable {
    private final String accountType;
    private final String idToken;

    /**
     * No checks are made here; Play Services rejects a null or empty account type or token.
     */
    public IdToken(String accountType, String idToken) {
        this.accountType = accountType;
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountType);
        dest.writeString(idToken);
    }

    public static final Creator<IdToken> CREATOR = new Creator<IdToken>() {
        @Override
        public IdToken createFromParcel(Parcel source) {
            return new IdToken(source.readString(), source.readString());
        }

        @Override
        public IdToken[] newArray(int size) {
            return new IdToken[size];
        }
    };
}
