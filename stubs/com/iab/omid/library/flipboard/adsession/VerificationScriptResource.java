// Stand-in for the IAB Open Measurement SDK: a verification vendor's script, with its
// parameters if it takes any.
package com.iab.omid.library.flipboard.adsession;

import java.net.URL;

/**
 * Unlike the SDK's resource, which keeps the vendor key, URL and parameters for its getters, this
 * stub stores none of them.
 */
public final class VerificationScriptResource {

    private VerificationScriptResource() {
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey, URL resourceUrl) {
        if (resourceUrl == null) {
            throw new IllegalArgumentException("ResourceURL is null");
        }
        return new VerificationScriptResource();
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl,
                                                                                          String verificationParameters) {
        if (vendorKey == null || vendorKey.trim().isEmpty()) {
            throw new IllegalArgumentException("VendorKey is null or empty");
        }
        if (resourceUrl == null) {
            throw new IllegalArgumentException("ResourceURL is null");
        }
        if (verificationParameters == null || verificationParameters.trim().isEmpty()) {
            throw new IllegalArgumentException("VerificationParameters is null or empty");
        }
        return new VerificationScriptResource();
    }
}
