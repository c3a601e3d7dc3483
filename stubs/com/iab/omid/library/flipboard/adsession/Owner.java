// Stand-in for the IAB Open Measurement SDK: who reports an ad's events.
package com.iab.omid.library.flipboard.adsession;

/**
 * OMID also defines JAVASCRIPT.
 */
public enum Owner {
    NATIVE,
    NONE
}
