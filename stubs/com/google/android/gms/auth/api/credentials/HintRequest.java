// Stand-in for Google Play Services Smart Lock: a request for a sign-in hint (an account the
// user picks to fill in a new sign-in).
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {
    private final CredentialPickerConfig hintPickerConfig;
    private final boolean emailAddressIdentifierSupported;
    private final boolean idTokenRequested;
    private final String[] accountTypes;

    private HintRequest(Builder builder) {
        this.hintPickerConfig = builder.hintPickerConfig;
        this.emailAddressIdentifierSupported = builder.emailAddressIdentifierSupported;
        this.idTokenRequested = builder.idTokenRequested;
        this.accountTypes = builder.accountTypes;
    }

    public CredentialPickerConfig getHintPickerConfig() {
        return hintPickerConfig;
    }

    public boolean isEmailAddressIdentifierSupported() {
        return emailAddressIdentifierSupported;
    }

    public boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    public String[] getAccountTypes() {
        return accountTypes.clone();
    }

    public static final class Builder {
        private CredentialPickerConfig hintPickerConfig = new CredentialPickerConfig.Builder().build();
        private boolean emailAddressIdentifierSupported;
        private boolean idTokenRequested;
        private String[] accountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            this.hintPickerConfig = config;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            this.emailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setIdTokenRequested(boolean requested) {
            this.idTokenRequested = requested;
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
