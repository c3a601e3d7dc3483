/*
 * Holds a vendor's verification script, URL, key and parameters, all optional.
 */
package flipboard.model

import flipboard.json.JsonBean

class VendorVerification(val script: String?, val url: String?, val vendorKey: String?, val verificationParameters: String?) : JsonBean()
