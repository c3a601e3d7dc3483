// Stand-in for the IAB Open Measurement SDK: the size state of a video player.
package com.iab.omid.library.flipboard.adsession.video;

/**
 * OMID also defines MINIMIZED and NORMAL.
 */
public enum PlayerState {
    COLLAPSED,
    EXPANDED,
    FULLSCREEN
}
