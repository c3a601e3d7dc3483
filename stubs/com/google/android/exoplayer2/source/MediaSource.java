// Stand-in for ExoPlayer 2: media a player can play.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
