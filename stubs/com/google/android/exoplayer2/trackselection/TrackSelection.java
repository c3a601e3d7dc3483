// Stand-in for ExoPlayer 2: the choice of tracks a player plays.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
