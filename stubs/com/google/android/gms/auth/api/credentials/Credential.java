// Stand-in for Google Play Services Smart Lock: a saved sign-in (id, name, password, ID tokens).
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Credential implements Parcelable {
    private final String id;
    private final String name;
    private final String password;
    private final List<IdToken> idTokens;

    private Credential(String id, String name, String password, List<IdToken> idTokens) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("credential identifier cannot be null or empty");
        }
        this.id = id;
        this.name = name;
        this.password = password;
        this.idTokens = Collections.unmodifiableList(new ArrayList<>(idTokens));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public List<IdToken> getIdTokens() {
        return idTokens;
    }

    /**
     * Only the id is compared here, whereas Play Services also compares name, password, account
     * type and picture; CredentialsClient.save relies on this to replace a saved credential that
     * has the same id.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Credential && id.equals(((Credential) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(password);
        dest.writeTypedList(idTokens);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            String id = source.readString();
            String name = source.readString();
            String password = source.readString();
            List<IdToken> tokens = source.createTypedArrayList(IdToken.CREATOR);
            return new Credential(id, name, password, tokens);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String id;
        private String name;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, name, password, Collections.<IdToken>emptyList());
        }
    }
}
