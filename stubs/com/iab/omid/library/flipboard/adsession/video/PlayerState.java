// Stand-in for the IAB Open Measurement SDK: the size state of a video player.
package com.iab.omid.library.flipboard.adsession.video;

public enum PlayerState {
    MINIMIZED("minimized"),
    COLLAPSED("collapsed"),
    NORMAL("normal"),
    EXPANDED("expanded"),
    FULLSCREEN("fullscreen");

    private final String playerState;

    PlayerState(String playerState) {
        this.playerState = playerState;
    }

    @Override
    public String toString() {
        return playerState;
    }
}
