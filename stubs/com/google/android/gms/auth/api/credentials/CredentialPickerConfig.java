// Stand-in for Google Play Services Smart Lock: how the credential picker looks. The stand-in's
// picker shows nothing, so there is nothing to configure.
package com.google.android.gms.auth.api.credentials;

public final class CredentialPickerConfig {

    private CredentialPickerConfig() {
    }

    public static class Builder {

        /**
         * The flag is ignored in this stub.
         */
        public Builder setShowCancelButton(boolean show) {
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig();
        }
    }
}
