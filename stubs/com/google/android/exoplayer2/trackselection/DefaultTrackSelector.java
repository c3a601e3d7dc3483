// Stand-in for ExoPlayer 2: the default track selector. Nothing is decoded, so there are no
// tracks to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
