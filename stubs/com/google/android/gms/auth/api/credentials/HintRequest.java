// Stand-in for Google Play Services Smart Lock: a request for a sign-in hint (an account the
// user picks to fill in a new sign-in).
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {
    private final String[] accountTypes;

    private HintRequest(Builder builder) {
        this.accountTypes = builder.accountTypes;
    }

    public String[] getAccountTypes() {
        return accountTypes.clone();
    }

    public static final class Builder {
        private String[] accountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            return this;
        }

        /**
         * Ignored here, as are the hint picker config and the ID token flag; the real builder
         * keeps them in the request.
         */
        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            return this;
        }

        public Builder setIdTokenRequested(boolean requested) {
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes == null ? new String[0] : accountTypes.clone();
            return this;
        }

        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
