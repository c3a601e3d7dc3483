// Stand-in for the IAB Open Measurement SDK: where a video ad plays relative to the content.
package com.iab.omid.library.flipboard.adsession.video;

/**
 * OMID also defines PREROLL, MIDROLL and POSTROLL.
 */
public enum Position {
    STANDALONE
}
